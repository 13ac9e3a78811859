/*
 * Carries an update state as a bare int; the asset tasks post 2 between download and unpacking.
 */
package app.event;

public class UpdateStateEvent {
    public final int state;

    public UpdateStateEvent(int state) {
        this.state = state;
    }
}
