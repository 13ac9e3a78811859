/*
 * Assembles a version's bundle from content-addressed zips. call() collects the sha1s of the
 * manifest's files missing from the hash folder, fetches each through AppUpdateTask.download into
 * the tmp folder, then verifies it and moves it into the hash folder. It then posts
 * UpdateStateEvent(2) and lets FileUtils.unpackBundle build the folder.
 */
package app.task;

import android.content.Context;

import app.core.AppEnvironment;
import app.core.AppLogger;
import app.core.FileUtils;
import app.core.UpgradeType;
import app.event.UpdateStateEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Builds the bundle of a version from a manifest of "files" (path -> sha1): fetches each
 * "<host>/hashfiles/<sha1>.zip" not yet in the hash folder, then unpacks "asset_<version>".
 * Returns the folder, null on failure.
 */
public class AssetBundleTask implements Callable<File> {
    private static final String TAG = "AssetBundle";
    private final String version;
    private final String hostUrl;
    private final JSONObject manifest;
    private final UpgradeType type;

    public AssetBundleTask(Context context, String version, String hostUrl, JSONObject manifest, UpgradeType type) {
        this.version = version;
        this.hostUrl = hostUrl;
        this.manifest = manifest;
        this.type = type;
    }

    @Override
    public File call() {
        AppEnvironment env = AppEnvironment.getInstance();
        File dir = new File(env.getAssetsDir(), "asset_" + version);
        if (dir.isDirectory()) {
            return dir;
        }
        try {
            JSONObject files = manifest.getJSONObject("files");
            // A LinkedHashSet keeps manifest order and fetches a sha1 once even when several paths
            // share it; two paths with one hash give one download.
            Set<String> missing = new LinkedHashSet<>();
            for (Iterator<String> it = files.keys(); it.hasNext(); ) {
                String hash = files.getString(it.next());
                if (!new File(env.getHashDir(), hash + ".zip").exists()) {
                    missing.add(hash);
                }
            }
            AppLogger.info(TAG, "Bundle " + version + " (" + type + "): " + missing.size() + " files to fetch");
            // The count is set before the loop and onFileDownloaded is called per success, so
            // progress runs from 0 to missing.size().
            env.upgradeContext.setDownloadRequirement(missing.size());
            for (String hash : missing) {
                File tmp = new File(env.getTmpDir(), hash + ".zip");
                // Only a downloaded, verified zip reaches the hash folder, which lets the exists
                // check above skip it on the next run.
                if (!AppUpdateTask.download(hostUrl + "/hashfiles/" + hash + ".zip", tmp)
                        || !FileUtils.unzipVerified(tmp, hash)
                        || !tmp.renameTo(new File(env.getHashDir(), hash + ".zip"))) {
                    AppLogger.error(TAG, "Hash file failed: " + hash);
                    tmp.delete();
                    // The first failure ends the run; zips already moved into the hash folder stay
                    // there for a retry.
                    return null;
                }
                env.upgradeContext.onFileDownloaded();
            }
            EventBus.getDefault().post(new UpdateStateEvent(2));
            return FileUtils.unpackBundle(manifest, dir.getName()) ? dir : null;
        } catch (Exception e) {
            AppLogger.error(TAG, "Bundle failed: " + e.getMessage());
            return null;
        }
    }
}
