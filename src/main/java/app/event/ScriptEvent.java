/*
 * Carries one script string, fixed at construction, to the event's handler.
 */
package app.event;

public class ScriptEvent {
    public final String script;

    public ScriptEvent(String script) {
        this.script = script;
    }
}
