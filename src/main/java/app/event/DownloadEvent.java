/*
 * Carries one download request, a source url and a destination path, both fixed at construction
 * and read through the getters.
 */
package app.event;

public class DownloadEvent {
    private final String url;
    private final String destination;

    public DownloadEvent(String url, String destination) {
        this.url = url;
        this.destination = destination;
    }

    public String getUrl() {
        return url;
    }

    public String getDestination() {
        return destination;
    }
}
