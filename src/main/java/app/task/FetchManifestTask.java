/*
 * Runs FileManifestFetcher on its own thread and waits at most timeoutMillis for the manifest.
 */
package app.task;

import com.melvimex.ggwin.net.request.FileManifestFetcher;

import org.json.JSONObject;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Loads a bundle manifest from url; null when it fails or takes longer than timeoutMillis.
 */
public class FetchManifestTask implements Callable<JSONObject> {
    private final String url;
    private final long timeoutMillis;

    public FetchManifestTask(String url, long timeoutMillis) {
        this.url = url;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public JSONObject call() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(() -> new FileManifestFetcher(url).fetchManifest()).get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return null;
        } finally {
            // shutdownNow interrupts a fetch still running after the timeout instead of leaving it
            // to finish.
            executor.shutdownNow();
        }
    }
}
