package app.core;

import android.webkit.JavascriptInterface;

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
        org.greenrobot.eventbus.EventBus
                .getDefault()
                .post(
                        new app.event.ScriptEvent(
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
        org.greenrobot.eventbus.EventBus.getDefault().post(new app.event.ReportEvent());
    }

    @JavascriptInterface
    public void nativeCall(
            String callId,
            String eventName,
            String jsonData
    ) {
        org.greenrobot.eventbus.EventBus.getDefault().post(new app.event.NativeCallEvent(callId, eventName, jsonData));
    }

    @JavascriptInterface
    public void nativeDebugLog(String obj) {
        AppLogger.info("JavascriptBridge", "JS/Interface: nativeDebugLog");
        org.greenrobot.eventbus.EventBus.getDefault().post(new app.event.LogEvent("[JS] " + obj));
    }

    @JavascriptInterface
    public void nativeExternalBrowser(String obj) {
        AppLogger.info("JavascriptBridge", "JS/Interface: nativeExternalBrowser");
        org.greenrobot.eventbus.EventBus.getDefault().post(new app.event.ExternalBrowserEvent(obj));
    }

}
