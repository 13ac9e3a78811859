/*
 * Sets up a WebView that shows the app's web pages and passes browser-side actions to the rest of
 * the app as EventBus events. shouldOverrideUrlLoading sorts navigations: non-web schemes become
 * events, host app-buildin pages load in place, and other URLs are reloaded through this class's
 * loadUrl. Requests to host app-buildin are answered from files under the host dir by
 * loadPreloadedAsset, and OPTIONS requests can be answered by handleCorsPreflight. loadUrl,
 * goBack, the override path and onCreateWindow call exposeBridge before a page loads, so the
 * JavaScript bridge is added or removed to match that page.
 */
package com.melvimex.ggwin.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.AppEnvironment;
import app.core.AppLogger;
import app.core.JavascriptBridge;
import app.core.ProjectConfig;
import app.event.DownloadEvent;
import app.event.FileChooserEvent;
import app.event.OpenUriEvent;
import app.event.SchemeEvent;
import app.event.WebViewOpenEvent;
import app.event.PageFinishedEvent;
import app.event.PageStartedEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AppWebView extends WebView {
    /**
     * Fallback MIME types for extensions the platform MimeTypeMap does not know. They are read
     * only after MimeTypeMap.getSingleton() returns null, so an entry here never overrides a
     * platform type.
     */
    private final Map<String, String> mimeTypeMap = new HashMap<String, String>() {
        {
            put("html", "text/html");
            put("css", "text/css");
            put("jpg", "image/jpeg");
            put("png", "image/png");
            put("js", "text/javascript");
            put("svg", "image/svg+xml");
            put("woff2", "font/woff2");
            put("map", "text/html");
            put("json", "application/json");
        }
    };

    /**
     * Set only when the view is built on a MutableContextWrapper, as onCreateWindow does, and null
     * otherwise; updateContext depends on it to swap the base context later.
     */
    private MutableContextWrapper contextWrapper;

    /**
     * All settings, both clients, the download listener, the bridge and the cookie policy are
     * applied here, so every instance gets the same setup, popup windows from onCreateWindow
     * included.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public AppWebView(Context context) {
        super(context);

        if (context instanceof MutableContextWrapper) {
            contextWrapper = (MutableContextWrapper) context;
        }

        WebView.setWebContentsDebuggingEnabled(true);
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.setLayoutParams(new ViewGroup.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));

        //Setup Window
        WebSettings webSettings = this.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // Setup Cache Strategy
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAllowFileAccess(true);

        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setTextZoom(100);
        // The app's agent token is appended to the platform user agent rather than replacing it,
        // so servers still receive the stock WebView string followed by the token.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + AppEnvironment.getInstance().getUserAgent());


        this.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                AppLogger.warn("GGWebview", "shouldOverrideUrlLoading: " + request.getUrl().toString());

                Uri url = request.getUrl();
                String urlStr = url.toString();

                // Links with these two prefixes are posted as OpenUriEvent and never reach the
                // generic SchemeEvent branch below; returning true keeps the WebView from loading
                // them itself.
                if(urlStr.startsWith("alipays:") || urlStr.startsWith("alipay")) {
                    EventBus.getDefault().post(new OpenUriEvent(url));
                    return true;
                }

                final String scheme = url.getScheme();
                // Any scheme other than http, https and ggwin, such as tel: or mailto:, is posted
                // as SchemeEvent for the app to handle. A null scheme falls through to the checks
                // below.
                if (scheme != null && !scheme.equals("http") && !scheme.equals("https") && !scheme.equals("ggwin")) {
                    EventBus.getDefault().post(new SchemeEvent(url));
                    return true;
                }

                // URLs ending in .apk are left to the WebView's own loading instead of being
                // reloaded through loadUrl.
                if (url.toString().endsWith(".apk")) {
                    return false;
                }

                // On the built-in host, the home and login paths are redirected to the start URL
                // from AppEnvironment. Any other path loads in place once exposeBridge has set the
                // bridge for that URL.
                if (url.getHost() != null && url.getHost().equals("app-buildin")) {
                    String path = url.getPath();
                    // A null path becomes "" because a switch on a null String throws
                    // NullPointerException.
                    if (path == null) { path = ""; }

                    switch (path) {
                        case "/home": case "/user/login":
                            view.loadUrl(AppEnvironment.getInstance().buildStartUrl(false));
                            return true;
                    }

                    exposeBridge(urlStr);
                    return false;
                }

                // Every other http, https or ggwin URL is cancelled and reloaded through this
                // class's loadUrl, so exposeBridge runs first; a link to a page that is not an app
                // page loads without the bridge.
                view.loadUrl(url.toString());
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String path = request.getUrl().getPath();
                // Requests to host app-buildin are served from local files. The body always ends
                // in a return or a break, so it runs at most once.
                while (request.getUrl().getHost() != null && request.getUrl().getHost().equals("app-buildin")) {
                    if (path == null) { path = ""; }

                    // ext is the last path segment with its leading slash, so /js/app.js gives
                    // /app.js. A segment with no dot, such as a client-side route /user/profile,
                    // is served as /index.html.
                    int lastSlash = path.lastIndexOf("/");
                    String ext = path;
                    if (lastSlash > 0) {
                        ext = path.substring(lastSlash);
                    }
                    if (ext.isEmpty() || !ext.contains(".")) {
                        AppLogger.warn("GGWebview", "Ext-less file, return index: " + ext);
                        path = "/index.html";
                    }

                    if (path.startsWith("/app/")) {
                        path = path.substring(4);
                    }

                    switch (path) {
                        case "": case "/": case "/home": case "/user/login":
                            path = "/index.html";
                            break;
                    }

                    // Leading slashes are dropped so that new File(hostDir, path) resolves under
                    // hostDir; /index.html becomes index.html.
                    path = path.replaceAll("^/*", "");
                    String mimeType = null;
                    String extension = MimeTypeMap.getFileExtensionFromUrl(path);

                    // The platform table is tried first and mimeTypeMap second, so woff2 gets
                    // font/woff2 only when the platform has no entry for it. Extensions found in
                    // neither table are sent as application/octet-stream.
                    if (extension != null) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        if (mimeType == null && mimeTypeMap.containsKey(extension)) {
                            mimeType = mimeTypeMap.get(extension);
                        }
                    }

                    if (mimeType == null) {
                        mimeType = "application/octet-stream";
                    }

                    // As loadPreloadedAsset is written, a missing or unreadable file produces its
                    // 404 response, not a network fetch.
                    WebResourceResponse fallbackResponse = loadPreloadedAsset(path, mimeType);
                    if (fallbackResponse != null) {
                        return fallbackResponse;
                    }
                    break;
                }

                // Requests to other hosts get the CORS preflight check; a null answer lets the
                // WebView fetch the request normally.
                WebResourceResponse corsResponse = handleCorsPreflight(request);
                if (corsResponse != null) {
                    return corsResponse;
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A page with a certificate error is always refused, because proceed() is never
                // called.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                // Start and finish of a page are only broadcast here; listeners decide how to
                // react.
                EventBus.getDefault().post(new PageStartedEvent());
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                AppLogger.info("GGWebview", "onPageFinished: " + url);
                EventBus.getDefault().post(new PageFinishedEvent(webView, url));
            }
        });

        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Popups are built on a MutableContextWrapper so that updateContext can later move
                // them to another context. exposeBridge with about:blank removes the bridge the
                // constructor just added.
                MutableContextWrapper newContext = new MutableContextWrapper(context);
                AppWebView newWebView = new AppWebView(newContext);
                newWebView.exposeBridge("about:blank");
                // Listeners get the new view through WebViewOpenEvent before the transport passes
                // it to the page that asked for the window.
                EventBus.getDefault().post(new WebViewOpenEvent(newWebView));

                ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
                // sendToTarget completes the window request, and returning true tells the WebView
                // that a window was created.
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {  /* Nothing for loading progress changed hook */ }

            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // Browser console output goes to AppLogger at the matching level, with TIP and LOG
                // at info. Returning true marks the message as handled.
                String msg = "[JS] " + message.message();

                switch(message.messageLevel()) {
                    case WARNING:
                        AppLogger.warn("ConsoleMessage", msg);
                        break;

                    case ERROR:
                        AppLogger.error("ConsoleMessage", msg);
                        break;

                    case DEBUG:
                        AppLogger.debug("ConsoleMessage", msg);
                        break;

                    case TIP: case LOG: default:
                        AppLogger.info("ConsoleMessage", msg);
                        break;
                }

                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The chooser is left to listeners of FileChooserEvent. Returning true commits the
                // app to calling filePathCallback later, with null if the user picks nothing.
                EventBus.getDefault().post(new FileChooserEvent(webView, filePathCallback, fileChooserParams));
                return true;
            }
        });

        // Nothing is downloaded here. A file name is guessed from the URL, Content-Disposition and
        // MIME type, joined to the public Downloads folder, and posted with the URL as a
        // DownloadEvent.
        this.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            String guessedFilename = URLUtil.guessFileName(url, contentDisposition, mimeType);

            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            String targetPath = downloads.getAbsolutePath() + File.separator + guessedFilename;

            EventBus.getDefault().post(new DownloadEvent(url, targetPath));
        });

        // Every new view gets the bridge; exposeBridge later removes it or adds it again on each
        // navigation.
        this.addJavascriptInterface(JavascriptBridge.getInstance(), "WebViewJavascriptBridge");

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are allowed for this view, so frames loaded from other sites inside
        // a page can keep their cookies.
        cookieManager.setAcceptThirdPartyCookies(this, true);
    }

    protected WebResourceResponse handleCorsPreflight(final WebResourceRequest request) {
        if (!"OPTIONS".equalsIgnoreCase(request.getMethod())) {
            return null;
        }

        if (ProjectConfig.getInstance().getBoolean("flags/webview/hook-cors", true)) {
            AppLogger.warn("GGWebview", "CORS Policy Required for: " + request.getUrl());

            // These values are used when a header is absent. With no Origin the origin stays *,
            // which fails the check below, so the method returns null.
            String origin = "*";
            String requestHeaders = "*";

            // 得到所有要求的 headers
            for (String headerKey : request.getRequestHeaders().keySet()) {
                // Header names are matched ignoring case, so origin and ORIGIN both count.
                if (headerKey.equalsIgnoreCase("Access-Control-Request-Headers")) {
                    requestHeaders = request.getRequestHeaders().get(headerKey);
                } else if (headerKey.equalsIgnoreCase("Origin")) {
                    origin = request.getRequestHeaders().get(headerKey);
                }
            }
            // Only the app's own pages are answered; other origins get the server's own answer
            if (!origin.equals("https://app-buildin")) {
                return null;
            }

            Map<String, String> responseHeaders = new HashMap<String, String>() {
                {
                    put("access-control-allow-methods", "GET, POST, PUT, DELETE, OPTIONS");
                    put("Access-Control-Max-Age", "86400");
                    put("Access-Control-Allow-Credentials", "true");
                }
            };

            // The requested headers are echoed back as allowed, and the origin is echoed rather
            // than sent as *, because browsers refuse * once credentials are allowed.
            responseHeaders.put("access-control-allow-headers", requestHeaders);
            responseHeaders.put("access-control-allow-origin", origin);

            // A 204 with no body. WebResourceResponse needs a non-empty reason phrase, hence the
            // text.
            return new WebResourceResponse(null, null, 204, "access-control-allow", responseHeaders, null);
        }

        AppLogger.info("GGWebview", "skip hooking cors requests");
        return null;
    }

    /**
     * Opens path under the host dir as a stream with the given MIME type. It returns a 404
     * response when the host dir is null, the path resolves outside it, or the file cannot be
     * opened, so as written it never returns null.
     */
    protected WebResourceResponse loadPreloadedAsset(String path, String mimeType) {
        File hostDir = AppEnvironment.getInstance().getHostDir();
        if (hostDir != null) {
            File asset = new File(hostDir, path);

            // A path such as ../x that resolves outside hostDir is not opened and gets the 404
            // below.
            if (isInsideDir(hostDir, asset)) {
                try {
                    // The charset utf-8 is passed for every file, binary types included.
                    WebResourceResponse response = new WebResourceResponse(mimeType, "utf-8", new FileInputStream(asset));
                    AppLogger.warn("GGWebview", "Asset Preloaded: " + asset.getName());
                    return response;
                } catch (FileNotFoundException nfe) {
                    // Missing asset falls through to the 404 response below
                }
            }
        } else {
            AppLogger.warn("GGWebview", "assetBundleCacheDir = null");
        }

        return new WebResourceResponse(null, null, 404, "Not Found", null, null);
    }

    /**
     * Compares canonical paths, so .. and symbolic links are resolved first. Adding the separator
     * keeps /data/host2 from counting as inside /data/host. The directory itself counts as inside,
     * and any IOException counts as outside.
     */
    private static boolean isInsideDir(File baseDir, File file) {
        try {
            String base = baseDir.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The app's own pages: FullscreenActivity gives them the bridge's token, and only they get the
     * bridge.
     */
    public static boolean isAppPage(String url) {
        String[] list = new String[]{
                "https://app-buildin/",
                "http://dev.portal.example/",
                "https://portal.example/",
                AppEnvironment.getInstance().getBaseUrl() + "/"
        };
        for (String prefix : list) {
            if (url.toLowerCase().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the bridge before one of the app's own pages loads at url, and takes it away before any
     * other page.
     */
    private void exposeBridge(String url) {
        if (isAppPage(url)) {
            addJavascriptInterface(JavascriptBridge.getInstance(), "WebViewJavascriptBridge");
        } else {
            removeJavascriptInterface("WebViewJavascriptBridge");
        }
    }

    @Override
    public void loadUrl(String url) {
        // The bridge is set before the load starts, since a change to JavaScript interfaces takes
        // effect on the next page load.
        exposeBridge(url);
        super.loadUrl(url);
    }

    @Override
    public void goBack() {
        // Looks at the entry one step back, which super.goBack will show, and sets the bridge for
        // its URL first. At index 0 there is nothing to go back to, so the bridge stays as it is.
        WebBackForwardList history = copyBackForwardList();
        if (history.getCurrentIndex() > 0) {
            exposeBridge(history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl());
        }
        super.goBack();
    }

    /**
     * Moves a view built on a MutableContextWrapper onto a new base context. A view built on a
     * plain Context is left unchanged, and the method returns false.
     */
    public boolean updateContext(Context context) {
        if(this.contextWrapper != null) {
            this.contextWrapper.setBaseContext(context);
            return true;
        }

        return false;
    }
}
