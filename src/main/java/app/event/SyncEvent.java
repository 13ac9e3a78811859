package app.event;

import app.core.ObservableFlag;

/**
 * Asks the main thread to set flag once it has handled what was posted before.
 */
public class SyncEvent {
    /**
     * Shared with a waiting thread, such as WaitForFlagTask, which wakes when it changes.
     */
    public final ObservableFlag flag;

    public SyncEvent(ObservableFlag flag) {
        this.flag = flag;
    }
}
