package com.teldalor.android;

import android.app.Activity;
import android.app.Application;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.SdkServer;

/** The host's part in tests: the local server, the router stand-in, an Activity, the main looper. */
public final class Host {

    public static final String KEY = "test-key";

    private Host() {
    }

    /** A server folder holding the given config for {@link #KEY} and a sound file per name. */
    public static SdkServer server(String config, String... soundFiles) throws IOException {
        File root = Files.createTempDirectory("sdk-server").toFile();
        write(new File(root, "config/" + KEY + ".json"), config);
        for (String name : soundFiles) write(new File(root, "files/" + name), "ID3 sound " + name);
        return new SdkServer(root);
    }

    /** As {@link #server}, plus a sound list per locale: {@code sounds/<locale>.json}. */
    public static SdkServer serverWithSounds(java.util.Map<String, String> soundLists, String config, String... soundFiles) throws IOException {
        File root = Files.createTempDirectory("sdk-server").toFile();
        write(new File(root, "config/" + KEY + ".json"), config);
        for (java.util.Map.Entry<String, String> list : soundLists.entrySet()) write(new File(root, "sounds/" + list.getKey() + ".json"), list.getValue());
        for (String name : soundFiles) write(new File(root, "files/" + name), "ID3 sound " + name);
        return new SdkServer(root);
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Registers the router app stand-in, answering with the server's base URL. */
    public static void installRouter(Application app, SdkServer server) {
        example.Device.installRouter(app, server.baseUrl());
    }

    /**
     * Routes every connection of this JVM to a closed local port, so that nothing leaves this
     * machine, and records the URIs asked for. Returns the selector to put back.
     */
    public static ProxySelector trapConnections(List<URI> asked) throws IOException {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                asked.add(uri);
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(InetAddress.getLoopbackAddress(), closedPort)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return previous;
    }

    /**
     * Runs the main looper, its clock moving on in steps with the real time (so delayed posts and
     * frames run: the SDK's 1 s screen poll, pointer_delay), and lets the SDK's threads work, until
     * the condition holds; see {@link example.Device#await}.
     */
    public static boolean await(BooleanSupplier condition, long millis) {
        return example.Device.await(condition, millis);
    }

    /** Whether the SDK's screen poll (OverlayController.startPolling) is queued on the main looper. */
    public static boolean polling() {
        try {
            Object controller = Jiny.getSessionManager();
            java.lang.reflect.Field task = controller.getClass().getDeclaredField("pollTask");
            java.lang.reflect.Field handler = controller.getClass().getDeclaredField("mainHandler");
            task.setAccessible(true);
            handler.setAccessible(true);
            Runnable poll = (Runnable) task.get(controller);
            return poll != null && ((android.os.Handler) handler.get(controller)).hasCallbacks(poll);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The example's host screen (a title, and a button the configs find by its tag), under the tests' name. */
    public static class LoginActivity extends example.HostActivity {
    }

    /** A host screen: a title above a WebView, showing the page given as extra "url" (none: a blank WebView). */
    public static class WebActivity extends Activity {
        public example.Device.Page webView;

        @Override
        protected void onCreate(android.os.Bundle state) {
            super.onCreate(state);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(this);
            title.setText("Bills");
            root.addView(title);
            webView = new example.Device.Page(this);
            webView.getSettings().setJavaScriptEnabled(true);
            root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            String url = getIntent().getStringExtra("url");
            if (url != null) webView.loadUrl(url);
            setContentView(root);
        }
    }
}
