package com.melvimex.ggwin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.core.AppEnvironment;
import app.core.JavascriptBridge;

import com.emplre.hellogg.plf.R;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private static final String PROVIDER = "content://com.emplre.hellogg.plf.fileProvider/";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        assertTrue(host.until(host::splashHidden, 20000));
        shadowOf(host.activity).clearNextStartedActivities();
    }

    @After
    public void stop() throws Exception {
        host.close();
    }

    private static JSONObject args(String... pairs) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.put(pairs[i], pairs[i + 1]);
        }
        return o;
    }

    private boolean navigate(String url) {
        return host.client().shouldOverrideUrlLoading(host.webView, AppHost.request(url, "GET", new HashMap<>()));
    }

    private static boolean back(Activity activity) {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private Intent started() {
        return shadowOf(host.activity).getNextStartedActivity();
    }

    @Test
    public void nativeCallListsMethodsAndKeepsStorage() throws Exception {
        JSONObject methods = host.call("methods", args());
        assertEquals("methods", methods.getString("method"));
        assertTrue(methods.getJSONArray("data").toString().contains("\"nativeStorageSet\""));

        assertFalse(host.call("nativeStorageSet", args("key", "token", "value", "v1")).has("error"));
        host.call("nativeStorageSet", args("key", "lang", "value", "zh"));
        assertEquals("v1", host.call("nativeStorageGet", args("key", "token")).getString("data"));
        JSONArray keys = host.call("nativeStorageKeys", args()).getJSONArray("data");
        assertTrue(keys.toString(), keys.toString().contains("\"token\"") && keys.toString().contains("\"lang\""));
        host.call("nativeStorageRemove", args("key", "token"));
        assertFalse(host.call("nativeStorageGet", args("key", "token")).has("data"));
        assertEquals("zh", host.call("nativeStorageGet", args("key", "lang")).getString("data"));
        host.call("nativeStorageReset", args());
        assertEquals(0, host.call("nativeStorageKeys", args()).getJSONArray("data").length());
    }

    @Test
    public void nativeCallAnswersErrors() throws Exception {
        assertEquals("Unauthorized", host.call("nativeStorageKeys", args(), false).getString("error"));
        assertEquals("incorrect args", host.call("nativeStorageSet", args("key", "token")).getString("error"));
        assertEquals("unknown method", host.call("nativeNoSuchThing", args()).getString("error"));
    }

    @Test
    public void clipboardWriteThenRead() throws Exception {
        assertFalse(host.call("nativeClipboardWrite", args("text", "invite-42")).has("error"));
        assertEquals("invite-42", host.call("nativeClipboardRead", args()).getJSONObject("data").getString("text"));
    }

    @Test
    public void connectionAbilityTestPingsTheHost() throws Exception {
        GameServer server = new GameServer(tmp.newFolder());
        String url = server.start(0);
        try {
            JSONObject data = host.call("nativeConnectionAbilityTest", args("host", url, "method", "PingPong")).getJSONObject("data");
            assertEquals(data.toString(), 200, data.getInt("code"));
            assertTrue(data.getLong("duration") >= 0);
        } finally {
            server.stop();
        }

        // A host that answers after the 3-second wait gives no result, and no error.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket socket = slow.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    for (String line : new String[]{"HTTP/1.1 200 OK\r\n", "Content-Length: 0\r\n", "\r\n"}) {
                        Thread.sleep(1500);
                        socket.getOutputStream().write(line.getBytes());
                    }
                } catch (Exception ignored) { }
            }).start();
            JSONObject answer = host.call("nativeConnectionAbilityTest", args("host", "http://127.0.0.1:" + slow.getLocalPort(), "method", "PingPong"));
            assertFalse(answer.toString(), answer.has("error") || answer.has("data"));
        }
    }

    @Test
    public void bridgeStoresDeviceInfoAndSendsItBack() throws Exception {
        String info = "{\"userInfo\":{\"name\":\"O'Neil\"}}";
        JavascriptBridge.getInstance().nativeSetInfoFunc(info);
        JavascriptBridge.getInstance().nativeGetInfoFunc("cb-7");
        host.pump();
        assertEquals("window['WebViewJavascriptBridge']['nativeSendInfoFunc'](\"cb-7\", \"{\\\"userInfo\\\":{\\\"name\\\":\\\"O'Neil\\\"}}\")",
                shadowOf(host.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void navigationOpensPaymentAppsStoreOrStartPage() throws Exception {
        String pkg = "com.tencent.mm";
        assertTrue(navigate("weixin://wap/pay?prepayid=1"));
        host.pump();
        assertEquals("market://details?id=" + pkg, started().getDataString());

        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        ShadowPackageManager pm = shadowOf(host.activity.getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        navigate("weixin://wap/pay?prepayid=2");
        host.pump();
        assertEquals(main, started().getComponent());

        shadowOf(host.activity.getApplication()).checkActivities(true);
        assertTrue(navigate("alipays://platformapi/startapp?appId=1"));
        host.pump();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertNull(started());

        host.webView.loadUrl("about:blank");
        assertTrue(navigate("https://app-buildin/home"));
        assertEquals(AppEnvironment.getInstance().buildStartUrl(false), shadowOf(host.webView).getLastLoadedUrl());

        // The bridge leaves with the app's pages, and comes back with them.
        shadowOf(host.webView).pushEntryToHistory("https://app-buildin/game");
        assertTrue(navigate("https://elsewhere.example/pay"));
        shadowOf(host.webView).pushEntryToHistory("https://elsewhere.example/pay");
        assertEquals("https://elsewhere.example/pay", shadowOf(host.webView).getLastLoadedUrl());
        assertNull(shadowOf(host.webView).getJavascriptInterface("WebViewJavascriptBridge"));
        host.webView.goBack();
        assertSame(JavascriptBridge.getInstance(), shadowOf(host.webView).getJavascriptInterface("WebViewJavascriptBridge"));
        navigate("https://elsewhere.example/pay");
        assertFalse(navigate("https://app-buildin/game"));
        assertSame(JavascriptBridge.getInstance(), shadowOf(host.webView).getJavascriptInterface("WebViewJavascriptBridge"));
    }

    @Test
    public void newWindowOpensWebViewActivityClosedByDoubleBack() throws Exception {
        WebView.WebViewTransport transport = host.webView.new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(host.webView).getWebChromeClient().onCreateWindow(host.webView, false, true, msg));
        host.pump();
        Intent intent = started();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(intent.getStringExtra("pool-key"));

        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebViewActivity popup = controller.get();
        assertSame(transport.getWebView(), ((FrameLayout) popup.findViewById(R.id.webViewContainer)).getChildAt(0));
        assertNull(shadowOf(transport.getWebView()).getJavascriptInterface("WebViewJavascriptBridge"));
        int toasts = ShadowToast.shownToastCount();
        assertTrue(back(popup));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertFalse(popup.isFinishing());
        assertTrue(back(popup));
        assertTrue(popup.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void pageDownloadIsOfferedForInstall() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        File folder = tmp.newFolder();
        Files.write(new File(folder, "game.apk").toPath(), "APK!".getBytes());
        GameServer server = new GameServer(folder);
        String url = server.start(0);
        MockWebServer plain = new MockWebServer();
        plain.enqueue(new MockResponse().setBody("APK2"));
        plain.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            download(url + "/missing.apk");
            assertFalse(host.until(() -> shadowOf(host.activity).peekNextStartedActivity() != null, 2000));
            download(url + "/game.apk");
            assertTrue(host.until(() -> shadowOf(host.activity).peekNextStartedActivity() != null, 10000));
            Intent install = started();
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
            assertEquals(PROVIDER + "public_download/game.apk", install.getDataString());
            assertEquals("APK!", new String(Files.readAllBytes(new File(downloads, "game.apk").toPath())));

            download(plain.url("/plain.apk").toString());
            assertTrue(host.until(() -> shadowOf(host.activity).peekNextStartedActivity() != null, 10000));
            assertEquals(PROVIDER + "public_download/plain.apk", started().getDataString());
        } finally {
            server.stop();
            plain.shutdown();
        }
    }

    private void download(String url) {
        shadowOf(host.webView).getDownloadListener().onDownloadStart(url, "UA", null, "application/vnd.android.package-archive", 4);
    }

    @Test
    public void fileChooserReturnsThePickedUri() throws Exception {
        Uri[][] got = new Uri[1][];
        shadowOf(host.webView).getWebChromeClient().onShowFileChooser(host.webView, v -> got[0] = v, null);
        host.pump();
        ShadowActivity.IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(13, picker.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        host.activity.onActivityResult(13, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, got[0]);

        shadowOf(host.webView).getWebChromeClient().onShowFileChooser(host.webView, v -> got[0] = v, null);
        host.pump();
        host.activity.onActivityResult(13, Activity.RESULT_OK, new Intent());
        assertEquals(0, got[0].length);
    }

    @Test
    public void backKeyGoesBackOrExitsOnSecondPress() throws Exception {
        ShadowWebView web = shadowOf(host.webView);
        web.pushEntryToHistory("https://app-buildin/game/1");
        web.setCanGoBack(true);
        assertTrue(back(host.activity));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(host.activity.isFinishing());

        web.pushEntryToHistory(AppEnvironment.getInstance().getHomeUrl());
        assertTrue(back(host.activity));
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(host.activity.getString(R.string.ready_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(host.activity.isFinishing());
        assertTrue(back(host.activity));
        assertTrue(host.activity.isFinishing());
        host.close();
        Timer timer = (Timer) AppHost.get(FullscreenActivity.class, host.activity, "versionTimer");
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() { public void run() { } }, 0));
    }
}
