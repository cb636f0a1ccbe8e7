package standin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.teldalor.router.JinyRouterInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the router app ({@code com.teldalor.router}), the developer tool that a test-mode SDK
 * binds to for its server address. Its binder answers: enabled, the base URL it was given (the
 * local {@link SdkServer}), and the extra routes it was given (none by default). The host registers
 * it as the service behind the action {@code com.teldalor.router.ApiService}.
 */
public class RouterService extends Service {

    private static volatile String baseUrl;
    private static volatile Map<String, String> routes = new HashMap<>();

    /** The base URL the router hands to the SDK; the router counts as enabled once it is set. */
    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    /** Extra routes the router hands out; the SDK sends them as headers of the config call. */
    public static void setRoutes(Map<String, String> extraRoutes) {
        routes = extraRoutes;
    }

    public static IBinder newBinder() {
        return new JinyRouterInterface.Stub() {
            @Override
            public IBinder asBinder() {
                return this;
            }

            @Override
            public boolean isEnabled() {
                return baseUrl != null;
            }

            @Override
            public String getRoute() {
                return baseUrl;
            }

            @Override
            public Map getRoutes() {
                return new HashMap<String, String>(routes);
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return newBinder();
    }
}
