package app.task;

import app.core.ObservableFlag;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Waits until the flag is set, at most timeoutMillis when given, and returns its value.
 */
public class WaitForFlagTask implements Callable<Boolean> {
    private final ObservableFlag flag;
    private final long timeoutMillis;

    public WaitForFlagTask(ObservableFlag flag) {
        // -1 means waiting with no time limit.
        this(flag, -1);
    }

    public WaitForFlagTask(ObservableFlag flag, long timeoutMillis) {
        this.flag = flag;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public Boolean call() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // The observer is added before the check, so a set that happens between the two still
        // counts the latch down.
        flag.addObserver((o, arg) -> latch.countDown());
        // A flag set before the observer was added has already changed its value.
        if (!flag.isDirty()) {
            if (timeoutMillis < 0) {
                latch.await();
            } else {
                latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
            }
        }
        // After a timeout this is the flag's unchanged value.
        return flag.getValue();
    }
}
