package app.event;

/**
 * A page's nativeCall: method with its JSON arguments, answered under callbackId.
 */
public class NativeCallEvent {
    public final String callbackId;
    public final String method;
    /**
     * Raw JSON text, not parsed here; it may be malformed or empty.
     */
    public final String argsJson;

    public NativeCallEvent(String callbackId, String method, String argsJson) {
        this.callbackId = callbackId;
        this.method = method;
        this.argsJson = argsJson;
    }
}
