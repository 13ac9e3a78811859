/*
 * Carries one URL, fixed at construction, to this event's handler.
 */
package app.event;

public class ExternalBrowserEvent {
    public final String url;

    public ExternalBrowserEvent(String url) {
        this.url = url;
    }
}
