/*
 * In both the assets and hash folders, deletes every asset_ entry other than the served host
 * folder and every entry ending in .tmp, then clears the tmp folder.
 */
package app.task;

import android.app.Application;

import app.core.AppEnvironment;
import app.core.FileUtils;

import java.io.File;

/**
 * Removes the installed bundles other than the one served, leftover "*.tmp" folders and files,
 * and the tmp folder's content.
 */
public class CleanupTask implements Runnable {

    public CleanupTask(Application application) {
    }

    @Override
    public void run() {
        AppEnvironment env = AppEnvironment.getInstance();
        File host = env.getHostDir();
        for (File dir : new File[]{env.getAssetsDir(), env.getHashDir()}) {
            File[] files = dir.listFiles();
            for (File file : files == null ? new File[0] : files) {
                // File.equals compares paths; with no host set, every asset_ entry counts as old.
                boolean oldBundle = file.getName().startsWith("asset_") && !file.equals(host);
                if (oldBundle || file.getName().endsWith(".tmp")) {
                    FileUtils.deleteFile(file);
                }
            }
        }
        File tmp = env.getTmpDir();
        // Skipped when the environment gives no tmp folder.
        if (tmp != null) {
            FileUtils.deleteRecursive(tmp, true);
        }
    }
}
