/*
 * Empty marker event; its posting alone is the signal, it carries nothing.
 */
package app.event;

public class ReportEvent {
}
