/*
 * Object exposed to page script in a WebView: its JavascriptInterface methods are callable from
 * JavaScript and run on a WebView background thread rather than the UI thread. nativeSetInfoFunc
 * stores device info directly, while the others hand the call on as an EventBus event. The single
 * instance is created eagerly, with a random 64-character token that stays fixed for the process.
 */
package app.core;

import android.webkit.JavascriptInterface;

import app.event.ExternalBrowserEvent;
import app.event.LogEvent;
import app.event.NativeCallEvent;
import app.event.ReportEvent;
import app.event.ScriptEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class JavascriptBridge {

    private static final JavascriptBridge instance = new JavascriptBridge();
    public final String token;

    private JavascriptBridge() {
        token = StringUtils.randomString(64, "1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_-*#@!");
    }

    public static JavascriptBridge getInstance() {
        return instance;
    }

    @JavascriptInterface
    public void nativeGetInfoFunc(String obj) {
        AppLogger.info("JavascriptBridge", "JS/Interface: nativeGetInfoFunc");
        // Answers by posting a script that calls
        // window.WebViewJavascriptBridge.nativeSendInfoFunc(obj, deviceInfo). JSONObject.quote
        // turns both values into escaped string literals, so quotes or newlines stay inside the
        // arguments.
        EventBus
                .getDefault()
                .post(
                        new ScriptEvent(
                                "window['WebViewJavascriptBridge']['nativeSendInfoFunc']("
                                        + JSONObject.quote(obj)
                                        + ", "
                                        + JSONObject.quote(AppEnvironment.getInstance().getDeviceInfo())
                                        + ")"
                        )
                );
    }

    @JavascriptInterface
    public void nativeSetInfoFunc(String obj) {
        AppLogger.info("JavascriptBridge", "JS/Interface: nativeSetInfoFunc");
        AppEnvironment.getInstance().setDeviceInfo(obj);
    }

    @JavascriptInterface
    public void nativeReport() {
        AppLogger.info("JavascriptBridge", "JS/Interface: nativeReport");
        EventBus.getDefault().post(new ReportEvent());
    }

    @JavascriptInterface
    public void nativeCall(
            String callId,
            String eventName,
            String jsonData
    ) {
        // Logs nothing; it passes callId, eventName and jsonData unchanged in one event.
        EventBus.getDefault().post(new NativeCallEvent(callId, eventName, jsonData));
    }

    @JavascriptInterface
    public void nativeDebugLog(String obj) {
        AppLogger.info("JavascriptBridge", "JS/Interface: nativeDebugLog");
        // Besides the LogEvent that AppLogger.info posts for the trace line, a second LogEvent
        // carries the page's text prefixed with "[JS] ".
        EventBus.getDefault().post(new LogEvent("[JS] " + obj));
    }

    @JavascriptInterface
    public void nativeExternalBrowser(String obj) {
        AppLogger.info("JavascriptBridge", "JS/Interface: nativeExternalBrowser");
        EventBus.getDefault().post(new ExternalBrowserEvent(obj));
    }

}
