/*
 * Mutable record of the current upgrade: session number, status, host, version environment,
 * download progress and a count of ready and required files. toJson serializes all of it into one
 * JSON string. DownloadProgress copies a DownloadProgressEvent and turns elapsed milliseconds into
 * seconds, e.g. 1500 becomes 1.5. toJson reads debugMode from the AppEnvironment singleton, so
 * init must have run before it is called.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

import app.event.DownloadProgressEvent;
import com.melvimex.ggwin.net.model.VersionInfo;

public class UpgradeState {
    public int session = 0;
    public String host = "";
    public UpgradeStatus status = UpgradeStatus.NONE;
    VersionInfo environment = VersionInfo.current();
    DownloadProgress progress;

    /**
     * Files needed versus files finished; UpgradeContext resets ready whenever it sets requires
     * and increments it for each downloaded file.
     */
    int requires = 1;
    int ready = 0;
    public class DownloadProgress {
        public double duration = 0.0;
        public long bytesWritten = 0;
        public long totalBytesWritten = 0;
        public long totalBytesExpected = 0;

        public void update(DownloadProgressEvent progress) {
            duration = progress.elapsedMillis / 1000.0;
            bytesWritten = progress.bytesWritten;
            totalBytesWritten = progress.totalBytesWritten;
            totalBytesExpected = progress.totalBytesExpectedToWrite;
        }

        public void reset() {
            duration = 0.0;
            bytesWritten = 0;
            totalBytesWritten = 0;
            totalBytesExpected = 0;
        }

        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("duration", duration)
                        .put("bytesWritten", bytesWritten)
                        .put("totalBytesWritten", totalBytesWritten)
                        .put("totalBytesExpectedToWrite", totalBytesExpected);
            } catch (JSONException ignore) {
            }
            return obj;
        }
    }

    public UpgradeState() {
        progress = new DownloadProgress();
    }
    public String toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("session", session)
                    .put("state", status.getValue())
                    .put("host", host)
                    .put("progress", progress.toJson())
                    .put("version", environment.getVersion(AppEnvironment.getInstance().debugMode))
                    .put("requires", requires)
                    .put("ready", ready);
        } catch (JSONException ignore) {
        }
        return obj.toString();
    }
}
