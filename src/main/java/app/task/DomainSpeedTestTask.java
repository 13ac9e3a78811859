/*
 * Races the domains: each gets its own pool thread that tries PingChecker and falls back to
 * ReachabilityChecker. Results are read in completion order until one is ok.
 */
package app.task;

import com.melvimex.ggwin.net.model.HostCheckResult;
import com.melvimex.ggwin.net.request.PingChecker;
import com.melvimex.ggwin.net.request.ReachabilityChecker;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Checks all domains at once and returns the first to answer, null when none does.
 */
public class DomainSpeedTestTask implements Callable<String> {
    private final String[] domains;

    public DomainSpeedTestTask(String[] domains) {
        this.domains = domains;
    }

    @Override
    public String call() throws InterruptedException {
        if (domains.length == 0) {
            return null;
        }
        // One thread per domain, so all checks run at once.
        ExecutorService executor = Executors.newFixedThreadPool(domains.length);
        ExecutorCompletionService<HostCheckResult> results = new ExecutorCompletionService<>(executor);
        for (String domain : domains) {
            results.submit(() -> {
                HostCheckResult result = new PingChecker(domain).checkPing();
                return result.ok ? result : new ReachabilityChecker(domain).checkReachable();
            });
        }
        try {
            // Takes exactly one result per domain; a check that failed throws here and is passed
            // over.
            for (int i = 0; i < domains.length; i++) {
                try {
                    HostCheckResult result = results.take().get();
                    if (result.ok) {
                        return result.url;
                    }
                } catch (Exception ignore) {
                }
            }
            return null;
        } finally {
            // Interrupts checks still running once a winner is found or all have failed; with a, b
            // and c, if b is ok first, b is returned and a and c are stopped.
            executor.shutdownNow();
        }
    }
}
