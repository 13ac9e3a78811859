/*
 * Fetches the APK of an offered version: call() decides whether a download is needed and names the
 * file. The static download(), also used by the asset tasks here, streams the HTTP body into a
 * .tmp file, posting DownloadProgressEvent on the default EventBus, then renames it into place.
 */
package app.task;

import android.content.Context;

import app.core.AppEnvironment;
import app.core.AppLogger;
import app.core.StringUtils;
import app.core.UpgradeType;
import app.event.DownloadProgressEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the APK of a version newer than the installed one; returns the file, null when there
 * is nothing newer or the download fails.
 */
public class AppUpdateTask implements Callable<File> {
    private static final String TAG = "AppUpdate";
    private final Context context;
    private final String version;
    private final String url;
    private final UpgradeType type;

    public AppUpdateTask(Context context, String version, String url, UpgradeType type) {
        this.context = context;
        this.version = version;
        this.url = url;
        this.type = type;
    }

    @Override
    public File call() {
        AppEnvironment env = AppEnvironment.getInstance();
        // Goes on only when compareVersions(installed, offered) is positive, the ordering
        // CacheInitTask also reads as the second being newer, and a url is given.
        if (StringUtils.compareVersions(env.getVersionName(), version) <= 0 || url == null || url.isEmpty()) {
            return null;
        }
        File file = new File(env.getDownloadDir(), context.getPackageName() + "_" + version + ".apk");
        // download() only renames a finished .tmp into place, so a file under this name is a
        // completed earlier download and is reused.
        if (file.exists()) {
            return file;
        }
        AppLogger.info(TAG, "Download APK " + version + " (" + type + "): " + url);
        return download(url, file) ? file : null;
    }

    /**
     * Downloads url into target, posting DownloadProgressEvent as bytes arrive.
     */
    static boolean download(String url, File target) {
        File tmp = new File(target.getPath() + ".tmp");
        Request request = new Request.Builder().url(url).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            // contentLength() is -1 when the size is unknown; then size never equals limit, and
            // only the 200 ms ticks post.
            long limit = response.body().contentLength();
            long start = System.currentTimeMillis();
            long last = 0;
            long size = 0;
            long written = 0;
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    size += count;
                    written += count;
                    long now = System.currentTimeMillis();
                    // written is reset after each post, so bytesWritten is the delta since the
                    // previous event and size the running total; the size == limit test posts the
                    // final event even within a 200 ms window.
                    if (now - last >= 200 || size == limit) {
                        EventBus.getDefault().post(new DownloadProgressEvent(url, size, limit, now - start, written));
                        last = now;
                        written = 0;
                    }
                }
            }
            return tmp.renameTo(target);
        } catch (Exception e) {
            AppLogger.error(TAG, "Download failed: " + url + ", " + e.getMessage());
            tmp.delete();
            return false;
        }
    }
}
