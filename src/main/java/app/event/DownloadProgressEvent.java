package app.event;

/**
 * Progress of one download: size of limit bytes so far, bytesWritten since the last event.
 */
public class DownloadProgressEvent {
    public final String key;
    public final long size;
    public final long limit;
    public final long elapsedMillis;
    public final long bytesWritten;
    public final long totalBytesWritten;
    public final long totalBytesExpectedToWrite;

    public DownloadProgressEvent(String key, long size, long limit, long elapsedMillis, long bytesWritten) {
        this.key = key;
        this.size = size;
        this.limit = limit;
        this.elapsedMillis = elapsedMillis;
        this.bytesWritten = bytesWritten;
        // The totals repeat size and limit under a second pair of names, so either naming reads
        // the same values.
        this.totalBytesWritten = size;
        this.totalBytesExpectedToWrite = limit;
    }
}
