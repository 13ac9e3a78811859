package com.melvimex.ggwin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.AppEnvironment;
import app.core.AppLogger;
import app.event.LogEvent;
import app.ui.LogAdapter;

import com.emplre.hellogg.plf.R;
import com.melvimex.ggwin.net.CrashReportSenderFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.RecordedRequest;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.ReportSenderFactory;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {
    private AppHost host;
    private FullscreenActivity activity;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        activity = host.activity;
        assertTrue(host.until(host::splashHidden, 20000));
    }

    @After
    public void stop() throws Exception {
        host.close();
    }

    private static JSONObject next(GameServer server) throws Exception {
        RecordedRequest post = server.reports.poll(20, TimeUnit.SECONDS);
        assertNotNull("no report arrived", post);
        return new JSONObject(post.getBody().readUtf8());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(int... keys) {
        for (int key : keys) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private LogAdapter logs() {
        return (LogAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter();
    }

    /** A zip of the given name and content pairs, with no folder entries. */
    private static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void volumeKeyPatternTurnsOnDebugModeAndShowsThePanel() throws Exception {
        final int up = KeyEvent.KEYCODE_VOLUME_UP, down = KeyEvent.KEYCODE_VOLUME_DOWN;
        press(down, up, up, down);
        press(up, down, down);
        Thread.sleep(850);
        press(up);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        press(up, down, down, up);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("开启侦错模式", shadowOf(dialog).getMessage().toString());
        assertFalse(AppEnvironment.getInstance().debugMode);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(AppEnvironment.getInstance().debugMode);

        View panel = activity.findViewById(R.id.debugContainer);
        assertEquals(View.GONE, panel.getVisibility());
        press(up);
        assertEquals(View.VISIBLE, panel.getVisibility());
        press(down);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void logLinesReachTheListAndTheLimitDropsTheOldest() {
        AppLogger.info("T", "first line");
        EventBus.getDefault().post(new LogEvent("Tag", "second line"));
        LogAdapter list = logs();
        assertEquals(Arrays.asList("first line", "Tag: second line"), Arrays.asList(list.exportLogs(2)));
        assertEquals(String.valueOf(list.getItemCount()), ((TextView) activity.findViewById(R.id.txtCount)).getText().toString());

        LogAdapter small = new LogAdapter(activity);
        small.setLimit(3);
        for (String line : new String[]{"a", "b", "c", "d", "e"}) {
            small.addEntry(null, line);
        }
        assertEquals(3, small.getItemCount());
        assertEquals(Arrays.asList("c", "d", "e"), Arrays.asList(small.exportLogs(-1)));
        assertEquals(Arrays.asList("d", "e"), Arrays.asList(small.exportLogs(2)));
        assertEquals(Arrays.asList("c", "d", "e"), Arrays.asList(small.exportLogs(9)));
    }

    @Test
    public void exportButtonSendsTheLogsInChunksOfAHundred() throws Exception {
        GameServer server = new GameServer(new File("stubs/server/www"));
        server.start(443);
        try {
            ((Timer) AppHost.get(FullscreenActivity.class, activity, "versionTimer")).cancel(); // no sync lines in between
            AppLogger.info("T", "marker line");
            String headline = "Package: com.emplre.hellogg.plf\nAppVersion: 1.0.0\nAssetVersion(U): 1.0.0";
            String tracker = "Tracker: " + AppEnvironment.getInstance().getInstanceId();
            click(R.id.exportBtn);
            JSONObject post = next(server);
            assertEquals("ggwin", post.getString("projectName"));
            assertEquals("info", post.getString("level"));
            assertEquals("ggwin-app-android", post.getString("tag"));
            String msg = post.getString("msg");
            assertTrue(msg, msg.startsWith(headline));
            assertTrue(msg, msg.contains(tracker + "\n--------\n") && msg.endsWith("\nmarker line\n"));

            idle(); // the lines the export itself logged
            for (int i = logs().getItemCount(); i < 250; i++) {
                AppLogger.info("T", "line " + i);
            }
            String[] lines = logs().exportLogs(-1);
            click(R.id.exportBtn);
            msg = next(server).getString("msg");
            assertTrue(msg, msg.startsWith(headline) && msg.endsWith(tracker));
            for (int from = 0; from < 250; from += 100) {
                String chunk = String.join("\n", Arrays.copyOfRange(lines, from, Math.min(from + 100, 250))) + "\n";
                assertEquals(tracker + "\n--------\n" + chunk, next(server).getString("msg"));
            }
            assertNull(server.reports.poll(1, TimeUnit.SECONDS));
        } finally {
            server.stop();
        }
    }

    @Test
    public void envButtonSwitchesBetweenStagingAndProdAndReloads() {
        Button button = activity.findViewById(R.id.envBtn);
        click(R.id.envBtn);
        assertEquals("灰", button.getText().toString());
        assertEquals("staging", Uri.parse(shadowOf(host.webView).getLastLoadedUrl()).getQueryParameter("env"));
        click(R.id.envBtn);
        assertEquals("正", button.getText().toString());
        assertEquals("prod", Uri.parse(shadowOf(host.webView).getLastLoadedUrl()).getQueryParameter("env"));
    }

    @Test
    public void restartButtonClearsDataAndSchedulesTheRestart() throws Exception {
        AppEnvironment env = AppEnvironment.getInstance();
        env.putValue("GGWeb", "userInfo", "{}");
        env.setDeviceInfo("{\"userInfo\":{\"device_id\":\"d1\"}}");
        assertEquals("[asset_1.0.0]", Arrays.toString(env.getAssetsDir().list()));

        click(R.id.restartBtn);
        assertEquals(0, env.getKeysWithPrefix("GGWeb").length);
        assertEquals("", env.getDeviceInfo());
        assertEquals("localStorage.clear();", shadowOf(host.webView).getLastEvaluatedJavascript());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertNull(alarms.getNextScheduledAlarm());
        try {
            host.advance(1000);
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            assertEquals(AlarmManager.RTC, alarm.getType());
            long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();
            assertTrue(String.valueOf(delay), delay > 1000 && delay <= 1500);
            Intent restart = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(FullscreenActivity.class.getName(), restart.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
            assertTrue(shadowOf(alarm.operation).isImmutable());
        } finally {
            ((Handler) AppHost.get(FullscreenActivity.class, activity, "handler")).removeCallbacksAndMessages(null);
        }
        assertEquals("[]", Arrays.toString(env.getAssetsDir().list()));
    }

    @Test
    public void importButtonInstallsTheChosenBundle() throws Exception {
        click(R.id.importBtn);
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        assertEquals(14, open.requestCode);
        File assets = AppEnvironment.getInstance().getAssetsDir();

        Uri evil = Uri.parse("content://docs/evil.zip");
        shadowOf(activity.getContentResolver()).registerInputStream(evil, new ByteArrayInputStream(zip("../escaped.html", "x")));
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(evil));
        assertFalse(new File(assets, "escaped.html").exists());
        assertEquals("asset_1.0.0", AppEnvironment.getInstance().getHostDir().getName());

        Uri good = Uri.parse("content://docs/bundle.zip");
        shadowOf(activity.getContentResolver()).registerInputStream(good, new ByteArrayInputStream(zip("index.html", "<html>imported bundle</html>", "js/app.js", "var a;")));
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(good));
        File hostDir = AppEnvironment.getInstance().getHostDir();
        assertEquals(new File(assets, "asset_9999.9999.9999"), hostDir);
        assertEquals("9999.9999.9999", AppEnvironment.getInstance().getAssetVersion());
        host.pump();
        assertTrue(shadowOf(host.webView).getLastLoadedUrl().startsWith("https://app-buildin/?force=device"));
        assertEquals("<html>imported bundle</html>", AppHost.text(host.fetch("https://app-buildin/")));
        assertEquals("var a;", AppHost.text(host.fetch("https://app-buildin/js/app.js")));
    }

    @Test
    public void crashReportGoesToTheCrashServerWithoutPrivateFields() throws Exception {
        GameServer server = new GameServer(new File("stubs/server/www"));
        server.start(443);
        try {
            CrashReportData report = new CrashReportData();
            report.putString(ReportField.STACK_TRACE, "java.lang.ArithmeticException: / by zero");
            ReportField[] left = {ReportField.DUMPSYS_MEMINFO, ReportField.USER_EMAIL, ReportField.INSTALLATION_ID,
                    ReportField.INITIAL_CONFIGURATION, ReportField.SHARED_PREFERENCES, ReportField.FILE_PATH};
            for (ReportField field : left) {
                report.putString(field, "private");
            }
            ReportSenderFactory factory = new CrashReportSenderFactory();
            factory.create(activity, new ConfigurationBuilder(RuntimeEnvironment.getApplication())
                    .setFormUri("https://crash-log.example").build()).send(activity, report);
            JSONObject post = next(server);
            assertEquals("ggwin", post.getString("projectName"));
            assertEquals("error", post.getString("level"));
            assertEquals("ggwin-app-android-crash", post.getString("tag"));
            JSONObject msg = new JSONObject(post.getString("msg"));
            assertEquals("java.lang.ArithmeticException: / by zero", msg.getString("STACK_TRACE"));
            for (ReportField field : left) {
                assertFalse(field.name(), msg.has(field.name()));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void suicideButtonCrashesWhenItsMessageRuns() {
        activity.findViewById(R.id.suicideBtn).performClick();
        assertThrows(ArithmeticException.class, this::idle);
    }
}
