/*
 * Hosts a full-screen WebView game page and runs its native side: a background start-up sequence,
 * a periodic update check, a debug log panel and a JavaScript bridge. onCreate builds the views
 * and starts InitTask on a new thread; InitTask prepares caches, picks a host, prepares app and
 * asset bundles, loads the start page with retries, schedules SyncTask on versionTimer and finally
 * hides the splash. Worker threads never touch views: they send messages to MessageHandler, whose
 * dispatchMessage runs on the main thread, and block on ObservableFlag objects that the main
 * thread sets. EventBus subscriptions feed page, download, dialog and native-call events into the
 * same message path.
 */
package com.melvimex.ggwin.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebStorage;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppEnvironment;
import app.core.AppLogger;
import app.core.CallbackRegistry;
import app.core.Environment;
import app.core.FileUtils;
import app.core.JavascriptBridge;
import app.core.ObservableFlag;
import app.core.ProjectConfig;
import app.core.Reporter;
import app.core.StringUtils;
import app.core.TransferStats;
import app.core.UpgradeStatus;
import app.core.UpgradeType;
import app.platform.PlatformState;

import app.event.ApkInstallEvent;
import app.event.DialogEvent;
import app.event.DownloadProgressEvent;
import app.event.ExternalBrowserEvent;
import app.event.FileChooserEvent;
import app.event.LogEvent;
import app.event.NativeCallEvent;
import app.event.PageFinishedEvent;
import app.event.ReportEvent;
import app.event.ScriptEvent;
import app.event.ServiceEvent;
import app.event.SplashEvent;
import app.event.SyncEvent;
import app.event.UpdateStateEvent;
import app.event.WebViewOpenEvent;
import app.task.AppUpdateTask;
import app.task.AssetBundleTask;
import app.task.AssetUpdateTask;
import app.task.CacheInitTask;
import app.task.CleanupTask;
import app.task.DelayTask;
import app.task.DomainSpeedTestTask;
import app.task.FetchManifestTask;
import app.task.VersionCheckTask;
import app.task.WaitForFlagTask;
import app.task.WaitPageLoadTask;
import app.ui.LogAdapter;

import com.melvimex.ggwin.net.AppWebView;
import com.melvimex.ggwin.net.ConnectionTester;
import com.melvimex.ggwin.net.model.VersionInfo;
import com.melvimex.ggwin.net.request.DefaultApiClient;
import com.emplre.hellogg.plf.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.acra.ACRA;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 遊戲頁面
 *
 */
