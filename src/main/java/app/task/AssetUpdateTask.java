/*
 * Installs a version's bundle from a single zip. It downloads the zip with AppUpdateTask.download
 * into the tmp folder, posts UpdateStateEvent(2), extracts it under the asset_<version> name
 * through FileUtils.extractBundle, and runs FileUtils.cacheFiles on the new folder.
 */
package app.task;

import android.content.Context;

import app.core.AppEnvironment;
import app.core.AppLogger;
import app.core.FileUtils;
import app.core.UpgradeType;
import app.event.UpdateStateEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

/**
 * Installs the bundle of a version from its zip as "asset_<version>"; returns the folder, the
 * installed one when that version is there already, null on failure.
 */
public class AssetUpdateTask implements Callable<File> {
    private static final String TAG = "AssetUpdate";
    private final String version;
    private final String url;
    private final UpgradeType type;

    public AssetUpdateTask(Context context, String version, String url, UpgradeType type) {
        this.version = version;
        this.url = url;
        this.type = type;
    }

    @Override
    public File call() {
        AppEnvironment env = AppEnvironment.getInstance();
        File dir = new File(env.getAssetsDir(), "asset_" + version);
        if (dir.isDirectory()) {
            return dir;
        }
        // An installed folder is checked before the url, so an empty url still succeeds when the
        // version is present.
        if (url == null || url.isEmpty()) {
            return null;
        }
        AppLogger.info(TAG, "Download bundle " + version + " (" + type + "): " + url);
        // For example, version 1.4.0 downloads to tmp/asset_1.4.0.zip.
        File zip = new File(env.getTmpDir(), dir.getName() + ".zip");
        if (!AppUpdateTask.download(url, zip)) {
            return null;
        }
        // Posted before extraction, so the state moves on as soon as the bytes are in.
        EventBus.getDefault().post(new UpdateStateEvent(2));
        try (ZipInputStream stream = new ZipInputStream(new FileInputStream(zip))) {
            FileUtils.extractBundle(stream, dir.getName());
        } catch (Exception e) {
            AppLogger.error(TAG, "Extract failed: " + e.getMessage());
            return null;
        } finally {
            zip.delete();
        }
        FileUtils.cacheFiles(dir, env.getTmpDir());
        return dir;
    }
}
