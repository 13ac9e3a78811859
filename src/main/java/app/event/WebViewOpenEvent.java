package app.event;

import com.melvimex.ggwin.net.AppWebView;

/**
 * A web view the page opened as a new window, to be shown in its own activity.
 */
public class WebViewOpenEvent {
    private final AppWebView target;

    public WebViewOpenEvent(AppWebView target) {
        this.target = target;
    }

    /**
     * The same web view instance the page opened, not a copy.
     */
    public AppWebView getTarget() {
        return target;
    }
}
