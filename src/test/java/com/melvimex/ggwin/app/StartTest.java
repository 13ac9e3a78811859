/*
 * Robolectric tests of the app's start-up: each test builds an AppHost, waits on it with until and
 * leaves it for stop to close. They check that the built-in 1.0.0 bundle is unpacked and loaded,
 * and that version and bridge-token script goes into an app-buildin page but not into another
 * host's page. They also check how intercepted file requests and CORS preflights are answered, the
 * start-up speed test over stored domains, splash control by a page meta tag, and the load-failed
 * dialog. Feature flags are forced by putting keys into the cache field of the ProjectConfig
 * instance, reached by reflection, and each key is removed in a finally block so a failed
 * assertion does not leave it set.
 */
package com.melvimex.ggwin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import app.core.AppEnvironment;
import app.core.JavascriptBridge;
import app.core.ProjectConfig;

import com.emplre.hellogg.plf.R;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Every test must assign this before it ends, since stop closes it without a null check.
     */
    private AppHost host;

    @After
    public void stop() throws Exception {
        host.close();
    }

    /**
     * Throws ClassCastException if the id is not a TextView; the text is read as shown at that
     * moment.
     */
    private static String text(int id, AppHost host) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsAndServesTheBuiltInBundle() throws Exception {
        host = new AppHost();
        // Checked before any time is advanced, so the version label must be filled while the host
        // is being built.
        assertEquals("v1.0.0", text(R.id.versionText, host));
        // Only the prefix of the loading label is compared, since more characters may follow it.
        host.advance(500);
        assertTrue(text(R.id.loadingText, host).startsWith("资源加载中."));
        // until returns false when the time runs out rather than failing, as the assertFalse in
        // pageWithSplashControlHidesTheSplash relies on.
        assertTrue(host.until(host::splashHidden, 20000));

        // The built-in bundle is unpacked into a directory named asset_ plus its version, here
        // asset_1.0.0.
        assertEquals("asset_1.0.0", AppEnvironment.getInstance().getHostDir().getName());
        assertEquals("1.0.0", AppEnvironment.getInstance().getAssetVersion());
        String url = shadowOf(host.webView).getLastLoadedUrl();
        // Only the start is compared because more query parameters may follow; the URL is the
        // failure message.
        assertTrue(url, url.startsWith("https://app-buildin/?force=device&env=prod"));
        assertTrue(host.lastPage.contains("window.myInfo"));
        String script = shadowOf(host.webView).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("window['appVersion']=\"1.0.0\""));
        // Start leaves exactly one entry in the hash directory; SyncTest's manifest test relies on
        // the built-in index.html being cached there.
        assertEquals(1, AppEnvironment.getInstance().getHashDir().list().length);
    }

    @Test
    public void injectsTheVersionsAndTokenIntoKnownPagesOnly() throws Exception {
        host = new AppHost();
        assertTrue(host.until(host::splashHidden, 20000));
        // The client callback is called directly to fake a finished page at this URL; pump then
        // runs the work it posted.
        host.client().onPageFinished(host.webView, "https://app-buildin/game");
        host.pump();
        String script = shadowOf(host.webView).getLastEvaluatedJavascript();
        assertTrue(script.contains("window['GGVersion']={\"appVersion\":\"1.0.0\",\"assetVersion\":\"1.0.0\""));
        assertTrue(script.contains("window['BridgeAuthority']=\"" + JavascriptBridge.getInstance().token + "\""));

        // For a host other than app-buildin nothing new is evaluated, so the last script stays the
        // one from the game page.
        host.client().onPageFinished(host.webView, "https://elsewhere.example/");
        host.pump();
        assertEquals(script, shadowOf(host.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void servesTheBundleByItsRules() throws Exception {
        host = new AppHost();
        assertTrue(host.until(host::splashHidden, 20000));
        File dir = AppEnvironment.getInstance().getHostDir();
        new File(dir, "js").mkdirs();
        Files.write(new File(dir, "js/app.js").toPath(), "var a;".getBytes());
        // secret.txt lies one level above the bundle, to be reached by the ../ request below.
        Files.write(new File(dir.getParentFile(), "secret.txt").toPath(), "no".getBytes());
        String index = AppHost.text(host.fetch("https://app-buildin/"));
        assertTrue(index.contains("<base href=\"/\">"));
        // Extensionless routes get the same document as the root, base tag included; the path is
        // the failure message.
        for (String path : new String[]{"/home", "/user/login", "/some/route", "/app/lobby"}) {
            assertEquals(path, index, AppHost.text(host.fetch("https://app-buildin" + path)));
        }
        // The file written at js/app.js is served under /app/js/app.js, so the /app prefix maps
        // onto the bundle root; the type follows the .js extension.
        WebResourceResponse js = host.fetch("https://app-buildin/app/js/app.js");
        assertEquals("text/javascript", js.getMimeType());
        assertEquals("var a;", AppHost.text(js));
        assertEquals(404, host.fetch("https://app-buildin/missing.png").getStatusCode());
        // A path climbing out of the bundle gets 404, not secret.txt's contents.
        assertEquals(404, host.fetch("https://app-buildin/../secret.txt").getStatusCode());
        // A request to another host gets null, which leaves the WebView to load it itself.
        assertNull(host.fetch("https://elsewhere.example/a.js"));

        Map<String, String> headers = new HashMap<>();
        headers.put("Origin", "https://app-buildin");
        headers.put("Access-Control-Request-Headers", "content-type");
        // A preflight from the app-buildin origin is answered locally with 204, echoing the origin
        // and the requested headers.
        WebResourceResponse preflight = host.client().shouldInterceptRequest(host.webView,
                AppHost.request("https://api.example/APIV2/GraphQL", "OPTIONS", headers));
        assertEquals(204, preflight.getStatusCode());
        assertEquals("https://app-buildin", preflight.getResponseHeaders().get("access-control-allow-origin"));
        assertEquals("content-type", preflight.getResponseHeaders().get("access-control-allow-headers"));
        headers.put("Origin", "https://elsewhere.example");
        // The same preflight from another origin is not intercepted.
        assertNull(host.client().shouldInterceptRequest(host.webView,
                AppHost.request("https://api.example/APIV2/GraphQL", "OPTIONS", headers)));
        // The origin is put back so that only the flag differs in the next request.
        headers.put("Origin", "https://app-buildin");

        @SuppressWarnings("unchecked")
        Map<String, Object> cache = (Map<String, Object>) AppHost.get(ProjectConfig.class, ProjectConfig.getInstance(), "cache");
        // With hook-cors forced off, even the app-buildin preflight is passed on.
        cache.put("flags/webview/hook-cors", false);
        try {
            assertNull(host.client().shouldInterceptRequest(host.webView,
                    AppHost.request("https://api.example/APIV2/GraphQL", "OPTIONS", headers)));
        } finally {
            cache.remove("flags/webview/hook-cors");
        }
    }

    @Test
    public void speedTestPicksTheAnsweringDomainElseAlerts() throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> cache = (Map<String, Object>) AppHost.get(ProjectConfig.class, ProjectConfig.getInstance(), "cache");
        cache.put("flags/startup/speed-test", true);
        // The folder path is relative to the working directory the tests run in.
        GameServer server = new GameServer(new File("stubs/server/www"));
        String live = server.start(0);
        try {
            // Two starts: first a list with a dead port 1 and the live server, then the dead port
            // alone; each start gets a fresh host reading the stored list.
            for (String domains : new String[]{"[\"https://localhost:1\", \"" + live + "\"]", "[\"https://localhost:1\"]"}) {
                if (host != null) host.close();
                // commit is synchronous, so the domains are stored before the next AppHost starts.
                RuntimeEnvironment.getApplication().getSharedPreferences("userDefaults", 0).edit()
                        .putString("GGWeb::domains", domains).commit();
                host = new AppHost();
                assertTrue(host.until(host::splashHidden, 20000));
            }
        } finally {
            cache.remove("flags/startup/speed-test");
            server.stop();
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("所有线路测速逾时，改用线路：https://localhost:1", shadowOf(alert).getMessage().toString());
        // Only one dialog was shown over both starts: the timeout notice of the second, naming the
        // fallback domain, so the first start picked the live server silently.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void pageWithSplashControlHidesTheSplash() throws Exception {
        // A 2.0.0 bundle is placed beside the built-in one; start picks it, as the asset version
        // check below shows.
        File bundle = new File(RuntimeEnvironment.getApplication().getFilesDir(), "assets/asset_2.0.0");
        bundle.mkdirs();
        Files.write(new File(bundle, "index.html").toPath(), ("<html><head><base href=\"/game\">"
                + "<meta name=\"MobileContainer-Splash-Control\" content=\"true\"></head><body></body></html>").getBytes());
        host = new AppHost();
        // With the splash-control meta the splash stays up for the whole 3 s.
        assertFalse(host.until(host::splashHidden, 3000));
        // The loaded path follows the page's base href, /game.
        assertTrue(shadowOf(host.webView).getLastLoadedUrl().startsWith("https://app-buildin/game?"));
        assertEquals("2.0.0", AppEnvironment.getInstance().getAssetVersion());
        // The page's hideSplash bridge call is what hides it.
        host.call("hideSplash", new JSONObject());
        assertTrue(host.until(host::splashHidden, 2000));
    }

    @Test
    public void failedStartShowsTheLoadFailedDialog() throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> cache = (Map<String, Object>) AppHost.get(ProjectConfig.class, ProjectConfig.getInstance(), "cache");
        // Checking the version against an unreachable domain makes start fail with the load-failed
        // dialog.
        cache.put("flags/startup/check-version-on-startup", true);
        RuntimeEnvironment.getApplication().getSharedPreferences("userDefaults", 0).edit()
                .putString("GGWeb::domains", "[\"https://localhost:1\"]").commit();
        try {
            host = new AppHost();
            assertTrue(host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        } finally {
            cache.remove("flags/startup/check-version-on-startup");
        }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("页面载入失败"));
        host.close();
        // Resets the recorded dialogs so the next wait sees only the new host's dialog.
        ShadowAlertDialog.reset();

        // A page that never loads
        host = new AppHost();
        host.servePages = false;
        // The 60 s wait leaves room for the page-load time limit to run out, since no page ever
        // finishes.
        assertTrue(host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 60000));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("页面载入失败"));
        assertFalse(host.splashHidden());
    }
}
