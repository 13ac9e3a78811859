package com.melvimex.ggwin.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.event.LogEvent;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GameServer;

/**
 * Starts the app in its host (mvn -B test -Dtest=AppLauncher) and prints what it logs, the URL it
 * loads and the page served. With -Ddomain=https://localhost:PORT the stand-in server runs there,
 * the page hands the domain to the app, and the launcher waits for one sync.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Subscribe
    public void onEvent(LogEvent event) {
        System.out.println("[app] " + event.message);
    }

    @Test
    public void run() throws Exception {
        EventBus.getDefault().register(this);
        AppHost host = new AppHost();
        try {
            assertTrue("splash hidden", host.until(host::splashHidden, 60000));
            System.out.println("URL loaded: " + shadowOf(host.webView).getLastLoadedUrl());
            String[] lines = host.lastPage.split("\n");
            for (int i = 0; i < Math.min(12, lines.length); i++) {
                System.out.println("page | " + lines[i]);
            }
            String domain = System.getProperty("domain");
            if (domain != null && !domain.isEmpty()) {
                GameServer server = new GameServer(new File("stubs/server/www"));
                server.start(Integer.parseInt(domain.replaceAll(".*:", "")));
                try {
                    int session = new JSONObject(host.call("nativeUpdate", new JSONObject()).getString("data")).getInt("session");
                    host.call("nativeStorageSet", new JSONObject().put("key", "domains").put("value", new JSONArray().put(domain).toString()));
                    JSONObject[] state = new JSONObject[1];
                    assertTrue("one sync", host.until(() -> {
                        try {
                            state[0] = new JSONObject(host.call("nativeUpdate", new JSONObject().put("session", session)).getString("data"));
                            return state[0].getString("state").matches("synced|failed");
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }, 60000));
                    System.out.println("Sync state: " + state[0]);
                } finally {
                    server.stop();
                }
            }
        } finally {
            host.close();
            EventBus.getDefault().unregister(this);
        }
    }
}
