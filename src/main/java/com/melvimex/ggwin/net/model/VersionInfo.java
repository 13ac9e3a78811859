/*
 * Holds the app and bundle versions and downloads that the version check returns. fromJson fills
 * every field from a server object, and failed() gives an instance with ok false. check() and
 * current() build instances whose newest versions are given ones, describing the installed state.
 * getVersion turns the versions into the JSON that the update state reports.
 */
package com.melvimex.ggwin.net.model;

import app.core.AppEnvironment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App and bundle versions the servers offer (newest, required minimum, candidate "rc"), with
 * their downloads; absent fields are "".
 */
public class VersionInfo {
    /**
     * False only for failed() and plain construction; every other factory sets it true.
     */
    public boolean ok;

    public String appVersion = "";
    public String appMinVersion = "";
    public String appUrl = "";
    public String appRcVersion = "";
    public String appRcUrl = "";

    public String assetVersion = "";
    public String assetMinVersion = "";
    public String assetUrl = "";
    public String assetManifestPath = "";
    public String assetRcVersion = "";
    public String assetRcUrl = "";
    public String assetRcManifestPath = "";

    /**
     * optString gives "" for a missing key, the same as the field defaults.
     */
    public static VersionInfo fromJson(JSONObject android) {
        VersionInfo info = new VersionInfo();
        info.ok = true;
        info.appVersion = android.optString("app_newest_version");
        info.appMinVersion = android.optString("app_require_version");
        info.appUrl = android.optString("app_newest_download");
        info.appRcVersion = android.optString("app_candidate_version");
        info.appRcUrl = android.optString("app_candidate_download");
        info.assetVersion = android.optString("asset_newest_version");
        info.assetMinVersion = android.optString("asset_require_version");
        info.assetUrl = android.optString("asset_newest_download");
        info.assetManifestPath = android.optString("asset_newest_hashtable");
        info.assetRcVersion = android.optString("asset_candidate_version");
        info.assetRcUrl = android.optString("asset_candidate_download");
        info.assetRcManifestPath = android.optString("asset_candidate_hashtable");
        return info;
    }

    /**
     * A plain instance with ok false and every string "", the result used when no answer arrived.
     */
    public static VersionInfo failed() {
        return new VersionInfo();
    }

    /**
     * The given installed versions as the newest ones, so nothing is to be downloaded.
     */
    public static VersionInfo check(String appVersion, String assetVersion) {
        // Only the app and asset versions are set; minimums, urls and candidates stay "".
        VersionInfo info = new VersionInfo();
        info.ok = true;
        info.appVersion = appVersion;
        info.assetVersion = assetVersion;
        return info;
    }

    /**
     * The installed versions; "" while AppEnvironment is still being built.
     */
    public static VersionInfo current() {
        AppEnvironment env = AppEnvironment.getInstance();
        // Before AppEnvironment exists, this yields ok true with both versions "".
        return env == null ? check("", "") : check(env.getVersionName(), env.getAssetVersion());
    }

    /**
     * The versions as the update state reports them; the candidates only in debug mode.
     */
    public JSONObject getVersion(boolean debugMode) {
        JSONObject obj = new JSONObject();
        // A JSONException is ignored, so on failure the object holds the keys put so far.
        try {
            obj.put("appVersion", appVersion)
                    .put("appMinVersion", appMinVersion)
                    .put("assetVersion", assetVersion)
                    .put("assetMinVersion", assetMinVersion);
            // Candidate versions appear only in debug mode; urls and manifest paths are never
            // included.
            if (debugMode) {
                obj.put("appRcVersion", appRcVersion).put("assetRcVersion", assetRcVersion);
            }
        } catch (JSONException ignore) {
        }
        return obj;
    }

    @Override
    public String toString() {
        // Unlike getVersion, lists every field, download urls and manifest paths included.
        return "VersionInfo(ok=" + ok
                + ", app=" + appVersion + " min " + appMinVersion + " " + appUrl
                + ", appRc=" + appRcVersion + " " + appRcUrl
                + ", asset=" + assetVersion + " min " + assetMinVersion + " " + assetUrl + " " + assetManifestPath
                + ", assetRc=" + assetRcVersion + " " + assetRcUrl + " " + assetRcManifestPath + ")";
    }
}
