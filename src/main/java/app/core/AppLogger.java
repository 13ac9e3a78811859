package app.core;

import android.util.Log;

public class AppLogger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
        org.greenrobot.eventbus.EventBus.getDefault().post(new app.event.LogEvent(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
        org.greenrobot.eventbus.EventBus.getDefault().post(new app.event.LogEvent(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
        org.greenrobot.eventbus.EventBus.getDefault().post(new app.event.LogEvent(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        org.greenrobot.eventbus.EventBus.getDefault().post(new app.event.LogEvent(msg));
    }

}
