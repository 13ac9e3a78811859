/*
 * Tracks one upgrade session at a time in an UpgradeState and keeps JSON snapshots of finished
 * sessions keyed by session number, so a poller can still read a result after the state has moved
 * on. A session number is the current time in whole seconds, set by markPending, or by startUpdate
 * when nothing is pending. finishUpdate and markFailed store the final JSON and reset the state to
 * NONE. getStateJson answers for the live session, a stored snapshot or an expired marker, and a
 * query with no session starts a pending one.
 */
package app.core;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.event.DownloadProgressEvent;
import com.melvimex.ggwin.net.model.VersionInfo;

public class UpgradeContext {
    public String assetCandidateVersion = "";
    public String assetCandidateDownload = "";
    public String appCandidateVersion = "";
    public String appCandidateDownload = "";
    public boolean waiting = false;

    /**
     * Session number to final state JSON; trimSnapshots keeps at most five and drops the smallest,
     * and so oldest, key first.
     */
    HashMap<Integer, String> snapshots = new HashMap<>();
    public UpgradeState state = new UpgradeState();

    @SuppressLint("UseSparseArrays")
    public UpgradeContext() {
    }

    private void trimSnapshots(int count) {
        while (snapshots.size() > count) {
            Integer first = 0;
            Iterator<Integer> iterator = snapshots.keySet().iterator();
            while (iterator.hasNext()) {
                Integer key = iterator.next();
                if (first == 0 || first > key) {
                    first = key;
                }
            }
            snapshots.remove(first);
        }
    }

    private void saveSnapshot() {
        // Does nothing without an active session, so a second finish or failure for the same run
        // cannot overwrite the stored snapshot.
        if (state.session > 0) {
            snapshots.put(state.session, state.toJson());
            state.session = 0;
            state.status = UpgradeStatus.NONE;
            waiting = false;
        }
    }

    private int currentSession() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public void startUpdate() {
        AppLogger.debug("UpgradeContext", "更新開始");
        trimSnapshots(5);
        // A pending session keeps its number here, so a client that got that number from
        // getStateJson follows the same session through checking and downloading.
        if (state.status == UpgradeStatus.NONE) {
            state.session = currentSession();
        }
        state.status = UpgradeStatus.CHECKING;
        state.host = null;
        state.environment = VersionInfo.current();
        state.progress.reset();
    }

    public void finishUpdate() {
        AppLogger.debug("UpgradeContext", "更新完成");
        state.status = UpgradeStatus.SYNCED;
        saveSnapshot();
    }

    public void markAbDownloading() {
        state.status = UpgradeStatus.AB_DOWNLOADING;
    }

    public void markApDownloading() {
        state.status = UpgradeStatus.AP_DOWNLOADING;
    }

    public void onProgress(DownloadProgressEvent progress) {
        if (state.status == UpgradeStatus.AP_DOWNLOADING || state.status == UpgradeStatus.AB_DOWNLOADING) {
            state.progress.update(progress);
        }
    }

    public void markFailed() {
        AppLogger.debug("UpgradeContext", "更新失敗");
        state.status = UpgradeStatus.FAILED;
        saveSnapshot();
    }

    public void setHost(String host) {
        state.host = host;
    }

    public void markInstalling() {
        state.status = UpgradeStatus.INSTALLING;
    }

    public void markPending() {
        if (state.status == UpgradeStatus.NONE) {
            AppLogger.debug("UpgradeContext", "更新等待中");
            state.status = UpgradeStatus.PENDING;
            state.session = currentSession();
            waiting = true;
        }
    }

    public void setEnvironment(VersionInfo environment) {
        state.environment = environment;
    }

    public void setDownloadRequirement(int count) {
        state.requires = count;
        state.ready = 0;
        AppLogger.debug("UpgradeContext", "## download require: " + count);
    }

    public void onFileDownloaded() {
        state.ready++;
        // Zeroes the running byte count so that progress for the next file starts from zero.
        state.progress.totalBytesWritten = 0;
        AppLogger.debug("UpgradeContext", "## Files progress: " + state.ready + "/" + state.requires);
    }

    /**
     * A positive session gets the live state, its snapshot or an expired marker. Otherwise an idle
     * context first looks for a snapshot saved in this same second and, failing that, starts a new
     * pending session whose number is returned.
     */
    public String getStateJson(int session) {
        try {
            if (session > 0) {
                if (session == state.session) {
                    return state.toJson();
                } else if (snapshots.containsKey(session)) {
                    AppLogger.debug("????", "恩, 撈救資料就好了");
                    return snapshots.get(session);
                } else {
                    return new JSONObject()
                            .put("state", UpgradeStatus.EXPIRED.getValue())
                            .put("session", session)
                            .toString();
                }
            } else if (state.status == UpgradeStatus.NONE) {
                int ts = currentSession();
                if (snapshots.containsKey(ts)) {
                    AppLogger.debug("????", "恩, 撈救資料就好了");
                    return snapshots.get(ts);
                } else {
                    markPending();
                }
            }
            // 其餘 state 回應現在的就好
            if (state.status == UpgradeStatus.PENDING) {
                return new JSONObject()
                        .put("state", state.status.getValue())
                        .put("session", state.session)
                        .toString();
            } else {
                return state.toJson();
            }
        } catch (JSONException e) {
            // Only the JSONObject building above can throw, and then an empty JSON object is
            // returned.
            return "{}";
        }
    }
}
