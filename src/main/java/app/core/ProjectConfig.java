/*
 * Singleton read-only view of the config.json asset. init loads and parses it once, and
 * resolvePath walks slash-separated keys through nested objects to a non-object leaf, caching the
 * leaves it finds. getBoolean and getString wrap resolvePath and return the default when it
 * throws, finds nothing or meets another type, so callers before init get defaults.
 */
package app.core;

import android.content.Context;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectConfig {

    private static final ProjectConfig instance = new ProjectConfig();

    private Context context;
    private JSONObject config;
    private final HashMap<String, Object> cache = new HashMap<>();

    public static ProjectConfig getInstance() {
        return instance;
    }

    private String readText(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            String read;
            while ((read = br.readLine()) != null) {
                sb.append(read).append('\n');
            }
        }
        return sb.toString();
    }

    // Walks a "/"-separated path through the config; caches leaf values by path
    public synchronized Pair<String, Object> resolvePath(String path) throws Exception {
        // A context with a null config means config.json failed to load or parse; both cases
        // throw.
        if (context == null) {
            throw new Exception("ProjectConfigure not init");
        }
        else if (config == null) {
            throw new Exception("Configure not init");
        }
        else {
            synchronized (cache) {
                if (cache.containsKey(path)) {
                    return new Pair<>(path, cache.get(path));
                }
            }

            Object value = null;
            JSONObject obj = config;
            List<String> realPath = new ArrayList<>();

            // Empty segments are skipped after trimming: " a//b/ " walks keys a then b, and
            // realPath becomes "a/b".
            for (String key : path.split("/")) {
                key = key.trim();
                if (!key.isEmpty()) {
                    // obj is null once a leaf has been passed, so "a/b/c" yields null when a/b is
                    // a string.
                    if (obj == null || !obj.has(key)) {
                        return null;
                    }

                    realPath.add(key);
                    value = obj.get(key);

                    // Reaching an object clears value, so a path that ends on an object returns
                    // null rather than the object.
                    if (value instanceof JSONObject) {
                        obj = (JSONObject) value;
                        value = null;
                    }
                    else {
                        obj = null;
                    }
                }
            }

            // Only found values are cached, so misses are walked again each time. Both the given
            // and the normalised path are stored, so " a//b " and "a/b" share the entry.
            if (value != null) {
                String tempPath = StringUtils.join(realPath, "/");

                synchronized (cache) {
                    cache.put(path, value);
                    if (!tempPath.equals(path)) {
                        cache.put(tempPath, value);
                    }
                }

                return new Pair<>(tempPath, value);
            }

            return null;
        }
    }

    public boolean getBoolean(String path, boolean defaultVal) {
        try {
            Pair<String, Object> pair = resolvePath(path);
            if (pair != null && pair.second instanceof Boolean) {
                return (boolean) pair.second;
            }
        }
        catch (Exception ignore) { }
        return defaultVal;
    }

    public String getString(String path, String defaultVal) {
        try {
            Pair<String, Object> pair = resolvePath(path);
            if (pair != null && pair.second instanceof String) {
                return (String) pair.second;
            }
        }
        catch (Exception ignore) { }
        return defaultVal;
    }

    /**
     * Only the first call acts; a later call is ignored even if loading failed the first time.
     */
    public synchronized void init(Context context) {
        if (this.context == null) {
            this.context = context;

            try (InputStream inputStream = context.getAssets().open("config.json")) {
                config = new JSONObject(readText(inputStream));
            }
            catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
