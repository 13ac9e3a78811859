/*
 * Prepares the app's storage at startup. It creates the download, assets and hash folders and
 * picks the newest installed asset_<version> folder; when there is none, it copies each asset_
 * folder from the APK's assets and picks again. The chosen folder becomes AppEnvironment's host
 * folder and asset version and is passed to FileUtils.cacheFiles; null comes back when no bundle
 * is found.
 */
package app.task;

import android.content.Context;
import android.content.res.AssetManager;

import app.core.AppEnvironment;
import app.core.AppLogger;
import app.core.FileUtils;
import app.core.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * Makes the app's folders, installs the built-in bundle (APK assets "asset_<version>") when none is
 * installed, and serves the newest installed bundle.
 */
public class CacheInitTask implements Callable<File> {
    private static final String TAG = "CacheInit";
    private final Context context;

    public CacheInitTask(Context context) {
        this.context = context;
    }

    @Override
    public File call() throws IOException {
        AppEnvironment env = AppEnvironment.getInstance();
        env.getDownloadDir().mkdirs();
        env.getAssetsDir().mkdirs();
        env.getHashDir().mkdirs();
        env.getTmpDir();

        File host = newestBundle(env.getAssetsDir());
        if (host == null) {
            AssetManager assets = context.getAssets();
            for (String entry : assets.list("")) {
                // Some asset managers list the root's files with their paths; the folder is wanted.
                String name = entry.split("/")[0];
                // Several entries can map to one folder, for example asset_1.0/index.html and
                // asset_1.0/app.js; once the first is copied the folder exists and the second is
                // skipped.
                if (!name.startsWith("asset_") || new File(env.getAssetsDir(), name).exists()) continue;
                AppLogger.info(TAG, "Install built-in bundle: " + name);
                // Copying under a random .tmp name and then renaming keeps a half-copied tree from
                // carrying an asset_ name; CleanupTask removes leftover .tmp entries.
                File tmp = new File(env.getAssetsDir(), StringUtils.randomAlphanumeric(16) + ".tmp");
                copyAssets(assets, name, tmp);
                if (!tmp.renameTo(new File(env.getAssetsDir(), name))) {
                    throw new IOException("Cannot rename asset directory");
                }
            }
            host = newestBundle(env.getAssetsDir());
        }
        if (host != null) {
            env.setHostDir(host);
            // For example, asset_2.3.1 gives asset version 2.3.1.
            env.setAssetVersion(host.getName().substring("asset_".length()));
            FileUtils.cacheFiles(host, env.getTmpDir());
        }
        return host;
    }

    /**
     * Scans only directories named asset_*, comparing the text after the 6-character prefix; a
     * positive compareVersions result replaces the current pick. Returns null when the folder is
     * missing or holds no bundle.
     */
    private static File newestBundle(File assetsDir) {
        File newest = null;
        File[] dirs = assetsDir.listFiles();
        for (File dir : dirs == null ? new File[0] : dirs) {
            if (!dir.isDirectory() || !dir.getName().startsWith("asset_")) continue;
            if (newest == null || StringUtils.compareVersions(newest.getName().substring(6), dir.getName().substring(6)) > 0) {
                newest = dir;
            }
        }
        return newest;
    }

    /**
     * An asset path with children is a folder and is recreated recursively; a path that lists
     * nothing is copied as a file.
     */
    private static void copyAssets(AssetManager assets, String path, File target) throws IOException {
        String[] children = assets.list(path);
        if (children != null && children.length > 0) {
            target.mkdirs();
            for (String child : children) {
                copyAssets(assets, path + "/" + child, new File(target, child));
            }
            return;
        }
        try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
