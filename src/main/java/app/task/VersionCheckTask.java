/*
 * Runs VersionChecker on its own thread and waits at most timeoutMillis for its VersionInfo.
 */
package app.task;

import com.melvimex.ggwin.net.model.VersionInfo;
import com.melvimex.ggwin.net.request.VersionChecker;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Asks url for the newest versions; VersionInfo.failed() when no answer comes within timeoutMillis.
 */
public class VersionCheckTask implements Callable<VersionInfo> {
    private final String url;
    private final long timeoutMillis;

    public VersionCheckTask(String url, long timeoutMillis) {
        this.url = url;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public VersionInfo call() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(() -> new VersionChecker(url).fetchVersionInfo()).get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // Timeout, interruption and any checker error give failed(), whose ok is false.
            return VersionInfo.failed();
        } finally {
            // Interrupts a check still running past the timeout.
            executor.shutdownNow();
        }
    }
}