public class FullscreenActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "FullscreenActivity";

    /* 訊息代碼 */
    private static final int MSG_LOAD_URL = 0;
    private static final int MSG_SCRIPT = 1;
    private static final int MSG_INSTALL_APK = 2;
    private static final int MSG_DELAY_RELOAD = 3;
    private static final int MSG_SPLASH_HIDE = 10;
    // not handled in dispatchMessage
    private static final int MSG_LOADING_TEXT = 11;
    private static final int MSG_ALERT_DIALOG = 12;
    private static final int MSG_TOAST = 13;
    private static final int MSG_KEY_DOWN = 14;
    private static final int MSG_ALERT = 16;
    private static final int MSG_DEBUG_ON = 20;
    private static final int MSG_DEBUG_OFF = 21;
    private static final int MSG_SHOW_UPDATE = 30;
    private static final int MSG_UPDATE_PROGRESS = 31;
    private static final int MSG_ANIM_LOADING = 40;
    /**
     * Completes a round trip to the main thread: SyncTask posts a SyncEvent, the main-thread
     * subscriber forwards its flag with this code, and dispatchMessage sets it, so the worker
     * knows every message queued ahead of it has been handled.
     */
    private static final int MSG_SYNC_UNIVERSE = 95;
    private static final int MSG_LOAD_FAILED = 96;
    private static final int MSG_CLEAR_DATA_AND_RELOAD = 97;
    private static final int MSG_RESTART_APP = 98;
    /**
     * Sent only by the debug panel's suicideBtn; its handler divides by zero, which throws on the
     * main thread.
     */
    private static final int MSG_SUICIDE = 99;

    /* 強更頁狀態 */
    private static final int UPDATE_STATE_HIDE = 0;
    /**
     * Values for arg1 of MSG_SHOW_UPDATE. dispatchMessage also treats 2 as a processing screen,
     * and in this class only UpdateStateEvent can pass that value.
     */
    private static final int UPDATE_STATE_DOWNLOAD = 1;
    private static final int UPDATE_STATE_COMPLETE = 3;

    private EventBus eventBus;
    /**
     * Set by FileChooserEvent and answered in onActivityResult for request code 13, then cleared
     * so a later chooser starts fresh.
     */
    private ValueCallback<Uri[]> fileChooserCallback;

    /**
     * 主頁面 WebView
     */
    private AppWebView webView;
    /**
     * WebView 容器
     */
    private FrameLayout webViewContainer;

    /* 除錯面板 */
    private View debugContainer;

    private RecyclerView recyclerView;
    private View anchorButton;
    /**
     * Shows the adapter's entry count, refreshed on every LogEvent.
     */
    private TextView countText;
    /**
     * true 時暫停自動捲動 recyclerView 至最底部
     */
    private boolean anchorExpanded = false;

    /**
     * Timer 計時器，定期執行 app 同步. 詳見 {@link SyncTask}
     */
    private Timer versionTimer = new Timer("VersionCheck", true);

    /**
     * Set true by the SplashEvent subscriber.
     */
    private ObservableFlag syncSignal = new ObservableFlag(false);
    /**
     * WebView 頁面載入完成訊號
     */
    private ObservableFlag pageLoadedSignal = new ObservableFlag(false);

    /**
     * 訊息處理元件
     */
    private Handler handler = new MessageHandler(this);

    /* 啟動等待資訊 */
    private boolean loadingActive = true;
    /**
     * Grows by one per animation tick; its value modulo 4 picks how many dots follow the loading
     * text.
     */
    private int loadingDotCount = 0;

    /* 上次返回時間 */
    private long lastBackPressTime = 0;
    /**
     * Held weakly so the activity does not keep a shown toast alive; onKeyDown cancels it when the
     * second back press finishes the activity.
     */
    private WeakReference<Toast> exitToast = null;

    private LogAdapter logAdapter;

    /* 檔案下載控制項 */
    private HashMap<String, TransferStats> downloadMap = new HashMap<>();
    /**
     * Key of the download whose progress the update page shows; it switches to whichever key sent
     * the latest progress event and stays null until the first one.
     */
    private String downloadingKey = null;
    /**
     * The stats lastTime last drawn, so updateDownloadProgress redraws only when a newer sample
     * arrives; reset to 0 whenever downloadingKey changes.
     */
    private long lastProgressTime = 0;

    /* 官方頁面顯示等待相關 */
    private boolean splashControlled = true;
    /**
     * Shortest splash time, counted from just before the start page is first loaded; without
     * Splash-Control it is also the longest. splashControlled starts true, InitTask clears it only
     * when index.html asks for Splash-Control, and the hideSplash call sets it back.
     */
    private long splashFallbackMillis = 1500;
    /**
     * Upper bound on the splash when the page controls it through hideSplash.
     */
    private long splashTimeoutMillis = 20000;

    /**
     * Full-screen update page driven by MSG_SHOW_UPDATE; onCreate makes it consume input so the
     * game below cannot be used while it is shown.
     */
    private View updateContainer;

    /**
     * Volume-key sequence that offers debug mode: true is volume up, false is volume down, so up,
     * down, down, up. MSG_KEY_DOWN compares it with the newest presses read backwards, which gives
     * the same result here because the array reads the same both ways.
     */
    private static final boolean[] tapPattern = new boolean[]{
            true, false, false, true
    };
    /**
     * Time of the last volume press; a gap over 800 ms clears keyPressHistory, so the pattern must
     * be entered in quick succession.
     */
    long keyPressTime = 0;
    /**
     * Recent volume presses, true for up, oldest first, trimmed to the latest 10.
     */
    ArrayList<Boolean> keyPressHistory = new ArrayList<>();

    /**
     * Positive button of the debug prompt. Turns debugMode on only if it is off and confirms with
     * a dialog; from then on volume up and volume down show and hide the log panel through
     * MSG_KEY_DOWN.
     */
    private void enableDebugMode(DialogInterface dialog, int sel) {
        if (!AppEnvironment.getInstance().debugMode) {
            AppEnvironment.getInstance().debugMode = true;
            new AlertDialog.Builder(this)
                    .setMessage("侦错模式已开启。关闭应用将恢复为一般模式")
                    .create().show();
        }
    }

    /**
     * 清除暫存資料並重新啟動應用程式
     */
    private void clearDataAndRestart(DialogInterface dialog, int sel) {
        // Negative button of the load-failed dialog. Sends a log report first, then deletes the
        // asset, download, hash and temp folders, all WebView storage, the device info and every
        // value stored under the GGWeb prefix.
        AppLogger.error(TAG, "頁面啟動失敗，清除暫存資料並重啟應用");
        /* 回報 */
        eventBus.post(new ReportEvent());

        FileUtils.deleteRecursive(AppEnvironment.getInstance().getAssetsDir(), true);
        FileUtils.deleteRecursive(AppEnvironment.getInstance().getDownloadDir(), true);
        FileUtils.deleteRecursive(AppEnvironment.getInstance().getHashDir(), true);
        FileUtils.deleteRecursive(AppEnvironment.getInstance().getTmpDir(), true);
        WebStorage.getInstance().deleteAllData();
        AppEnvironment.getInstance().setDeviceInfo("");
        AppEnvironment.getInstance().clearPrefix("GGWeb");
        // clear the page's localStorage
        handler.sendEmptyMessage(MSG_CLEAR_DATA_AND_RELOAD);
        // The 3000 ms delay gives the queued localStorage clear time to run in the page before
        // MSG_RESTART_APP schedules a relaunch and exits the process.
        handler.sendEmptyMessageDelayed(MSG_RESTART_APP, 3000);
    }

    /**
     * 重新啟動應用程式
     */
    private void restartApp(DialogInterface dialog, int sel) {
        // Positive button of the load-failed dialog; restarts without deleting anything.
        handler.sendEmptyMessage(MSG_RESTART_APP);
    }

    /**
     * Periodic background update check, scheduled by InitTask to tick every 500 ms; most ticks
     * return at once and a real pass runs only when the gates below allow. A pass finds a
     * reachable host, compares the installed app and asset versions with the server's, downloads
     * what is newer and asks for confirmation. Success pushes the next pass 30 s out; any
     * exception counts a failure and retries after 5 s.
     */
    private class SyncTask extends TimerTask {
        /**
         * Number of finished passes, used only in log lines.
         */
        int counter = 0;
        /**
         * Earliest wall-clock time for the next pass; 0 lets the first tick run.
         */
        long delay = 0;
        /**
         * True while a pass is running; the finally block resets it.
         */
        boolean busy = false;

        @Override
        public void run() {
            // Timer threads have no Looper; one is prepared on the first run only, because
            // Looper.prepare throws if the thread already has one.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            // A pass runs when not busy and either the delay has passed while no upgrade is in
            // progress, or an upgrade is PENDING, which skips both the delay and the failure
            // limit. For example, status NONE with the delay 10 s away returns; status PENDING at
            // the same moment runs.
            boolean eligible = System.currentTimeMillis() >= delay;
            boolean idle = AppEnvironment.getInstance().upgradeContext.state.status == UpgradeStatus.NONE;
            boolean pending = AppEnvironment.getInstance().upgradeContext.state.status == UpgradeStatus.PENDING;
            if (busy || ((!eligible || !idle) && !pending)) {return;}
            // After more than 10 failed passes, only a PENDING upgrade can start another pass; the
            // count is reset only by the manifest-based asset download below.
            if (AppEnvironment.getInstance().failureCount > 10 && !pending) {return;}
            ArrayList<String> domains = AppEnvironment.getInstance().getDomains();
            // An empty list retries 5 s later without counting as a failure.
            if (domains.isEmpty()) {
                AppLogger.error("AppSync", "Skip update task, reason: domain list is empty.");
                delay = System.currentTimeMillis() + 5000;
                return;
            }

            busy = true;
            AppEnvironment.getInstance().upgradeContext.startUpdate();

            // A single worker runs each step in order while the Timer thread blocks on every
            // Future, so steps never overlap; it is shut down in finally.
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            String url = null;
            VersionInfo version = null;
            try {
                // Tries up to 5 hosts, each taken from the front of the list. From the second try
                // on the remaining list is shuffled, so the first host tried is always the list's
                // first entry and later ones are random. A host is kept only when its reply is ok;
                // url and version are cleared after each miss, so url stays null if none answered.
                for (int i = 0; i < 5; ++i) {
                    if (domains.isEmpty()) {
                        break;
                    }
                    if (i > 0) {
                        Collections.shuffle(domains);
                    }
                    url = domains.remove(0);

                    // launch task
                    AppLogger.info("AppSync", "版本檢查更新 (" + counter + ", " + i + "), test host = " + url);
                    // 30000 is passed here and 10000 at start-up. An exception inside the task
                    // surfaces from get() as ExecutionException and ends the pass in the catch
                    // block.
                    Future<VersionInfo> versionFuture = executorService.submit(new VersionCheckTask(url, 30000));
                    version = versionFuture.get();
                    if (version.ok) {
                        AppEnvironment.getInstance().upgradeContext.setHost(url);
                        AppEnvironment.getInstance().upgradeContext.setEnvironment(version);
                        AppLogger.info("AppSync", version.toString());
                        break;
                    } else {
                        AppLogger.info("AppSync", "Unreachable: " + url);
                    }
                    version = null;
                    url = null;
                }

                // No host answered: throwing sends the pass to the catch block, which counts a
                // failure and retries in 5 s.
                if (url == null) { throw new Exception("Connection failed: Unreached hosts"); }
                AppLogger.info("AppSync", "Sync versions using: " + url);

                // check: apk
                boolean forceApkUpdate;
                // downloadVersion starts as the installed version and is replaced by each server
                // version X for which compareVersions(current, X) is positive, so the rc check
                // runs against whichever version the normal check picked. forceApkUpdate applies
                // the same test to appMinVersion. downloadUrl stays null when nothing replaced it,
                // which skips the app download entirely.
                String downloadVersion = AppEnvironment.getInstance().getVersionName();
                String downloadUrl = null;

                // check: -- hard requirement
                forceApkUpdate = StringUtils.compareVersions(downloadVersion, version.appMinVersion) > 0;
                // check: -- normal request
                if (StringUtils.compareVersions(downloadVersion, version.appVersion) > 0) {
                    downloadVersion = version.appVersion;
                    downloadUrl = version.appUrl;
                    AppLogger.info("AppSync", "APK: find newer version (new): " + downloadVersion);
                }
                // check: -- rc
                if (StringUtils.compareVersions(downloadVersion, version.appRcVersion) > 0) {
                    downloadVersion = version.appRcVersion;
                    downloadUrl = version.appRcUrl;
                    AppLogger.info("AppSync", "APK: find newer version (rc): " + downloadVersion);
                }
                if (downloadUrl != null) {
                    AppLogger.info("AppSync", "app downloading: " + downloadVersion);
                    // Only a forced update shows the blocking update page; an optional one
                    // downloads silently and asks through a dialog afterwards.
                    if (forceApkUpdate) {
                        handler.sendMessage(handler.obtainMessage(MSG_SHOW_UPDATE, UPDATE_STATE_DOWNLOAD, 0));
                    }

                    AppEnvironment.getInstance().upgradeContext.markApDownloading();

                    // UpgradeType.HARD here, AUTO during start-up. A null file means the download
                    // gave nothing and takes the branch that hides the update page.
                    Future<File> appFuture = executorService.submit(new AppUpdateTask(
                            getApplicationContext(), downloadVersion, downloadUrl, UpgradeType.HARD));
                    File file = appFuture.get();

                    // 等待主程序同步
                    AppLogger.warn("AppSync", "## 等待主程序同步 ##");
                    // Before any prompt, the pass waits for the main thread: the SyncEvent
                    // subscriber forwards uiBusy as MSG_SYNC_UNIVERSE, whose handler sets it only
                    // after every message queued ahead of it has been handled. 5000 is passed to
                    // the wait task as its bound.
                    ObservableFlag uiBusy = new ObservableFlag(false);
                    eventBus.post(new SyncEvent(uiBusy));
                    Future<Boolean> holdDialog = executorService.submit(new WaitForFlagTask(uiBusy, 5000));
                    holdDialog.get();  // await

                    // install notify
                    if (file != null) {
                        AppLogger.warn("AppSync", "有新版本 App: " + file.getAbsolutePath());
                        AppEnvironment.getInstance().upgradeContext.markInstalling();
                        // Forced: the update page shows its complete button, whose click sets
                        // signal; the wait result decides whether MSG_INSTALL_APK is sent, and the
                        // page is hidden either way.
                        if (forceApkUpdate) {
                            ObservableFlag signal = new ObservableFlag(false);
                            handler.sendMessage(handler.obtainMessage(MSG_SHOW_UPDATE, UPDATE_STATE_COMPLETE, 0, signal));
                            holdDialog = executorService.submit(new WaitForFlagTask(signal));
                            boolean confirm = holdDialog.get();
                            handler.sendMessage(handler.obtainMessage(MSG_SHOW_UPDATE, UPDATE_STATE_HIDE, 0));
                            if (confirm) {
                                handler.sendMessage(handler.obtainMessage(MSG_INSTALL_APK, file));
                            }
                        } else {
                            // Optional: a version already declined is not offered again unless
                            // upgradeContext.waiting is set. The dialog is posted sticky, so it
                            // still appears if the activity is paused and registers again later;
                            // declining records the version.
                            if (!AppEnvironment.getInstance().declinedAppVersions.contains(downloadVersion) || AppEnvironment.getInstance().upgradeContext.waiting) {
                                ObservableFlag signal = new ObservableFlag(false);
                                eventBus.postSticky(new DialogEvent("检测到版本更新", "最新的应用版本为 " + downloadVersion
                                        + " 请更新以获得更好的体验", "更新", "取消", signal));
                                holdDialog = executorService.submit(new WaitForFlagTask(signal));
                                boolean confirm = holdDialog.get();
                                if (confirm) {
                                    handler.sendMessage(handler.obtainMessage(MSG_INSTALL_APK, file));
                                } else {
                                    AppEnvironment.getInstance().declinedAppVersions.add(downloadVersion);
                                }
                            } else {
                                AppLogger.info("AppSync", "app update arrival, skip notification");
                            }
                        }
                    } else {
                        // Hides the update page that a forced download may have shown.
                        AppLogger.error("AppSync", "檔案異常: " + file);
                        handler.sendMessage(handler.obtainMessage(MSG_SHOW_UPDATE, UPDATE_STATE_HIDE, 0));
                    }
                }

                // check: asset
                boolean forceAssetUpdate;
                // Same selection as for the app, now for the asset bundle, whose normal and rc
                // entries also carry a manifest path.
                downloadVersion = AppEnvironment.getInstance().getAssetVersion();
                downloadUrl = null;
                String downloadManifest = null;

                // check: -- hard requirement
                forceAssetUpdate = StringUtils.compareVersions(downloadVersion, version.assetMinVersion) > 0;
                // check: -- normal request
                if (StringUtils.compareVersions(downloadVersion, version.assetVersion) > 0) {
                    downloadVersion = version.assetVersion;
                    downloadUrl = version.assetUrl;
                    downloadManifest = version.assetManifestPath;
                    AppLogger.info("AppSync", "Asset: find newer version (new): " + downloadVersion);
                }
                // check: -- rc
                if (StringUtils.compareVersions(downloadVersion, version.assetRcVersion) > 0) {
                    downloadVersion = version.assetRcVersion;
                    downloadUrl = version.assetRcUrl;
                    downloadManifest = version.assetRcManifestPath;
                    AppLogger.info("AppSync", "Asset: find newer version (rc): " + downloadVersion);
                }
                File file = null;
                // do/while(false) lets a successful manifest download break out and skip the plain
                // download; when the manifest path is empty or the manifest cannot be fetched,
                // control falls through to downloadUrl.
                do {
                    if (downloadManifest != null && !downloadManifest.trim().isEmpty()) {
                        if (forceAssetUpdate) {
                            handler.sendMessage(handler.obtainMessage(MSG_SHOW_UPDATE, UPDATE_STATE_DOWNLOAD, 0));
                        }
                        // The manifest path is relative to the host that answered and is appended
                        // to it unchanged.
                        String manifestUrl = url + downloadManifest;
                        // load manifest
                        AppLogger.warn("AppSync", "loading manifest.json " + manifestUrl);
                        Future<JSONObject> manifestFuture = executorService.submit(new FetchManifestTask(manifestUrl, 30000));
                        JSONObject object = manifestFuture.get();
                        if (object != null) {
                            AppEnvironment.getInstance().upgradeContext.markAbDownloading();
                            Future<File> assetFuture = executorService.submit(new AssetBundleTask(
                                    getApplicationContext(), downloadVersion, url, object, UpgradeType.HARD));
                            file = assetFuture.get();
                            // Only this manifest path resets the failure count kept across passes.
                            AppEnvironment.getInstance().failureCount = 0;
                            break;
                        } else {
                            handler.sendMessage(handler.obtainMessage(MSG_SHOW_UPDATE, UPDATE_STATE_HIDE, 0));
                            AppLogger.error("AppSync", "Cannot fetch manifest.json: " + manifestUrl);
                        }
                    }
                    if (downloadUrl != null && !downloadUrl.trim().isEmpty()) {
                        AppLogger.info("AppSync", "asset downloading: " + downloadVersion);
                        if (forceAssetUpdate) {
                            handler.sendMessage(handler.obtainMessage(MSG_SHOW_UPDATE, UPDATE_STATE_DOWNLOAD, 0));
                        }

                        // A URL without an http or https scheme is treated as relative to the
                        // chosen host, like the manifest path.
                        if (!downloadUrl.toLowerCase().startsWith("https://") && !downloadUrl.toLowerCase().startsWith("http://")) {
                            downloadUrl = url + downloadUrl;
                            AppLogger.warn("AppSync", "Replace download url as " + downloadUrl);
                        }
                        AppEnvironment.getInstance().upgradeContext.markAbDownloading();
                        Future<File> assetFuture = executorService.submit(new AssetUpdateTask(
                                getApplicationContext(), downloadVersion, downloadUrl, UpgradeType.HARD));
                        file = assetFuture.get();
                    }
                } while(false);

                // A downloaded bundle is applied only after confirmation: the asset version and
                // host folder switch, and MSG_DELAY_RELOAD with arg1 1 clears the WebView cache
                // and reloads the start URL.
                if (file != null) {
                    ObservableFlag signal = new ObservableFlag(false);
                    if (forceAssetUpdate) {
                        handler.sendMessage(handler.obtainMessage(MSG_SHOW_UPDATE, UPDATE_STATE_COMPLETE, 0, signal));
                        Future<Boolean> holdDialog = executorService.submit(new WaitForFlagTask(signal));
                        boolean confirm = holdDialog.get();
                        handler.sendMessage(handler.obtainMessage(MSG_SHOW_UPDATE, UPDATE_STATE_HIDE, 0));
                        if (confirm) {
                            AppEnvironment.getInstance().setAssetVersion(downloadVersion);
                            AppEnvironment.getInstance().setHostDir(file);
                            handler.sendMessage(handler.obtainMessage(MSG_DELAY_RELOAD, 1, 0));
                        } else {
                            AppEnvironment.getInstance().declinedAssetVersions.add(downloadVersion);
                        }
                    } else {
                        // Declined optional bundles are kept in declinedAssetVersions and not
                        // offered again unless upgradeContext.waiting is set.
                        if (!AppEnvironment.getInstance().declinedAssetVersions.contains(downloadVersion) || AppEnvironment.getInstance().upgradeContext.waiting) {
                            eventBus.postSticky(new DialogEvent("检测到资源包更新", "最新的资源包版本为 " + downloadVersion
                                    + " 请更新以获得更好的体验", "更新", forceAssetUpdate ? null : "取消", signal));
                            Future<Boolean> holdDialog = executorService.submit(new WaitForFlagTask(signal));
                            boolean confirm = holdDialog.get();
                            if (confirm) {
                                AppEnvironment.getInstance().setAssetVersion(downloadVersion);
                                AppEnvironment.getInstance().setHostDir(file);
                                handler.sendMessage(handler.obtainMessage(MSG_DELAY_RELOAD, 1, 0));
                            } else {
                                AppEnvironment.getInstance().declinedAssetVersions.add(downloadVersion);
                            }
                        } else {
                            AppLogger.info("AppSync", "asset update arrival, skip notification");
                        }
                    }
                } else {
                    // No bundle: hide any update page a forced download had shown.
                    handler.sendMessage(handler.obtainMessage(MSG_SHOW_UPDATE, UPDATE_STATE_HIDE, 0));
                }
                // Reached only when the whole pass succeeds; failures go through markFailed in the
                // catch block instead.
                AppEnvironment.getInstance().upgradeContext.finishUpdate();

                // reset delay time
                delay = System.currentTimeMillis() + 30000;
            } catch (Exception e) {
                // Any exception from a task, the host search or the prompts ends the pass here;
                // failureCount feeds the limit of 10 checked at the top.
                AppEnvironment.getInstance().failureCount += 1;
                AppEnvironment.getInstance().upgradeContext.markFailed();
                delay = System.currentTimeMillis() + 5000;
                AppLogger.error("AppSync", e.getMessage());
                e.printStackTrace();
            } finally {
                // Lets the worker thread exit; busy and counter are updated whether the pass
                // succeeded or not.
                executorService.shutdown();
                busy = false;
                counter += 1;
            }
        }
    }

    /**
     * 初始化工作
     */
    private class InitTask implements Callable<Boolean> {
        /**
         * Shadows the activity's TAG, so log lines inside this class use AppInitialize.
         */
        private static final String TAG = "AppInitialize";

        @Override
        public Boolean call() throws Exception {
            // Each step is submitted to one worker and awaited with get(), so steps run strictly
            // in order and any exception leaves call() for runInitialization, which shows the
            // load-failed dialog. Returns true once the splash is hidden.
            final long tick = System.currentTimeMillis();
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            Future<?> f;
            // -------------- 完成 asset 準備 --------------
            AppLogger.error(TAG, "STEP 1: 緩存資料夾初始化");
            // Cache folders must exist before any download or extraction below.
            f = executorService.submit(new CacheInitTask(getApplicationContext()));
            f.get();  // wait

            // -------------- 執行網路連線檢查 --------------
            AppLogger.error(TAG, "STEP 2: 網路連線檢查中");
            // Polls every 3 s until isNetworkConnected reports true, with a toast each time; there
            // is no limit, so start-up waits for as long as the device is offline.
            while (!isNetworkConnected()) {
                f = executorService.submit(new DelayTask(3000));
                f.get();  // wait
                AppLogger.error(TAG, "waiting network");
                handler.sendMessage(handler.obtainMessage(MSG_TOAST, "網路尚未連接"));
            }

            ArrayList<String> domains = AppEnvironment.getInstance().getDomains();

            String url;
            // The speed test is off unless the project config sets flags/startup/speed-test; with
            // an empty domain list it tests PlatformState.history instead.
            boolean conductTest = ProjectConfig.getInstance().getBoolean("flags/startup/speed-test", false);
            AppLogger.error(TAG, "STEP 3: 域名測速: " + (conductTest ? "執行" : "略過"));
            if (conductTest) {
                if (domains.size() == 0) {
                    domains = PlatformState.history;
                }
                Future<String> domain = executorService.submit(new DomainSpeedTestTask(domains.toArray(new String[0])));
                url = domain.get();
            } else {
                url = null;
            }

            // Falls back to a random entry when no test ran or the test returned null.
            // Math.floor(random * size) lies in 0..size-1; for 3 domains and random 0.7 it picks
            // index 2. The all_ping_timeout alert appears only when a test actually ran.
            if (url == null && domains.size() > 0) {
                url = domains.get((int) Math.floor(Math.random() * domains.size()));
                if (conductTest) {
                    handler.sendMessage(handler.obtainMessage(MSG_ALERT_DIALOG, new Object[]{
                            getString(R.string.tip),
                            getString(R.string.all_ping_timeout) + url,
                            getString(R.string.confirm), emptyClickListener
                    }));
                }
            }
            // The constant value compared here is left out of the log; any other chosen host is
            // logged.
            if (url != null && !"https://app-buildin".equals(url)) {
                AppLogger.info(TAG, "Using domain: " + url);
            }

            // -------------- 檢查當前版本 --------------
            boolean conductVersionCheck = ProjectConfig.getInstance().getBoolean("flags/startup/check-version-on-startup", false);
            AppLogger.error(TAG, "STEP 4: 版本檢查: " + (conductVersionCheck ? "執行" : "略過"));
            VersionInfo version;
            // With the check on, a reply that is not ok aborts start-up; with it off, the info
            // comes from VersionInfo.check on the installed app and asset versions instead of a
            // server reply.
            if (conductVersionCheck) {
                f = executorService.submit(new VersionCheckTask(url, 10000));
                version = (VersionInfo) f.get();
                if (!version.ok) {
                    throw new Exception("Connection failed");
                }
            } else {
                version = VersionInfo.check(AppEnvironment.getInstance().getVersionName(), AppEnvironment.getInstance().getAssetVersion());
            }

            // -------------- 完成 App 更新包準備 --------------
            AppLogger.error(TAG, "STEP 5: App 版本檢查與更新");
            // UpgradeType.AUTO here, unlike the HARD passes in SyncTask. A non-null file hands
            // installation to the main thread, and start-up continues either way.
            UpgradeType cautionLevel = UpgradeType.AUTO;
            Future<File> appFuture = executorService.submit(new AppUpdateTask(getApplicationContext(), version.appVersion, version.appUrl, cautionLevel));
            File file = appFuture.get();
            if (file != null) {
                AppLogger.error(TAG, "Find Newer App Version, Reinstall: " + file.getName());
                handler.sendMessage(handler.obtainMessage(MSG_INSTALL_APK, file));
            }

            // -------------- 完成 Asset 更新包準備 --------------
            AppLogger.error(TAG, "STEP 6: Asset 版本檢查與更新");
            Future<File> assetFuture = executorService.submit(new AssetUpdateTask(getApplicationContext(),
                    version.assetVersion, version.assetUrl, cautionLevel));
            // The returned folder becomes the host folder, which parseHtmlOptions reads index.html
            // from, so this step must come before it.
            file = assetFuture.get();
            AppEnvironment.getInstance().setHostDir(file);

            // -------------- 開始正式流程 --------------
            AppLogger.error(TAG, "STEP 7: 設定版本檢查排程");
            // SyncTask first runs 1 s later and then every 500 ms; its own delay field spaces out
            // the real passes.
            versionTimer.schedule(new SyncTask(), 1000, 500);

            AppLogger.error(TAG, "STEP 8: 解析 Html 內置的 Options");
            // Must run before the splash timing below, which reads the splashControl flag this may
            // set.
            parseHtmlOptions();

            // splash timing
            long begin = System.currentTimeMillis();
            // Both bounds are absolute times. Without Splash-Control the maximum equals the
            // minimum, so the splash closes 1.5 s after this point; with it, splashControlled
            // drops to false and the page has until 20 s to call hideSplash, with 1.5 s still the
            // minimum.
            long minSplashDur = System.currentTimeMillis() + splashFallbackMillis;
            long maxSplashDur = minSplashDur;
            if (AppEnvironment.getInstance().splashControl) {
                splashControlled = false;
                maxSplashDur = System.currentTimeMillis() + splashTimeoutMillis;
            }

            // load index.html & start webview
            int retries = 0;
            boolean loaded = false;
            final String startUrl = AppEnvironment.getInstance().buildStartUrl(true);
            AppLogger.error(TAG, "STEP 9: 開啟頁面: " + startUrl);
            // Loads the start URL on the main thread and waits for pageLoadedSignal, set by the
            // PageFinishedEvent subscriber, with 15000 as the wait bound. At most three attempts
            // run: retries goes 1, 2, 3 and the loop stops after the third; if none loads,
            // start-up fails.
            do {
                if (retries > 0) {
                    AppLogger.error(TAG, "頁面載入失敗，重新載入 (" + retries + ")");
                }
                handler.sendMessage(handler.obtainMessage(MSG_LOAD_URL, startUrl));
                Future<Boolean> fx = executorService.submit(new WaitPageLoadTask(pageLoadedSignal, true, 15000));
                loaded = fx.get();
                retries += 1;
            } while (!loaded && retries <= 2);
            if (loaded) {
                AppLogger.info(TAG, "begin -> page loaded, cost: " + (System.currentTimeMillis() - tick) + " ms");
            } else {
                AppLogger.error(TAG, "頁面載入失敗");
                // This exit throws before the final shutdown, so the worker is shut down here.
                executorService.shutdown();
                throw new Exception("Page Load Failed");
            }

            AppLogger.error(TAG, "STEP 10: 注入初始化腳本");
            // Sets window.appVersion once; the PageFinishedEvent subscriber sets it again, with
            // more fields, after every app page load.
            String script = "window['appVersion']=\"" + AppEnvironment.getInstance().getVersionName() + "\"";
            handler.sendMessage(handler.obtainMessage(MSG_SCRIPT, script));

            AppLogger.error(TAG, "STEP 11: 清理過期檔案 & 目錄");
            f = executorService.submit(new CleanupTask(getApplication()));
            f.get();  // waiting

            AppLogger.error(TAG, "初始化完成");

            // Polls every 50 ms. Once the minimum has passed, it hides the splash if the maximum
            // has also passed (logged as Timeout) or if hideSplash set splashControlled (logged as
            // Flag); otherwise break leaves the inner block and waiting continues. With control on
            // and hideSplash at 4 s, the splash hides on the next poll; without the call, it hides
            // after 20 s.
            while (true) {
                long now = System.currentTimeMillis();
                do {
                    if (now > minSplashDur) {
                        String reason;
                        if (now > maxSplashDur) {
                            reason = "Timeout/" + (now - begin) + "ms";
                        } else if (splashControlled) {
                            reason = "Flag";
                        } else {
                            break;
                        }
                        AppLogger.error(TAG, "關閉 Splash 頁面 (" + reason + ")");
                        executorService.shutdown();
                        handler.sendEmptyMessage(MSG_SPLASH_HIDE);
                        return true;
                    }
                } while (false);
                f = executorService.submit(new DelayTask(50));
                f.get();  // waiting
            }
        }
    }

    /**
     * Runs InitTask on its own executor and blocks the calling thread, the one started in
     * onCreate, until it ends; shutting down right after submit still lets the task finish. An
     * exception from any step is reported silently through ACRA and ends in the load-failed
     * dialog.
     */
    private void runInitialization() {
        try {
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            InitTask task = new InitTask();
            Future<Boolean> future = executorService.submit(task);
            executorService.shutdown();
            future.get();
        } catch (Exception e) {
            // The log line also records whether this process is ACRA's sender service process.
            AppLogger.error("PIPE", e.getMessage() + ", SenderService" + (ACRA.isACRASenderServiceProcess() ? "啟用" : "停用"));
            ACRA.getErrorReporter().handleSilentException(e);
            // A failed start offers the ways out of the load-failed dialog
            handler.sendEmptyMessage(MSG_LOAD_FAILED);
        }
    }

    /**
     * 要求取得權限
     */
    private void requestPermission(String permission) {
        // Asks only for a permission not yet granted, one at a time, with request code 200.
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, 200);
        }
    }

    /**
     * 取得 index.html 內置的設定
     */
    private void parseHtmlOptions() {
        // Reads index.html from the current host folder and collects MobileContainer-* meta tags
        // into a map. The pattern needs name before content, double quotes and the tag closing
        // right after content: a tag with name MobileContainer-Splash-Control and content true
        // gives key Splash-Control, value true. A missing or unreadable file leaves the map empty.
        File hostDir = AppEnvironment.getInstance().getHostDir();
        File indexHtml = new File(hostDir, "index.html");
        Map<String, String> map = new HashMap<>();
        try (FileInputStream inputStream = new FileInputStream(indexHtml)) {
            String html = FileUtils.readStream(inputStream);
            Pattern pattern = Pattern.compile("<meta\\s+name=\"MobileContainer-([^\"]+)\"\\s+content=\"([^\"]+)\">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
            Matcher matcher = pattern.matcher(html);
            while (matcher.find()) {
                String key = matcher.group(1);
                String value = matcher.group(2);
                map.put(key, value);
            }
        } catch (IOException ignored) {
        }
        for (String key : map.keySet()) {
            AppLogger.info("resolveHtmlMetaData", "HtmlOption/" + key + " => " + map.get(key));
        }

        // set: splash control
        String value = map.get("Splash-Control");
        // The prefix match ignores case but the map lookup does not, so the key must be spelled
        // Splash-Control exactly. Both options only ever switch their flags on; any other value
        // leaves an earlier true in place.
        if (value != null && value.equalsIgnoreCase("true")) {
            AppEnvironment.getInstance().splashControl = true;
        }
        AppLogger.info("resolveHtmlMetaData", "Options: SplashControl = " + AppEnvironment.getInstance().splashControl);

        // set: cutout supported
        value = map.get("Cutout-Supported");
        if (value != null && value.equalsIgnoreCase("true")) {
            AppEnvironment.getInstance().cutoutSupported = true;
        }
        AppLogger.info("resolveHtmlMetaData", "Options: CutoutSupported = " + AppEnvironment.getInstance().cutoutSupported);
    }

    /**
     * 以訊息型式計算下載進度
     */
    @SuppressLint("DefaultLocale")
    private void updateDownloadProgress() {
        // Called every 250 ms by MSG_ANIM_LOADING and redraws only when the current download's
        // lastTime has moved past the one last drawn. progress is size * 100 / limit: 512 of 2048
        // gives 25.0, shown as 25.0% with the bar at 25; a limit of 0 shows 0% and keeps the bar
        // at 1. Views missing from the layout skip the drawing.
        if (downloadingKey != null) {
            TransferStats stats = downloadMap.get(downloadingKey);
            if (stats != null && stats.lastTime > lastProgressTime) {
                lastProgressTime = stats.lastTime;
                double progress = stats.limit > 0 ? (stats.size * 100.0 / stats.limit) : 0;
                double speed = stats.getRate();
                AppLogger.warn(TAG, "Downloading (" + downloadingKey + "): " + String.format("%.1f", progress) + "% (speed: " + String.format("%.2f", speed) + "KBs)");

                ProgressBar bar = findViewById(R.id.prog_stats);
                TextView textView = findViewById(R.id.prog_info);
                if (bar != null && textView != null) {
                    String text;
                    int percent;
                    if (stats.limit > 0) {
                        text = String.format("%.1f%%", progress);
                        percent = (int) Math.round(progress);
                    } else {
                        text = "0%";
                        percent = 1;
                    }

                    bar.setProgress(percent);
                    textView.setText(text);
                }
            }
        }
    }

    /**
     * Scrolling by the largest int leaves the list at its last row, since the layout manager stops
     * at the end of its content.
     */
    private void scrollLogToEnd() {
        recyclerView.scrollBy(0, Integer.MAX_VALUE);
    }
    /**
     * Same scroll, run after each new log entry while the anchor is off.
     */
    private void scrollLogToEndOnSync() {
        recyclerView.scrollBy(0, Integer.MAX_VALUE);
    }
    /**
     * Same scroll, run when the anchor is released so the list catches up.
     */
    private void scrollLogToEndOnAnchor()  {
        recyclerView.scrollBy(0, Integer.MAX_VALUE);
    }

    /**
     * Appends 0 to 3 dots: substring(0, count % 4) of three dots gives none, one, two and three
     * dots for counts 0 to 3, then repeats. Does nothing once MSG_SPLASH_HIDE clears
     * loadingActive.
     */
    private void updateLoadingText() {
        if (loadingActive) {
            String text = getString(R.string.load_resource) + "...".substring(0, loadingDotCount % 4);
            loadingDotCount += 1;
            ((TextView) findViewById(R.id.loadingText)).setText(text);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_LOADING_TEXT), 250);
        }
    }

    /**
     * 處理 MessageHandler 傳來的訊息
     */
    @SuppressLint("DefaultLocale")
    public void dispatchMessage(Message msg) {
        // Runs on the main thread for every message sent to handler, so all view and WebView work
        // requested from worker threads happens here. Codes without a case fall through without
        // effect.
        switch (msg.what) {
            case MSG_LOAD_URL: {
                String url = (String) msg.obj;
                webView.loadUrl(url);
                break;
            }
            case MSG_DELAY_RELOAD: {
                // arg1 1 clears the WebView cache first, which makes a switched asset folder or
                // environment take effect; the start URL is rebuilt rather than reused.
                if (msg.arg1 == 1) {
                    webView.clearCache(true);
                }
                String url = AppEnvironment.getInstance().buildStartUrl(true);
                webView.loadUrl(url);
                break;
            }
            case MSG_TOAST: {
                String message = (String) msg.obj;
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                break;
            }
            case MSG_ALERT_DIALOG: {
                // obj carries title, message, button text and listener in that order; the dialog
                // cannot be cancelled, so only its button closes it.
                Object[] args = (Object[]) msg.obj;
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle((String) args[0])
                        .setMessage((String) args[1])
                        .setPositiveButton((String) args[2], (DialogInterface.OnClickListener) args[3])
                        .setCancelable(false)
                        .create();
                dialog.show();
                break;
            }
            case MSG_KEY_DOWN: {
                int key = msg.arg1;
                // Only volume keys count. In debug mode, up also shows the log panel and down
                // hides it, besides being recorded below.
                if (key != KeyEvent.KEYCODE_VOLUME_UP && key != KeyEvent.KEYCODE_VOLUME_DOWN) {
                    break;
                }
                if (AppEnvironment.getInstance().debugMode) {
                    if (key == KeyEvent.KEYCODE_VOLUME_UP) {
                        handler.sendEmptyMessage(MSG_DEBUG_ON);
                    } else {
                        handler.sendEmptyMessage(MSG_DEBUG_OFF);
                    }
                }
                // Presses more than 800 ms apart start a new sequence; the history keeps the
                // latest 10.
                if ((System.currentTimeMillis() - keyPressTime) > 800) {
                    keyPressHistory.clear();
                }
                keyPressHistory.add(key == KeyEvent.KEYCODE_VOLUME_UP);
                keyPressTime = System.currentTimeMillis();
                while (keyPressHistory.size() > 10) {
                    keyPressHistory.remove(0);
                }
                // Compares tapPattern[i] with the i-th newest press. Presses up, down, down, up,
                // each within 800 ms of the last, give history [true, false, false, true]; read
                // from the end this matches, and the debug prompt opens unless debug mode is
                // already on.
                if (keyPressHistory.size() >= tapPattern.length) {
                    boolean match = true;
                    for (int i = 0; i < tapPattern.length; ++i) {
                        if (tapPattern[i] != keyPressHistory.get(keyPressHistory.size() - i - 1)) {
                            match = false;
                            break;
                        }
                    }
                    if (match && !AppEnvironment.getInstance().debugMode) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder
                                .setMessage("开启侦错模式")
                                .setPositiveButton("开启", this::enableDebugMode)
                                .setNegativeButton("取消", (d, s) -> {
                                });
                        builder.create().show();
                    }
                }
                break;
            }
            case MSG_DEBUG_ON: {
                if (debugContainer.getVisibility() != View.VISIBLE) {
                    // Each time the panel opens, package, versions, device id, hosts and bundle
                    // info are logged first, so they head the visible list.
                    ArrayList<String> domains = AppEnvironment.getInstance().getDomains();
                    String domainInfo = domains.size() > 0 ? StringUtils.join(domains, "\n\t") : "";

                    // read bundle info
                    String bundleInfo = AppEnvironment.getInstance().readMyInfo();
                    AppLogger.info(TAG, "Package: " + getApplication().getPackageName()
                            + "\n\tAppVersion: " + AppEnvironment.getInstance().getVersionName()
                            + "\n\tAssetVersion(U): " + AppEnvironment.getInstance().getAssetVersion()
                            + "\n\tAssetVersion(O): " + AppEnvironment.getInstance().getAppId()
                            + "\n\tDeviceId: " + AppEnvironment.getInstance().getDeviceId()
                            + "\nHosts (" + domains.size() + "):"
                            + "\n\t" + domainInfo
                            + "\nBundle Build Info:"
                            + "\n\t" + bundleInfo);

                    debugContainer.setVisibility(View.VISIBLE);
                    logAdapter.setDebugVisible(true);
                    this.runOnUiThread(this::scrollLogToEnd);
                }
                break;
            }
            case MSG_DEBUG_OFF: {
                if (debugContainer.getVisibility() != View.GONE) {
                    logAdapter.setDebugVisible(false);
                    debugContainer.setVisibility(View.GONE);
                }
                break;
            }
            case MSG_ANIM_LOADING: {
                // Re-sends itself every 250 ms for the life of the activity, starting from
                // onCreate; it drives the loading dots while the splash is up and the download
                // progress whenever a download key is set.
                handler.sendMessageDelayed(handler.obtainMessage(MSG_ANIM_LOADING), 250);
                if (loadingActive) {
                    updateLoadingText();
                }
                if (downloadingKey != null) {
                    updateDownloadProgress();
                }
                break;
            }
            case MSG_SPLASH_HIDE: {
                // Stops the dots and hides the splash layer; InitTask sends this once when
                // start-up ends.
                loadingActive = false;
                findViewById(R.id.loadingContainer).setVisibility(View.GONE);
                break;
            }
            case MSG_SCRIPT: {
                // Runs the script in the page with no result callback.
                webView.evaluateJavascript((String) msg.obj, null);
                break;
            }
            case MSG_SHOW_UPDATE: {
                // arg1 picks the update page state: 0 hides it, 1 shows a fresh download screen at
                // 0% with the bar at 1, 2 shows the processing text, 3 shows the complete button.
                // Only state 3 carries a flag in obj, and the button click sets it, releasing the
                // SyncTask wait.
                int operation = msg.arg1;
                if (operation == UPDATE_STATE_HIDE) {
                    updateContainer.setVisibility(View.GONE);
                } else if (operation == UPDATE_STATE_DOWNLOAD) {
                    AppLogger.error(TAG, "[強更頁] 顯示下載中");
                    ((TextView) updateContainer.findViewById(R.id.prog_info)).setText("0%");
                    ((ProgressBar) updateContainer.findViewById(R.id.prog_stats)).setProgress(1);
                    updateContainer.findViewById(R.id.img_complete).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.text_update_msg)).setTextColor(Color.BLACK);
                    ((TextView) findViewById(R.id.text_update_msg)).setText("正在火速更新中...");
                    ((TextView) findViewById(R.id.text_update_notice)).setText("更新过程中请勿随意关闭应用程式，并保持在稳定的网路环境，以免更新不完整而导致 APP 异常！");
                    updateContainer.findViewById(R.id.btn_complete).setVisibility(View.GONE);
                    updateContainer.setVisibility(View.VISIBLE);
                } else if (operation == 2) {
                    AppLogger.error(TAG, "[強更頁] 顯示處理中");
                    ((TextView) findViewById(R.id.text_update_msg)).setTextColor(getResources().getColor(R.color.download_page_1));
                    ((TextView) findViewById(R.id.text_update_msg)).setText("资料处理中");
                    ((TextView) findViewById(R.id.text_update_notice)).setText("正在更新游戏资料中，请勿关闭应用程式，以免更新不完整而导致 APP 异常！");
                    updateContainer.findViewById(R.id.btn_complete).setVisibility(View.GONE);
                } else if (operation == UPDATE_STATE_COMPLETE) {
                    AppLogger.error(TAG, "[強更頁] 顯示完成");
                    updateContainer.findViewById(R.id.img_complete).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.text_update_msg)).setTextColor(getResources().getColor(R.color.download_page_1));
                    ((TextView) findViewById(R.id.text_update_msg)).setText("太好了！更新完成了！");
                    ((TextView) findViewById(R.id.text_update_notice)).setText("赶快来享受极致的游戏体验吧！");
                    updateContainer.findViewById(R.id.btn_complete).setVisibility(View.VISIBLE);

                    // hook events
                    if (msg.obj instanceof ObservableFlag) {
                        ObservableFlag signal = (ObservableFlag) msg.obj;
                        updateContainer.findViewById(R.id.btn_complete).setOnClickListener(v -> signal.setValue(true));
                    }
                }
                break;
            }
            case MSG_UPDATE_PROGRESS: {
                // The first event for a key creates its stats; later ones update size and time,
                // which updateDownloadProgress then draws.
                DownloadProgressEvent event = (DownloadProgressEvent) msg.obj;
                if (!downloadMap.containsKey(event.key)) {
                    downloadMap.put(event.key, new TransferStats(event.key, event.size, event.limit));
                } else {
                    TransferStats stats = downloadMap.get(event.key);
                    if (stats != null) {
                        stats.size = event.size;
                        stats.lastTime = System.currentTimeMillis();
                    }
                }
                // switch event
                if (downloadingKey == null || !downloadingKey.equalsIgnoreCase(event.key)) {
                    downloadingKey = event.key;
                    lastProgressTime = 0;
                }
                break;
            }
            case MSG_LOAD_FAILED: {
                // Unlike MSG_ALERT_DIALOG, this dialog stays cancelable; its two buttons lead to
                // restartApp and clearDataAndRestart.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                        .setMessage("页面载入失败，您可以尝试以下方式进行修复：1) 重启应用，2) 清除资料后重启，3) 卸载应用后重新下载安装")
                        .setPositiveButton("立即重启", this::restartApp)
                        .setNegativeButton("清除资料", this::clearDataAndRestart);
                builder.create().show();
                break;
            }
            case MSG_CLEAR_DATA_AND_RELOAD: {
                // Queued ahead of the restart message, so it runs before the process exits.
                if (webView != null) {
                    webView.evaluateJavascript("localStorage.clear();", null);
                }
                break;
            }
            case MSG_RESTART_APP: {
                // An alarm 1.5 s ahead fires the pending intent for this activity while the
                // process exits after 1 s, so the relaunch starts a fresh process.
                // FLAG_CANCEL_CURRENT replaces any earlier restart intent with request code 1, and
                // FLAG_IMMUTABLE is required for pending intents by newer Android releases.
                Intent intent = new Intent(this, FullscreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent restartIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                //Following code will restart your application after 1500 milliseconds
                AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1500, restartIntent);
                handler.postDelayed(() -> System.exit(0), 1000);
                break;
            }
            case MSG_SUICIDE: {
                // Math.floor(0.1) is 0, so the division throws ArithmeticException on the main
                // thread before anything is logged.
                AppLogger.error(TAG, "suicide: " + (1 / (int) Math.floor(0.1)));
                break;
            }
            case MSG_ALERT: {
                // obj must be an already built AlertDialog, which is shown as is.
                AlertDialog dialog = (AlertDialog) msg.obj;
                dialog.show();
                break;
            }
            case MSG_SYNC_UNIVERSE: {
                AppLogger.warn(TAG, "## 進行主程序同步 ##");
                // Setting the flag tells the waiting SyncTask that the main thread has reached
                // this point in its queue.
                ObservableFlag signal = msg.obj instanceof ObservableFlag ? (ObservableFlag) msg.obj : null;
                if (signal != null) {
                    signal.setValue(true);
                }
                break;
            }
            case MSG_INSTALL_APK: {
                installApk((File) msg.obj);
                break;
            }
        }
    }

    /**
     * 記錄 Cutout 的頂部安全距離
     */
    @SuppressLint("NewApi")
    private WindowInsets applyCutoutInsets(View view, WindowInsets insets) {
        // Resets safeInsetTop to 0 on every insets pass and, on Android P and later, copies the
        // top cutout inset from the decor view's root insets, so a screen without a cutout ends at
        // 0. Returning the view's own handling keeps the default inset behaviour.
        AppEnvironment.getInstance().safeInsetTop = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View v = getWindow().getDecorView();
            DisplayCutout cutout = v.getRootWindowInsets().getDisplayCutout();
            if (cutout != null && cutout.getSafeInsetTop() > 0) {
                AppEnvironment.getInstance().safeInsetTop = cutout.getSafeInsetTop();
            }
        }
        return view.onApplyWindowInsets(insets);
    }

    /**
     * No-op listener for the speed-test alert; the button still dismisses the dialog.
     */
    private DialogInterface.OnClickListener emptyClickListener = (dialog, which) -> {};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppEnvironment.init and ProjectConfig.init below must run before any code that reads
        // their instances, including the init thread started near the end.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_v2);

        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Utils functions
        AppEnvironment.init(this);
        ProjectConfig.getInstance().init(this);

        // Registered before the init thread starts, so events from start-up reach this activity;
        // onPause and onResume unregister and register again.
        eventBus = EventBus.getDefault();
        eventBus.register(this);

        webView = new AppWebView(this);
        // Lets pages loaded from file URLs read other file URLs.
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        // -- debug ua --
        Log.w("WebViewActivity", "UA: " + webView.getSettings().getUserAgentString());

        // The WebView is created in code and added to the layout container, black behind it.
        webViewContainer = findViewById(R.id.webViewContainer);
        webViewContainer.setBackgroundColor(Color.BLACK);
        webViewContainer.addView(webView);

        ((TextView) findViewById(R.id.versionText)).setText("v" + AppEnvironment.getInstance().getVersionName());

        debugContainer = findViewById(R.id.debugContainer);
        anchorButton = findViewById(R.id.anchorBtn);
        anchorButton.setOnClickListener(this);

        countText = findViewById(R.id.txtCount);
        countText.setText("0");
        findViewById(R.id.closeBtn).setOnClickListener(this);
        findViewById(R.id.exportBtn).setOnClickListener(this);
        findViewById(R.id.suicideBtn).setOnClickListener(this);
        findViewById(R.id.restartBtn).setOnClickListener(this);
        findViewById(R.id.importBtn).setOnClickListener(this);
        findViewById(R.id.envBtn).setOnClickListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView = findViewById(R.id.recyclerView);
        logAdapter = new LogAdapter(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(logAdapter);
        logAdapter.setLimit(500);

        // setup update page
        updateContainer = findViewById(R.id.updateContainer);
        // The click, long-click and drag listeners make the update page consume those inputs so
        // they do not reach the game beneath it; the touch listener returns false, leaving touches
        // to the view's normal handling.
        updateContainer.setOnClickListener(v -> {});
        updateContainer.setOnLongClickListener(v -> true);
        updateContainer.setOnTouchListener((v, e) -> false);
        updateContainer.setOnDragListener((view, drag) -> true);
        updateContainer.setVisibility(View.GONE);

        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermission(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        }

        // Start-up runs on a plain thread that blocks in runInitialization until InitTask ends,
        // leaving the main thread free to handle the messages the task sends.
        new Thread(() -> {
            runInitialization();
        }).start();

        // The debug panel starts hidden, and the first MSG_ANIM_LOADING starts the 250 ms
        // animation loop.
        handler.sendEmptyMessage(MSG_DEBUG_OFF);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_ANIM_LOADING), 250);

        // Cutout insets are recorded on every insets pass of the root view.
        findViewById(R.id.content_root).setOnApplyWindowInsetsListener((View view, WindowInsets insets) -> applyCutoutInsets(view, insets));
    }

    @Override
    protected void onDestroy() {
        // Cancelling versionTimer stops further SyncTask runs but does not interrupt a pass
        // already blocked on a Future. The WebView is detached, blanked, stripped of history and
        // child views, then destroyed.
        super.onDestroy();
        eventBus.unregister(this);
        versionTimer.cancel();

        if (webView != null) {
            webViewContainer.removeView(webView);
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    public void onClick(View view) {
        // Debug panel buttons; each id maps to one action.
        switch (view.getId()) {
            case R.id.closeBtn: {
                logAdapter.clearLogs();
                break;
            }
            case R.id.envBtn: {
                // Toggles between PROD and STAGING, restyles the button, then reloads with a
                // cleared cache so the page starts over in the new environment.
                Environment env = AppEnvironment.getInstance().env;

                Button button = findViewById(R.id.envBtn);
                if (env == Environment.PROD) {
                    AppEnvironment.getInstance().env = Environment.STAGING;
                    button.setText("灰");
                    button.setBackgroundResource(R.drawable.shape_circle_button_default);
                    button.setTextColor(Color.rgb(255, 255, 255));
                } else {
                    AppEnvironment.getInstance().env = Environment.PROD;
                    button.setText("正");
                    button.setBackgroundResource(R.drawable.shape_circle_button_green);
                    button.setTextColor(Color.rgb(0, 0, 0));
                }

                // 切换环境后清除快取并重载
                handler.sendMessage(handler.obtainMessage(MSG_DELAY_RELOAD, 1, 0));
                break;
            }
            case R.id.exportBtn: {
                eventBus.post(new ReportEvent());
                break;
            }
            case R.id.suicideBtn: {
                handler.sendEmptyMessage(MSG_SUICIDE);
                break;
            }
            case R.id.restartBtn: {
                // Same cleanup as clearDataAndRestart, without a report and with 1 s before the
                // restart.
                FileUtils.deleteRecursive(AppEnvironment.getInstance().getAssetsDir(), true);
                FileUtils.deleteRecursive(AppEnvironment.getInstance().getDownloadDir(), true);
                FileUtils.deleteRecursive(AppEnvironment.getInstance().getHashDir(), true);
                FileUtils.deleteRecursive(AppEnvironment.getInstance().getTmpDir(), true);
                WebStorage.getInstance().deleteAllData();
                AppEnvironment.getInstance().setDeviceInfo("");
                AppEnvironment.getInstance().clearPrefix("GGWeb");
                // clear the page's localStorage
                handler.sendEmptyMessage(MSG_CLEAR_DATA_AND_RELOAD);
                handler.sendEmptyMessageDelayed(MSG_RESTART_APP, 1000);
                break;
            }
            case R.id.anchorBtn: {
                // Red means the list is anchored and new entries do not scroll it; releasing the
                // anchor scrolls to the end at once.
                anchorExpanded = !anchorExpanded;
                if (anchorExpanded) {
                    anchorButton.setBackground(getResources().getDrawable(R.drawable.shape_circle_button_red, getTheme()));
                } else {
                    anchorButton.setBackground(getResources().getDrawable(R.drawable.shape_circle_button_default, getTheme()));
                    this.runOnUiThread(this::scrollLogToEndOnAnchor);
                }
                break;
            }
            case R.id.importBtn: {
                // Request code 14 routes the picked zip to the import branch of onActivityResult.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/zip");
                startActivityForResult(intent, 14);
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri uri = null;
        // Request 13 answers the page's file chooser with the picked URI, or an empty array on
        // cancel or a missing result; clearing the field keeps a stale callback from being
        // answered again.
        if (requestCode == 13 && fileChooserCallback != null) {
            if (intent != null && resultCode == RESULT_OK) {
                uri = intent.getData();
            }
            fileChooserCallback.onReceiveValue(uri != null ? new Uri[]{uri} : new Uri[0]);
            fileChooserCallback = null;
        } else if (requestCode == 14 && intent != null && resultCode == RESULT_OK) {
            // Request 14 imports a local asset bundle: the zip is extracted into asset_ plus a
            // constant version under the assets folder, web storage and GGWeb values are wiped,
            // and that folder and version become current before a cache-clearing reload. Any
            // failure is only logged.
            uri = intent.getData();
            if (uri != null) {
                AppLogger.warn(TAG, "选择本地端的 AssetBundle 包, 开始进行解压缩");

                ContentResolver cr = getContentResolver();
                try (InputStream stream = cr.openInputStream(uri)) {
                    ZipInputStream zipStream = new ZipInputStream(stream);
                    String appVersion = "9999.9999.9999";
                    FileUtils.extractBundle(zipStream, "asset_" + appVersion);
                    File extractedDir = new File(AppEnvironment.getInstance().getAssetsDir(), "asset_" + appVersion);
                    // Extraction is confirmed by the folder's presence; if it is missing, the
                    // import stops before anything is wiped.
                    if (!extractedDir.exists() || !extractedDir.isDirectory()) {
                        throw new FileNotFoundException(extractedDir.getAbsolutePath());
                    }
                    AppLogger.error(TAG, "完成本地端 Asset Bundle 解壓縮, 开始进行置换");

                    WebStorage.getInstance().deleteAllData();
                    AppEnvironment.getInstance().setDeviceInfo("");
                    AppEnvironment.getInstance().clearPrefix("GGWeb");
                    // clear the page's localStorage
                    handler.sendEmptyMessage(MSG_CLEAR_DATA_AND_RELOAD);
                    AppEnvironment.getInstance().setAssetVersion(appVersion);
                    AppEnvironment.getInstance().setHostDir(extractedDir);
                    handler.sendMessage(handler.obtainMessage(MSG_DELAY_RELOAD, 1, 0));

                    AppLogger.error(TAG, "完成本地端 Asset Bundle 置换 & 加载");
                } catch (FileNotFoundException e) {
                    AppLogger.warn(TAG, "Import Failed, cause FileNotFoundException: " + e.getMessage());
                } catch (IOException e) {
                    AppLogger.warn(TAG, "Import Failed, cause IOException: " + e.getMessage());
                } catch (Exception e) {
                    AppLogger.warn(TAG, "Import Failed, ??: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes back in WebView history unless the current page is the home URL. At home or
        // with no back history, a first press shows a toast and a second within 4 s finishes:
        // presses at 0 s and 3 s exit, at 0 s and 5 s the second shows the toast again. With no
        // current item nothing happens, and back is consumed in every case.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            WebBackForwardList history = webView.copyBackForwardList();
            WebHistoryItem current = history.getCurrentItem();
            if (current != null) {
                String url = current.getUrl();
                String homeUrl = AppEnvironment.getInstance().getHomeUrl();
                AppLogger.warn(TAG, "檢測返回事件: " + url + " (" + history.getCurrentIndex() + "/" + history.getSize() + "), home is " + homeUrl);
                if (webView.canGoBack() && !homeUrl.equalsIgnoreCase(url)) {
                    lastBackPressTime = 0;
                    webView.goBack();
                } else if (System.currentTimeMillis() - lastBackPressTime > 4000) {
                    lastBackPressTime = System.currentTimeMillis();
                    exitToast = new WeakReference<>(Toast.makeText(this, getString(R.string.ready_exit), Toast.LENGTH_LONG));
                    exitToast.get().show();
                } else {
                    if (exitToast.get() != null) {
                        exitToast.get().cancel();
                    }
                    finish();
                }
            }
            return true;
        } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Volume keys go to MSG_KEY_DOWN but still reach super, so the volume changes as well.
            handler.sendMessage(handler.obtainMessage(MSG_KEY_DOWN, keyCode, 0));
        } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            handler.sendMessage(handler.obtainMessage(MSG_KEY_DOWN, keyCode, 0));
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // While paused, non-sticky events posted to the bus are not delivered here; sticky
        // DialogEvents arrive once onResume registers again.
        eventBus.unregister(this);
        webView.onPause();
        webView.pauseTimers();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // onCreate has already registered before the first onResume, and EventBus throws on a
        // second registration, hence the check.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        webView.onResume();
        webView.resumeTimers();
        super.onResume();
    }

    // ------------------------ event bus subscriptions ------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SplashEvent event) {
        syncSignal.setValue(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PageFinishedEvent event) {
        do {
            // Events from other WebViews are ignored. For app pages it injects appVersion,
            // GGVersion with app and asset versions and bundle info, and the bridge token that
            // handleNativeCall expects back as ___AUTHORITY___. Every finished load in this
            // WebView, app page or not, sets pageLoadedSignal for InitTask's wait.
            if (this.webView != event.webView) {
                break;
            }
            if (AppWebView.isAppPage(event.url)) {
                String script = "window['appVersion']=\"" + AppEnvironment.getInstance().getVersionName() + "\";";
                JSONObject ggv = new JSONObject();
                // A JSON failure leaves GGVersion with the fields set so far.
                try {
                    ggv.put("appVersion", AppEnvironment.getInstance().getVersionName());
                    ggv.put("assetVersion", AppEnvironment.getInstance().getAssetVersion());
                    ggv.put("assetBuildInfo", AppEnvironment.getInstance().readMyInfo());
                } catch (JSONException ignored) {}
                script += "window['GGVersion']=" + ggv.toString() + ";";
                script += "window['BridgeAuthority']=\"" + JavascriptBridge.getInstance().token + "\";";
                handler.sendMessage(handler.obtainMessage(MSG_SCRIPT, script));

                AppLogger.info(TAG, "页面载入完成, 注入初始化脚本");
            }

            pageLoadedSignal.setValue(true);
            break;
        } while (false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WebViewOpenEvent event) {
        // The target is stored in CallbackRegistry and only its key travels in the intent, as the
        // pool-key extra.
        String id = CallbackRegistry.getInstance().register(event.getTarget());
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("pool-key", id);
        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(ReportEvent event) {
        // Runs on a background thread. Up to 100 lines go in one report after the headline; more
        // are sent as the headline alone, then chunks of 100 each headed by the tracker id, so 250
        // lines give four reports: headline, 100, 100 and 50 lines.
        String[] logs = logAdapter.exportLogs(-1);
        String headline = "Package: " + getApplication().getPackageName()
                + "\nAppVersion: " + AppEnvironment.getInstance().getVersionName()
                + "\nAssetVersion(U): " + AppEnvironment.getInstance().getAssetVersion()
                + "\nAssetVersion(O): " + AppEnvironment.getInstance().getAppId()
                + "\nDeviceId: " + AppEnvironment.getInstance().getDeviceId()
                + "\nTracker: " + AppEnvironment.getInstance().getInstanceId();
        if (logs.length <= 100) {
            StringBuilder sb = new StringBuilder(headline).append("\n--------\n");
            for (String content : logs) {
                sb.append(content).append('\n');
            }
            Reporter.getInstance().report(sb.toString());
        } else {
            Reporter.getInstance().report(headline);
            String title = "Tracker: " + AppEnvironment.getInstance().getInstanceId() + "\n--------\n";
            // i only counts chunks while k walks the array across them; the inner k guard ends the
            // last chunk early.
            for (int i = 0, k = 0; i < logs.length; i += 100) {
                StringBuilder sb = new StringBuilder(title);
                for (int j = 0; j < 100 && k < logs.length; ++j, ++k) {
                    sb.append(logs[k]).append('\n');
                }
                Reporter.getInstance().report(sb.toString());
            }
        }
        if (AppEnvironment.getInstance().debugMode) {
            handler.sendMessage(handler.obtainMessage(MSG_TOAST, "回报 Log (" + logs.length + ")到服务器"));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ApkInstallEvent event) {
        // From N on, the installer gets a FileProvider content URI with a read grant, since file
        // URIs can no longer be shared between apps; earlier releases use the file URI with a
        // new-task flag.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, "com.emplre.hellogg.plf.fileProvider", new File(event.path));
            intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(new File(event.path));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FileChooserEvent event) {
        // Keeps the page's callback for request 13 and opens an image picker through a chooser.
        fileChooserCallback = event.callback;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.putExtra("return-data", true);
        i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(Intent.createChooser(i, getString(R.string.choose_picture)), 13);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ServiceEvent event) {
        event.register(DefaultApiClient.class);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(DialogEvent event) {
        // Removing the sticky event first keeps the same dialog from showing again on the next
        // registration; createDialog may return null, which shows nothing.
        eventBus.removeStickyEvent(event);
        AlertDialog dlg = event.createDialog(this);
        if (dlg != null) {
            dlg.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LogEvent event) {
        // Adds the entry and, unless anchored, scrolls to the end when the adapter reports a
        // change; the count always refreshes.
        if (logAdapter != null) {
            boolean modified = logAdapter.addEntry(event.tag, event.message);
            if (modified && !anchorExpanded) {
                this.runOnUiThread(this::scrollLogToEndOnSync);
            }
            countText.setText(String.valueOf(logAdapter.getCount()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DownloadProgressEvent event) {
        // Progress goes both to the message queue for drawing and to upgradeContext, whose state
        // nativeUpdate returns to the page.
        handler.sendMessage(handler.obtainMessage(MSG_UPDATE_PROGRESS, event));
        AppEnvironment.getInstance().upgradeContext.onProgress(event);
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(UpdateStateEvent event) {
        // POSTING runs on the poster's thread; it only queues a message, so events from any thread
        // are handled, and the state becomes MSG_SHOW_UPDATE's arg1.
        handler.sendMessage(handler.obtainMessage(MSG_SHOW_UPDATE, event.state, 0));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SyncEvent event) {
        // Forwards the flag SyncTask waits on; MSG_SYNC_UNIVERSE sets it.
        handler.sendMessage(handler.obtainMessage(MSG_SYNC_UNIVERSE, event.flag));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ExternalBrowserEvent event) {
        // Opens the URL in whichever app handles ACTION_VIEW for it.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(event.url));
        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScriptEvent event) {
        handler.sendMessage(handler.obtainMessage(MSG_SCRIPT, event.script));
    }

    // nativeCall(method, argJson, callbackId)
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NativeCallEvent event) {
            // Invalid argument JSON leaves res as an empty object. With a callback id, the result
            // JSON is Base64-encoded on one line and passed to window.nativeCallback, with the id
            // quoted by JSONObject.quote, so both stay valid JavaScript string literals; without
            // an id nothing is sent back.
            JSONObject res = new JSONObject();
            try {
                JSONObject argObject = new JSONObject(event.argsJson);
                res = handleNativeCall(event.method, argObject);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
            if (event.callbackId != null && !event.callbackId.isEmpty()) {
                String base64 = Base64.encodeToString((res == null ? new JSONObject() : res).toString().getBytes(), Base64.NO_WRAP);
                String script = "if(window && window.nativeCallback) window.nativeCallback("
                        + JSONObject.quote(event.callbackId) + ", '" + base64.trim() + "');";
                handler.sendMessage(handler.obtainMessage(MSG_SCRIPT, script));
            }
    }

    /**
     * Every call must carry ___AUTHORITY___ equal to the token injected after page load; otherwise
     * the reply holds only method and error Unauthorized. Cases that return build their own reply,
     * cases that break after setting an error keep it, and anything else ends as unknown method.
     * Storage calls read and write values under the GGWeb prefix.
     */
    private JSONObject handleNativeCall(String method, JSONObject arg) throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("method", method);
        do {
            if (arg.has("___AUTHORITY___") && JavascriptBridge.getInstance().token.equals(arg.getString("___AUTHORITY___"))) {
                break;
            }
            AppLogger.warn(TAG, "Warning: nativeCall require AUTHORITY");
            ret.put("error", "Unauthorized");
            return ret;
        } while (false);
        switch (method) {
            case "nativeStorageKeys": {
                String[] keys = AppEnvironment.getInstance().getKeysWithPrefix("GGWeb");
                ret.put("data", new JSONArray(keys));
                return ret;
            }
            case "nativeStorageReset": {
                AppEnvironment.getInstance().clearPrefix("GGWeb");
                return ret;
            }
            case "nativeStorageSet": {
                if (!arg.has("key") || !arg.has("value")) {
                    ret.put("error", "incorrect args");
                    break;
                }
                AppEnvironment.getInstance().putValue("GGWeb", arg.getString("key"), arg.getString("value"));
                return ret;
            }
            case "nativeStorageGet": {
                if (!arg.has("key")) {
                    ret.put("error", "incorrect args");
                    break;
                }
                String val = AppEnvironment.getInstance().getValue("GGWeb", arg.getString("key"), null);
                ret.put("data", val);
                return ret;
            }
            case "nativeStorageRemove": {
                if (!arg.has("key")) {
                    ret.put("error", "incorrect args");
                    break;
                }
                AppEnvironment.getInstance().removeValue("GGWeb", arg.getString("key"));
                return ret;
            }
            case "nativeExternalBrowser": {
                if (!arg.has("url")) {
                    ret.put("error", "incorrect args");
                    break;
                }
                AppLogger.info(TAG, "JS/Interface: nativeExternalBrowser");
                eventBus.post(new ExternalBrowserEvent(arg.getString("url")));
                return ret;
            }
            case "nativeUpdate": {
                // Records a candidate app or asset update only when both its version and URL are
                // non-empty, then returns the upgrade state for the given session, 0 when absent.
                int session = arg.has("session") ? arg.getInt("session") : 0;
                String assetVersion = arg.has("assetVer") ? arg.getString("assetVer") : "";
                String assetUrl = arg.has("assetUrl") ? arg.getString("assetUrl") : "";
                String appVersion = arg.has("appVer") ? arg.getString("appVer") : "";
                String appUrl = arg.has("appUrl") ? arg.getString("appUrl") : "";
                if (!assetVersion.isEmpty() && !assetUrl.isEmpty()) {
                    AppEnvironment.getInstance().upgradeContext.assetCandidateVersion = assetVersion;
                    AppEnvironment.getInstance().upgradeContext.assetCandidateDownload = assetUrl;
                }
                if (!appVersion.isEmpty() && !appUrl.isEmpty()) {
                    AppEnvironment.getInstance().upgradeContext.appCandidateVersion = appVersion;
                    AppEnvironment.getInstance().upgradeContext.appCandidateDownload = appUrl;
                }
                ret.put("data", AppEnvironment.getInstance().upgradeContext.getStateJson(session));
                return ret;
            }
            case "nativeClipboardRead": {
                // Returns the first clip item coerced to text, or an empty string when the
                // clipboard holds nothing.
                ClipboardManager manager = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData cdata = manager.getPrimaryClip();
                ClipData.Item item = null;

                JSONObject data = new JSONObject();
                data.put("text", "");
                if (cdata != null) {
                    item = cdata.getItemAt(0);
                    data.put("text", item.coerceToText(this).toString());
                }
                ret.put("data", data);
                return ret;
            }
            case "nativeClipboardWrite": {
                // A missing text leaves the clipboard unchanged and still replies without an
                // error.
                String buffer = arg.has("text") ? arg.getString("text") : null;
                if (buffer != null) {
                    ClipboardManager manager = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData cdata = ClipData.newPlainText("text", buffer);
                    manager.setPrimaryClip(cdata);
                }
                return ret;
            }
            case "nativeConnectionAbilityTest": {
                // A missing or malformed host, or a missing method, makes new URL or the string
                // switch throw, which is reported as incorrect args; every method value runs the
                // same ping.
                String host = arg.has("host") ? arg.getString("host") : null;
                String testMethod = arg.has("method") ? arg.getString("method") : null;
                URL url = null;
                try {
                    url = new URL(host);
                    AppLogger.error(TAG, "連線測試: " + url.toString());
                    JSONObject value = null;
                    switch (testMethod) {
                        case "PingPong":
                            break;
                    }
                    ConnectionTester tester = new ConnectionTester();
                    value = tester.ping(url.toString());
                    ret.put("data", value);
                    AppLogger.error(TAG, "測試完成, 返回:" + ret.toString(4));
                } catch (Exception e) {
                    ret.put("error", "incorrect args");
                }
                return ret;
            }
            case "hideSplash": {
                // Lets InitTask's splash loop close the splash once the minimum time has passed.
                splashControlled = true;
                return ret;
            }
            case "methods": {
                // Names every method this switch handles.
                String[] methods = new String[]{
                        "methods",
                        "nativeStorageSet",
                        "nativeStorageGet",
                        "nativeStorageRemove",
                        "nativeStorageReset",
                        "nativeStorageKeys",
                        "hideSplash",
                        "nativeExternalBrowser",
                        "nativeUpdate",
                        "nativeClipboardRead",
                        "nativeClipboardWrite",
                        "nativeConnectionAbilityTest"
                };
                ret.put("data", new JSONArray(methods));
                return ret;
            }
            default:
                break;
        }

        // Keeps an earlier argument error instead of overwriting it.
        if (!ret.has("error")) {
            ret.put("error", "unknown method");
        }
        return ret;
    }
    /**
     * 處理訊息資訊用 Handler
     */
    static class MessageHandler extends Handler {
        /**
         * Held weakly so queued or delayed messages do not keep the activity alive; messages that
         * arrive after it is collected are dropped.
         */
        private WeakReference<FullscreenActivity> activityReference;

        /**
         * 訊息處理元件初始化
         *
         * @param activity 來處理訊息的主要 Activity
         */
        MessageHandler(FullscreenActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FullscreenActivity activity = activityReference.get();
            if (activity != null) {
                activity.dispatchMessage(msg);
            }
        }
    }
}
