/*
 * Carries one Uri, fixed at construction and read through getUri.
 */
package app.event;

import android.net.Uri;

public class OpenUriEvent {
    private final Uri uri;

    public OpenUriEvent(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
