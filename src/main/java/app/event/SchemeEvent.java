package app.event;

import android.net.Uri;

/**
 * A link with a non-web scheme, such as a payment app's.
 */
public class SchemeEvent {
    private final Uri uri;

    public SchemeEvent(Uri uri) {
        this.uri = uri;
    }

    /**
     * Null when the uri is relative and so has no scheme.
     */
    public String getScheme() {
        return uri.getScheme();
    }

    public String getUrl() {
        return uri.toString();
    }
}
