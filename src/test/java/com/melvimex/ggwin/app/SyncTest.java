/*
 * Robolectric tests of the update flow, each against its own TLS GameServer serving a temporary
 * folder. start writes all four versions as 1.0.0, starts a host, waits for the splash to hide and
 * clears the started-activity queue; each test then raises some versions, places files in the
 * folder and calls sync or sets the domain itself. The app then fetches versions.json through the
 * server's Config answer and takes the optional path (a dialog), the forced path (the update page)
 * or the failure path. The checks cover APK install intents, bundle replacement by zip or by sha1
 * manifest, deferral while paused, the page-visible session state of nativeUpdate and a failing
 * run that shuts down its worker.
 */
package com.melvimex.ggwin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import app.core.AppEnvironment;
import app.core.FileUtils;
import app.core.UpgradeStatus;

import com.emplre.hellogg.plf.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The rule makes a fresh folder before start runs; it is the server's document root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameServer server;
    private String domain;
    private AppHost host;
    /**
     * Edited by each test before sync; its JSON becomes the android_v2 object of the server's
     * Config answer.
     */
    private final JSONObject versions = new JSONObject();

    @Before
    public void start() throws Exception {
        server = new GameServer(folder.getRoot());
        domain = server.start(0);
        versions.put("app_newest_version", "1.0.0").put("app_require_version", "1.0.0")
                .put("asset_newest_version", "1.0.0").put("asset_require_version", "1.0.0");
        host = new AppHost();
        assertTrue(host.until(host::splashHidden, 20000));
        // Cleared so that assertInstallOffered pops the install intent and not an activity started
        // during start-up.
        shadowOf(host.activity).clearNextStartedActivities();
    }

    @After
    public void stop() throws Exception {
        host.close();
        server.stop();
    }

    /** Serves versions and hands the domain to the app as the page does. */
    private void sync(String domain) throws Exception {
        // Written first, since storing the domain starts the check that reads versions.json; the
        // server rereads the file on each Config request.
        Files.write(new File(folder.getRoot(), "versions.json").toPath(), versions.toString().getBytes());
        host.call("nativeStorageSet", new JSONObject().put("key", "domains").put("value", new JSONArray().put(domain).toString()));
    }

    private AlertDialog dialog(String title) throws Exception {
        // Matches the latest dialog only, so an earlier dialog with another title does not count.
        assertTrue(host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 20000));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private File zip(String name, String entry, String content) throws Exception {
        File file = folder.newFile(name);
        // Closing the stream writes the zip's central directory; without it the archive cannot be
        // read.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(content.getBytes());
        }
        return file;
    }

    private void assertInstallOffered(String version) {
        // getNextStartedActivity removes the intent, so it can be checked only once.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        // The file is offered through the FileProvider's download path as package name,
        // underscore, version, .apk.
        assertEquals("content://com.emplre.hellogg.plf.fileProvider/download/com.emplre.hellogg.plf_" + version + ".apk",
                intent.getData().toString());
    }

    /** Waits for the update page's complete button, clicks it and waits for the page to hide. */
    private void completeUpdatePage() throws Exception {
        View page = host.activity.findViewById(R.id.updateContainer);
        View complete = host.activity.findViewById(R.id.btn_complete);
        // Waits until both the page and its complete button are visible, since the button appears
        // after the page.
        assertTrue(host.until(() -> page.getVisibility() == View.VISIBLE && complete.getVisibility() == View.VISIBLE, 20000));
        complete.performClick();
        assertTrue(host.until(() -> page.getVisibility() == View.GONE, 5000));
    }

    @Test
    public void newerApkIsDownloadedAndOffered() throws Exception {
        Files.write(new File(folder.getRoot(), "app.apk").toPath(), "apk".getBytes());
        // Only the newest version rises, the required one stays 1.0.0, so the update is optional
        // and asked by dialog.
        versions.put("app_newest_version", "1.0.1").put("app_newest_download", domain + "/app.apk");
        sync(domain);
        dialog("检测到版本更新").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek leaves the intent queued for assertInstallOffered.
        assertTrue(host.until(() -> shadowOf(host.activity).peekNextStartedActivity() != null, 5000));
        assertInstallOffered("1.0.1");
        File apk = new File(AppEnvironment.getInstance().getDownloadDir(), "com.emplre.hellogg.plf_1.0.1.apk");
        assertEquals("apk", new String(Files.readAllBytes(apk.toPath())));
    }

    @Test
    public void updateFoundWhilePausedIsAskedOnResume() throws Exception {
        Files.write(new File(folder.getRoot(), "app.apk").toPath(), "apk".getBytes());
        versions.put("app_newest_version", "1.0.1").put("app_newest_download", domain + "/app.apk");
        // Written without sync, because the domain is set straight in AppEnvironment while the
        // activity is paused.
        Files.write(new File(folder.getRoot(), "versions.json").toPath(), versions.toString().getBytes());
        host.controller.pause();
        AppEnvironment.getInstance().putValue("GGWeb", "domains", new JSONArray().put(domain).toString());
        // The run gets as far as INSTALLING while paused; the confirmation dialog is expected only
        // after resume.
        assertTrue(host.until(() -> AppEnvironment.getInstance().upgradeContext.state.status == UpgradeStatus.INSTALLING, 20000));
        Thread.sleep(200);
        host.controller.resume();
        dialog("检测到版本更新").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.until(() -> shadowOf(host.activity).peekNextStartedActivity() != null, 5000));
        assertInstallOffered("1.0.1");
    }

    @Test
    public void forcedApkUpdateGoesThroughTheUpdatePage() throws Exception {
        Files.write(new File(folder.getRoot(), "app.apk").toPath(), "apk".getBytes());
        // Required 1.0.1 is above the running 1.0.0, so the update is forced and no dialog is
        // shown.
        versions.put("app_newest_version", "1.0.1").put("app_require_version", "1.0.1").put("app_newest_download", domain + "/app.apk");
        sync(domain);
        completeUpdatePage();
        assertTrue(host.until(() -> shadowOf(host.activity).peekNextStartedActivity() != null, 5000));
        assertInstallOffered("1.0.1");
    }

    @Test
    public void forcedBundleUpdateGoesThroughTheUpdatePage() throws Exception {
        zip("bundle.zip", "index.html", "bundle 1.2.0");
        // The download is a path rather than a full URL; the server folder supplies it as
        // /bundle.zip.
        versions.put("asset_newest_version", "1.2.0").put("asset_require_version", "1.2.0").put("asset_newest_download", "/bundle.zip");
        sync(domain);
        completeUpdatePage();
        assertTrue(host.until(() -> "1.2.0".equals(AppEnvironment.getInstance().getAssetVersion()), 5000));
        assertEquals("bundle 1.2.0", AppHost.text(host.fetch("https://app-buildin/")));
    }

    @Test
    public void bundleIsUpdatedByManifestFetchingOnlyMissingFiles() throws Exception {
        String index = "<html><body>bundle 1.0.1</body></html>";
        File indexFile = folder.newFile("index.html");
        Files.write(indexFile.toPath(), index.getBytes());
        // The zip is stored as hashfiles/<sha1>.zip, the layout GameServer serves.
        String hash = FileUtils.sha1File(indexFile);
        new File(folder.getRoot(), "hashfiles").mkdirs();
        Files.move(zip("x.zip", "index.html", index).toPath(), new File(folder.getRoot(), "hashfiles/" + hash + ".zip").toPath());
        // old.html has the built-in index.html's hash, cached at start and not on the server
        String builtIn = FileUtils.sha1File(new File(AppEnvironment.getInstance().getHostDir(), "index.html"));
        Files.write(new File(folder.getRoot(), "manifest.json").toPath(), new JSONObject()
                .put("files", new JSONObject().put("index.html", hash).put("old.html", builtIn)).toString().getBytes());
        // Newest 1.0.1 with a manifest path and required still 1.0.0: an optional manifest update.
        versions.put("asset_newest_version", "1.0.1").put("asset_newest_hashtable", "/manifest.json");
        sync(domain);

        dialog("检测到资源包更新").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.until(() -> "1.0.1".equals(AppEnvironment.getInstance().getAssetVersion()), 5000));
        assertEquals("asset_1.0.1", AppEnvironment.getInstance().getHostDir().getName());
        assertEquals(index, AppHost.text(host.fetch("https://app-buildin/")));
        // old.html is served with the built-in page's content though the server has no zip for its
        // hash, so it came from the local hash cache.
        assertTrue(AppHost.text(host.fetch("https://app-buildin/old.html")).contains("window.myInfo"));
    }

    @Test
    public void bundleIsUpdatedByZipAndPageStateFollowsTheRun() throws Exception {
        zip("bundle.zip", "index.html", "bundle 1.0.2");
        // The page asks for an update, with a candidate bundle, before any domain is known.
        JSONObject pending = new JSONObject(host.call("nativeUpdate",
                new JSONObject().put("assetVer", "1.0.2").put("assetUrl", "/bundle.zip")).getString("data"));
        assertEquals("pending", pending.getString("state"));
        int session = pending.getInt("session");
        sync(domain);

        AlertDialog dialog = dialog("检测到资源包更新");
        // While the dialog waits, the run is already downloading from the synced domain and has
        // written bytes.
        JSONObject state = new JSONObject(host.call("nativeUpdate", new JSONObject().put("session", session)).getString("data"));
        assertEquals("ab_downloading", state.getString("state"));
        assertEquals(domain, state.getString("host"));
        assertTrue(state.getJSONObject("progress").getLong("totalBytesWritten") > 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.until(() -> "1.0.2".equals(AppEnvironment.getInstance().getAssetVersion()), 5000));
        assertEquals("bundle 1.0.2", AppHost.text(host.fetch("https://app-buildin/")));
        // The current session drops to 0 when the run ends, yet asking by the old session still
        // reports synced with that session.
        assertTrue(host.until(() -> AppEnvironment.getInstance().upgradeContext.state.session == 0, 5000));
        state = new JSONObject(host.call("nativeUpdate", new JSONObject().put("session", session)).getString("data"));
        assertEquals("synced", state.getString("state"));
        assertEquals(session, state.getInt("session"));
        // The run is over: past its session's second, a request without a session opens a new one.
        assertTrue(host.until(() -> System.currentTimeMillis() / 1000 > session, 2000));
        state = new JSONObject(host.call("nativeUpdate", new JSONObject()).getString("data"));
        assertEquals("pending", state.getString("state"));
        // The new session is larger than the old one.
        assertTrue(state.getInt("session") > session);
    }

    @Test
    public void unreachableHostCountsAsAFailure() throws Exception {
        // Baseline count, since other threads may already be waiting in a take.
        long workers = idleWorkers();
        sync("https://localhost:1");
        // Port 1 refuses connections, so the run fails once and the status returns to none.
        assertTrue(host.until(() -> AppEnvironment.getInstance().failureCount == 1, 20000));
        assertEquals("none", AppEnvironment.getInstance().upgradeContext.state.status.getValue());
        // The run's executor ends with it.
        assertTrue(host.until(() -> idleWorkers() <= workers, 2000));
    }

    /** Threads of single-thread executors waiting for a task. */
    private static long idleWorkers() {
        // Counts every thread with a LinkedBlockingQueue.take frame, whatever pool owns it, so it
        // is useful only as a comparison with a baseline from the same test.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame ->
                frame.getClassName().equals(LinkedBlockingQueue.class.getName()) && frame.getMethodName().equals("take"))).count();
    }
}
