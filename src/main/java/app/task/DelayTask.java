/*
 * Blocks the calling thread for millis milliseconds and returns null; an interrupt ends the wait
 * with InterruptedException.
 */
package app.task;

import java.util.concurrent.Callable;

/**
 * Sleeps for the given milliseconds.
 */
public class DelayTask implements Callable<Void> {
    private final long millis;

    public DelayTask(long millis) {
        this.millis = millis;
    }

    @Override
    public Void call() throws InterruptedException {
        Thread.sleep(millis);
        return null;
    }
}
