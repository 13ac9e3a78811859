/*
 * Static logging helpers that write to the Android log at one of four levels and also post the
 * bare message, without tag or level, as a LogEvent on the default EventBus.
 */
package app.core;

import android.util.Log;

import app.event.LogEvent;

import org.greenrobot.eventbus.EventBus;

public class AppLogger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
        EventBus.getDefault().post(new LogEvent(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
        EventBus.getDefault().post(new LogEvent(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
        EventBus.getDefault().post(new LogEvent(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        EventBus.getDefault().post(new LogEvent(msg));
    }

}
