/*
 * Carries one log message and an optional tag; the one-argument constructor leaves the tag null.
 */
package app.event;

public class LogEvent {
    public final String tag;
    public final String message;

    public LogEvent(String message) {
        this(null, message);
    }

    public LogEvent(String tag, String message) {
        this.tag = tag;
        this.message = message;
    }
}
