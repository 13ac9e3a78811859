/*
 * Maps random 10-character keys to AppWebView instances so a web view can be found later by key.
 * register retries until the key is unused, and take removes the entry, so each key works once.
 * Both methods synchronize on the map.
 */
package app.core;

import java.util.HashMap;

import com.melvimex.ggwin.net.AppWebView;

public class CallbackRegistry {
    private final HashMap<String, AppWebView> callbacks;
    private static final CallbackRegistry instance = new CallbackRegistry();

    private CallbackRegistry() {
        callbacks = new HashMap<>();
    }

    public static CallbackRegistry getInstance() {
        return instance;
    }

    public AppWebView take(String key) {
        synchronized (callbacks) {
            return callbacks.containsKey(key) ? callbacks.remove(key) : null;
        }
    }

    public String register(AppWebView notifier) {
        String key;

        synchronized (callbacks) {
            do {
                key = StringUtils.randomAlphanumeric(10);
            } while (callbacks.containsKey(key));
            callbacks.put(key, notifier);
        }

        return key;
    }
}
