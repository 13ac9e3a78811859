/*
 * Polls the flag every 50 ms until it equals expected or the deadline passes.
 */
package app.task;

import app.core.ObservableFlag;

import java.util.concurrent.Callable;

/**
 * True once the flag holds the expected value, false when timeoutMillis pass first.
 */
public class WaitPageLoadTask implements Callable<Boolean> {
    private final ObservableFlag flag;
    private final boolean expected;
    private final long timeoutMillis;

    public WaitPageLoadTask(ObservableFlag flag, boolean expected, long timeoutMillis) {
        this.flag = flag;
        this.expected = expected;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public Boolean call() throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        // The value is checked before the deadline, so a flag already at expected returns true
        // even with a timeout of 0.
        while (flag.getValue() != expected) {
            // With timeoutMillis 1000 the last check can come up to about 50 ms after the
            // deadline; a change that reverts between polls goes unseen.
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }
}
