/*
 * An ACRA sender factory that reads a project name and tag suffix from ProjectConfig and builds an
 * HTTP sender. The sender deletes several fields from ACRA's JSON report and wraps the rest, as a
 * string, in an envelope with project name, level and tag. It then POSTs the envelope to the form
 * URI configured in MainApplication. Any failure is rethrown as ReportSenderException so ACRA sees
 * the send as failed.
 */
package com.melvimex.ggwin.net;

import android.content.Context;
import android.util.Log;

import app.core.ProjectConfig;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.sender.ReportSenderFactory;
import org.json.JSONObject;

/**
 * Crash 协助上报器工厂
 */
public class CrashReportSenderFactory implements ReportSenderFactory {
    @Override
    public HttpReportSender create(Context context,
                                   ACRAConfiguration config) {
        // init(context) must run before the reads; absent keys fall back to "unknown" and
        // "app-android".
        ProjectConfig.getInstance().init(context);
        String projectName = ProjectConfig.getInstance().getString("value/report/proj", "unknown");
        String tagSuffix = ProjectConfig.getInstance().getString("value/report/tag", "app-android");
        return new HttpReportSender(config, projectName, tagSuffix);
    }

    /**
     * An inner, non-static class; it uses only its own fields, which are fixed at construction.
     */
    class HttpReportSender implements ReportSender {
        final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
        final String projectName;
        final String formUri;
        final String tag;
        /**
         * Every report is sent at "error"; nothing here changes it.
         */
        String level = "error";

        HttpReportSender(ACRAConfiguration config, String projectName, String tagSuffix) {
            this.formUri = config.formUri();
            this.projectName = projectName;
            // Example: project "demo" with suffix "app-android" gives "demo-app-android-crash";
            // with both defaults it gives "unknown-app-android-crash".
            this.tag = projectName + "-" + tagSuffix + "-crash";
        }

        /**
         * Blocks until the response arrives and returns the body text. Network failures throw
         * IOException, but HTTP error statuses do not; their body is returned like any other.
         */
        String post(String url, String json) throws IOException {
            final OkHttpClient client = new OkHttpClient();
            final RequestBody body = RequestBody.create(
                    JSON_MEDIA_TYPE,
                    json
            );
            final Request.Builder builder = new Request.Builder()
                    .url(url)
                    .post(body);
            final Request request = builder.build();
            final Response response = client.newCall(request).execute();
            return response.body().string();
        }

        @Override
        public void send(Context context, CrashReportData report) throws ReportSenderException {
            try {
                final JSONObject rawReport = report.toJSON();
                // Removing a key the report lacks is a no-op, so these work whether or not ACRA
                // collected the field.
                String[] bypassKeys = {
                        ReportField.DUMPSYS_MEMINFO.name(),
                        ReportField.USER_EMAIL.name(),
                        ReportField.INSTALLATION_ID.name(),
                        ReportField.INITIAL_CONFIGURATION.name(),
                        ReportField.SHARED_PREFERENCES.name(),
                        ReportField.FILE_PATH.name()
                };
                for (String key : bypassKeys) {
                    rawReport.remove(key);
                }
                // "msg" carries the remaining report as escaped JSON text rather than a nested
                // object; a JSONException from put is caught below.
                JSONObject json = new JSONObject() {{
                    put("projectName", projectName);
                    put("level", level);
                    put("tag", tag);
                    put("msg", rawReport.toString());
                }};
                final String response = this.post(formUri, json.toString());
                Log.e("ReportSender", "resp:" + response);
            } catch (Exception e) {
                // JSON, IO and any other errors all leave as the same ReportSenderException, with
                // the cause attached.
                throw new ReportSenderException("Crash report not sent", e);
            }
        }
    }
}
