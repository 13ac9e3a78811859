/*
 * Holds process-wide app settings as a singleton that init(Context) creates once and getInstance()
 * returns, with getInstance() returning null until then. It fixes storage directories under the
 * app's files directory, the installed version name and a per-instance UUID, and keeps mutable
 * runtime flags plus the UpgradeContext that other classes update. Key/value data lives in the
 * private "userDefaults" preferences under keys formed as channel + "::" + identifier, and reads
 * and writes of those keys are serialized on one lock. The host index.html in hostDir is parsed
 * for an inline myInfo object and a base href, and URLs are built from the project config's entry
 * scheme and host.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppEnvironment {
    private static AppEnvironment instance;

    /**
     * Directory of the host page, null until setHostDir is called; both readMyInfo and
     * buildStartUrl look for index.html inside it.
     */
    private File hostDir;
    private String appVersionName = "0";

    private File downloadDir;
    private File assetsDir;
    private File hashDir;
    private File tmpDir;

    private String assetVersion = "0";
    private String appId = "0";

    /**
     * Generated once per singleton, so each new process gets a new value.
     */
    private final String instanceId;
    private SharedPreferences preferences;
    private final Object lock = new Object();

    public int failureCount = 0;
    public boolean splashControl = false;
    public boolean cutoutSupported = false;
    public boolean debugMode;
    public Set<String> declinedAppVersions = new HashSet<>();
    public Set<String> declinedAssetVersions = new HashSet<>();
    public Environment env = Environment.PROD;

    public int safeInsetTop;

    public UpgradeContext upgradeContext = new UpgradeContext();

    /**
     * Only builds File paths and creates none of the directories here; appVersionName keeps its
     * "0" default when the package lookup fails.
     */
    private AppEnvironment(Context context) {
        preferences = context.getSharedPreferences("userDefaults", Context.MODE_PRIVATE);

        downloadDir = new File(context.getFilesDir(), "download");
        assetsDir = new File(context.getFilesDir(), "assets");
        hashDir = new File(context.getFilesDir(), "hashfiles");
        tmpDir = new File(context.getFilesDir(), "tmp");
        instanceId = StringUtils.randomUuid();

        PackageManager packageManager = context.getPackageManager();
        try {
            appVersionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        this.debugMode = false;
    }

    public static AppEnvironment getInstance() {
        return instance;
    }

    /**
     * Synchronized so concurrent first calls create a single instance; any later call is ignored,
     * whatever context it passes.
     */
    public static synchronized void init(Context context) {
        if (instance != null) return;
        instance = new AppEnvironment(context);
    }

    public void setAppId(String labelId) {
        this.appId = labelId;
    }

    /**
     * Stores under the composite key, e.g. key "a" and identifier "b" give "a::b"; apply() updates
     * the in-memory preferences at once and writes to disk asynchronously.
     */
    public void putValue(String key, String identifier, String value) {
        String fkey = key + "::" + identifier;
        synchronized (lock) { preferences.edit().putString(fkey, value).apply(); }
    }

    public void removeValue(String key, String identifier) {
        String fkey = key + "::" + identifier;
        synchronized (lock) { preferences.edit().remove(fkey).apply(); }
    }

    /**
     * Returns the inline myInfo script text from the host index.html, starting at its first brace.
     * It returns the string "undefined" when the file, the tag, the closing tag or the brace is
     * missing, or on any exception. Trace: a script body of window.myInfo = {"a":1}; yields
     * {"a":1}; because trim removes only surrounding whitespace.
     */
    public String readMyInfo() {
        try {
            File htmlDir = AppEnvironment.getInstance().getHostDir();
            File htmlFile = new File(htmlDir, "index.html");

            try (FileInputStream inputStream = new FileInputStream(htmlFile)) {
                String template = FileUtils.readStream(inputStream);
                String tag = "<script>window.myInfo";
                int start = template.indexOf(tag);
                if (start < 0) return "undefined";
                // Skips the eight characters of "<script>", so the cut below begins at
                // "window.myInfo".
                start += 8; // <script>
                int end = template.indexOf("</script>", start);
                if (end <= 0) return "undefined";
                String content = template.substring(start, end);
                int offset = content.indexOf("{");
                if (offset <= 0) return "undefined";
                String object = content.substring(offset);
                return object.trim();
            }
        } catch (Exception ignore) {
        }
        return "undefined";
    }

    public String getHomeUrl() {
        ProjectConfig config = ProjectConfig.getInstance();
        String scheme = config.getString("value/entry/scheme", "https");
        String host = config.getString("value/entry/host", "app-buildin");

        Uri.Builder builder = new Uri.Builder().scheme(scheme).authority(host).path("home");
        return builder.build().toString();
    }

    public String getBaseUrl() {
        ProjectConfig config = ProjectConfig.getInstance();
        String scheme = config.getString("value/entry/scheme", "https");
        String host = config.getString("value/entry/host", "app-buildin");

        Uri.Builder builder = new Uri.Builder().scheme(scheme).authority(host);
        return builder.build().toString();
    }

    /**
     * Uses the base href from index.html as the path, or "/" when the file can't be read or has no
     * match, and adds force=device and env=<env label> query parameters. With withUserInfo, every
     * key of the stored userInfo JSON object becomes a further query parameter. If that entry is
     * absent or is not valid JSON, the userInfo object inside the device info is used instead.
     */
    public String buildStartUrl(boolean withUserInfo) {
        File htmlDir = AppEnvironment.getInstance().getHostDir();
        File htmlFile = new File(htmlDir, "index.html");

        String template = "/";

        try (FileInputStream inputStream = new FileInputStream(htmlFile)) {
            String content = FileUtils.readStream(inputStream);
            // DOTALL lets .* cross line breaks, so the base tag may sit on any line between <head>
            // and </head>; group 1 is the href value.
            Pattern pattern = Pattern.compile("<head>.*<base\\s+href=\"([^\"]*)\">.*</head>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            Matcher matcher = pattern.matcher(content);

            if (matcher.find()) {
                template = matcher.group(1);
            }
        } catch (IOException ignore) {
        }

        ProjectConfig config = ProjectConfig.getInstance();
        String scheme = config.getString("value/entry/scheme", "https");
        String host = config.getString("value/entry/host", "app-buildin");

        Uri.Builder builder = new Uri.Builder()
                .scheme(scheme)
                .authority(host)
                .path(template)
                .appendQueryParameter("force", "device")
                .appendQueryParameter("env", env.getLabel());

        if (withUserInfo) {
            String content = AppEnvironment.getInstance().getValue("GGWeb", "userInfo", null);
            if (content != null) {
                try {
                    JSONObject object = new JSONObject(content);
                    for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                        String key = it.next();
                        try {
                            String value = object.getString(key);
                            builder.appendQueryParameter(key, value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Returns as soon as the stored object parses, so device info is not consulted
                    // even when that object has no keys.
                    return builder.build().toString();
                } catch (JSONException ignore) {
                }
            }

            try {
                String userInfo = getDeviceInfo();
                // Empty device info would make the JSONObject constructor throw, so the URL is
                // returned here without user parameters.
                if (userInfo == null || userInfo.isEmpty()) return builder.build().toString();
                JSONObject object = new JSONObject(userInfo).getJSONObject("userInfo");
                for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                    String key = it.next();
                    try {
                        String value = object.getString(key);
                        builder.appendQueryParameter(key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException ignore) {
            }
        }

        return builder.build().toString();
    }

    public String getUserAgent() {
        return "GGININDER/" + getVersionName();
    }

    public String getVersionName() {
        return appVersionName;
    }

    public File getHostDir() {
        return hostDir;
    }

    public String getAssetVersion() {
        return assetVersion;
    }

    public File getAssetsDir() {
        return assetsDir;
    }

    /**
     * Reads userInfo.device_id from the device info JSON; empty or malformed device info, or a
     * missing key, is logged and yields an empty string.
     */
    public String getDeviceId() {
        String id = "";
        try {
            JSONObject userInfo = new JSONObject(getDeviceInfo()).getJSONObject("userInfo");
            id = userInfo.getString("device_id");
            return id != null ? id : "";
        } catch (JSONException e) {
            AppLogger.error("UserInfo", e.getMessage());
            return "";
        }
    }

    /**
     * Whole device info JSON string, "" when never set; getDomains reads its domains array, while
     * getDeviceId and buildStartUrl read its userInfo object.
     */
    public String getDeviceInfo() {
        return preferences.getString("EMPIRE_GGWIN_DEVICE_INFO", "");
    }

    /**
     * Collects domains from the stored domains JSON array, with one trailing slash removed and
     * duplicates dropped. Only when that source yields none does it fall back to the domains array
     * in device info. Unparsable lists or elements are skipped, and the result is empty when
     * neither source gives anything.
     */
    public ArrayList<String> getDomains() {
        ArrayList<String> array = new ArrayList<>();

        String content = AppEnvironment.getInstance().getValue("GGWeb", "domains", null);
        if (content != null) {
            try {
                JSONArray ja = new JSONArray(content);
                for (int i = 0; i < ja.length(); i++) {
                    String domain;
                    try {
                        domain = ja.get(i).toString();
                    } catch (JSONException ignore) {
                        continue;
                    }
                    // Plain-http domains are kept only in debug mode; the fallback list
                    // below always requires https.
                    if (!domain.startsWith("https") && !getInstance().debugMode) continue;
                    // Removes only one final "/", so a value ending in "//" keeps a single slash.
                    if (domain.endsWith("/"))
                        domain = domain.substring(0, domain.length() - 1);
                    if (!array.contains(domain)) array.add(domain);
                }
            } catch (JSONException ignore) {
            }
        }

        if (array.size() > 0)
            return array;

        String userInfo = getDeviceInfo();
        if (userInfo == null || userInfo.equals(""))
            return array;

        JSONObject object;
        try {
            object = new JSONObject(userInfo);
        } catch (JSONException e) {
            e.printStackTrace();
            return array;
        }

        JSONArray ja;
        try {
            ja = object.getJSONArray("domains");
        } catch (JSONException e) {
            return array;
        }

        if (ja == null || ja.length() == 0)
            return array;

        for (int i = 0; i < ja.length(); i++) {
            String domain;
            try {
                domain = ja.get(i).toString();
            } catch (JSONException ignore) {
                continue;
            }
            // This source accepts only entries starting with "https", whatever debugMode is.
            if (domain.startsWith("https")) {
                if (domain.endsWith("/"))
                    domain = domain.substring(0, domain.length() - 1);
                if (!array.contains(domain)) array.add(domain);
            }
        }

        return array;
    }

    public File getDownloadDir() {
        return downloadDir;
    }

    public File getHashDir() {
        return hashDir;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getValue(String channel, String identifier, String defaultValue) {
        String fkey = channel + "::" + identifier;
        synchronized (lock) {
            return preferences.getString(fkey, defaultValue);
        }
    }

    /**
     * Returns the identifiers under a channel with the "channel::" prefix removed, e.g. keys
     * "a::x" and "a::y" give x and y for channel "a"; order follows the map's key set.
     */
    public String[] getKeysWithPrefix(String channel) {
        ArrayList<String> array = new ArrayList<>();
        String prefix = channel + "::";

        synchronized (lock) {
            Map<String, ?> map = preferences.getAll();
            for (String key : map.keySet()) {
                if (!key.startsWith(prefix)) continue;
                array.add(key.substring(prefix.length()));
            }
        }

        return array.toArray(new String[0]);
    }

    /**
     * Creates the tmp directory on demand and returns it if it was created or already is a
     * directory. Otherwise, e.g. when a plain file has that name, it returns null, so callers must
     * check for null.
     */
    public File getTmpDir() {
        if (tmpDir.mkdir())
            return tmpDir;

        if (tmpDir.exists() && tmpDir.isDirectory())
            return tmpDir;

        return null;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Gathers matching keys first, then removes them through one editor with a single apply;
     * returns early when no key matches.
     */
    public void clearPrefix(String channel) {
        ArrayList<String> array = new ArrayList<>();
        String prefix = channel + "::";

        synchronized (lock) {
            Map<String, ?> map = preferences.getAll();
            for (String key : map.keySet()) {
                if (!key.startsWith(prefix)) continue;
                array.add(key);
            }

            if (array.isEmpty()) return;

            SharedPreferences.Editor editor = preferences.edit();
            for (String key : array) {
                editor.remove(key);
            }
            editor.apply();
        }
    }

    public void setHostDir(File dir) {
        hostDir = dir;
    }

    public void setAssetVersion(String version) {
        assetVersion = version;
    }

    public void setDeviceInfo(String userInfo) {
        preferences.edit().putString("EMPIRE_GGWIN_DEVICE_INFO", userInfo).apply();
    }
}
