package app.event;

/**
 * Names the API client class a service is to be registered with.
 */
public class ServiceEvent {
    public Class<?> service;

    /**
     * Replaces any class set before; the field stays null until this is called.
     */
    public void register(Class<?> service) {
        this.service = service;
    }
}
