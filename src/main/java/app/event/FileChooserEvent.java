/*
 * Bundles a web page's file-chooser request: the web view, the callback the chosen Uris go back
 * through, and the chooser's parameters, for a handler elsewhere to answer.
 */
package app.event;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class FileChooserEvent {
    public final WebView webView;
    public final ValueCallback<Uri[]> callback;
    public final WebChromeClient.FileChooserParams params;

    public FileChooserEvent(WebView webView, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        this.webView = webView;
        this.callback = callback;
        this.params = params;
    }
}
