/*
 * Asks the server's GraphQL endpoint for the Android version settings and turns them into a
 * VersionInfo. The query always asks for the newest and required app and asset fields, plus the
 * candidate fields in debug mode. Candidate values held in AppEnvironment's upgradeContext then
 * overwrite the server's, and any HTTP or parsing failure yields VersionInfo.failed().
 */
package com.melvimex.ggwin.net.request;

import app.core.AppEnvironment;
import app.core.AppLogger;

import com.melvimex.ggwin.net.model.VersionInfo;

import okhttp3.ResponseBody;

import retrofit2.Response;

import org.json.JSONObject;

public class VersionChecker extends BaseApiClient {
    /* Public methods */

    public VersionChecker(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public VersionInfo fetchVersionInfo() {
        // When debugMode is off, the added part is empty and the field list ends after
        // asset_enabled.
        String query = "{Config{app_setting{android_v2{ app_newest_version app_require_version app_newest_download asset_newest_version asset_require_version asset_newest_download asset_newest_hashtable asset_enabled " + (AppEnvironment.getInstance().debugMode ? "app_candidate_version app_candidate_download  asset_candidate_version asset_candidate_download asset_candidate_hashtable" : "") + " }}}}";
        Response<ResponseBody> response = this.queryGraphQl(this.baseUrl, query, null);
        if (response != null && response.isSuccessful()) {
            try {
                String body = null;

                if (response.body() != null) {
                    body = response.body().string();
                }

                JSONObject obj = new JSONObject(body);
                // Each getJSONObject throws if a level is missing or is not an object, so a reply
                // without data ends in the catch and gives failed().
                JSONObject data = obj.getJSONObject("data");
                JSONObject config = data.getJSONObject("Config");
                JSONObject appSetting = config.getJSONObject("app_setting");
                JSONObject android = appSetting.getJSONObject("android_v2");

                // 補充灰度更新的版本 & 安裝包資訊
                if (!AppEnvironment.getInstance().upgradeContext.assetCandidateVersion.isEmpty() && !AppEnvironment.getInstance().upgradeContext.assetCandidateDownload.isEmpty()) {
                    android.put("asset_candidate_version", AppEnvironment.getInstance().upgradeContext.assetCandidateVersion);
                    android.put("asset_candidate_download", AppEnvironment.getInstance().upgradeContext.assetCandidateDownload);
                }

                if (!AppEnvironment.getInstance().upgradeContext.appCandidateVersion.isEmpty() && !AppEnvironment.getInstance().upgradeContext.appCandidateDownload.isEmpty()) {
                    android.put("app_candidate_version", AppEnvironment.getInstance().upgradeContext.appCandidateVersion);
                    android.put("app_candidate_download", AppEnvironment.getInstance().upgradeContext.appCandidateDownload);
                }

                // fromJson reads the merged object, so local candidate values win over the
                // server's.
                return VersionInfo.fromJson(android);
            } catch (Exception e) {
                // Log Format Error!
                AppLogger.error("VersionCheck", "Format Error.");
            }
        }

        return VersionInfo.failed();
    }

    /* Members */

    private final String baseUrl;
}
