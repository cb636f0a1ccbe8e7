package com.teldalor.android;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.Predicate;

import standin.SdkServer;

/** Reads back the JSON bodies the local server stored for one path. */
final class Posted {

    private Posted() {
    }

    /** The newest body on the path that matches, or null. */
    static JSONObject find(SdkServer server, String path, Predicate<JSONObject> match) {
        JSONObject found = null;
        for (SdkServer.Request request : server.received(path)) {
            try {
                JSONObject body = new JSONObject(request.body);
                if (match.test(body)) found = body;
            } catch (JSONException e) {
                throw new AssertionError("not JSON: " + request.body, e);
            }
        }
        return found;
    }

    /** Idles the host until a matching body arrives (10 s), then returns it. */
    static JSONObject await(SdkServer server, String path, Predicate<JSONObject> match) {
        Host.await(() -> find(server, path, match) != null, 10000);
        JSONObject body = find(server, path, match);
        if (body == null) throw new AssertionError("nothing matching posted to " + path);
        return body;
    }

    /** The value at a dotted path such as "context_type_info.flow_info.flow_name", or "" if absent. */
    static String at(JSONObject body, String dotted) {
        String[] keys = dotted.split("\\.");
        JSONObject object = body;
        for (int i = 0; i < keys.length - 1 && object != null; i++) object = object.optJSONObject(keys[i]);
        return object == null ? "" : object.optString(keys[keys.length - 1]);
    }
}
