/*
 * Carries the web view whose page finished loading together with that page's URL.
 */
package app.event;

import android.webkit.WebView;

public class PageFinishedEvent {
    public final WebView webView;
    public final String url;

    public PageFinishedEvent(WebView webView, String url) {
        this.webView = webView;
        this.url = url;
    }
}
