/*
 * Empty marker: posting an instance is the whole signal, with no data.
 */
package app.event;

public class PageStartedEvent {
}
