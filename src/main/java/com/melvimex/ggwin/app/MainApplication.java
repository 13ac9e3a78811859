/*
 * An application class that caps the system font scale at 1.0 whenever resources are fetched, so
 * enlarged system fonts do not distort layouts. On startup it initialises ACRA crash reporting to
 * POST JSON reports with a JSON content-type header, sending them through
 * CrashReportSenderFactory.
 */
package com.melvimex.ggwin.app;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.melvimex.ggwin.net.CrashReportSenderFactory;

import java.util.HashMap;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.config.ACRAConfigurationException;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.HttpSender;

@ReportsCrashes
public class MainApplication extends Application {
    @Override
    public Resources getResources() {
        // This runs on every resource lookup; only a scale above 1.0 is rewritten. For example,
        // 1.3 becomes 1.0, while 0.85 is left as it is.
        Resources res = super.getResources();
        //防止系統字型放大效果影響介面佈局
        if (res != null && res.getConfiguration().fontScale > 1.0f) {
            Configuration newConfig = res.getConfiguration();
            newConfig.fontScale = 1.0f;
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The form URI set here is read back by HttpReportSender through config.formUri(). If
            // build() rejects the configuration, the exception is swallowed and ACRA.init is never
            // reached, so the app starts without crash reporting.
            ACRA.init(this, new ConfigurationBuilder(this)
                    .setBuildConfigClass(BuildConfig.class)
                    .setHttpMethod(HttpSender.Method.POST)
                    .setReportType(HttpSender.Type.JSON)
                    .setHttpHeaders(new HashMap<String, String>() {{
                        put("Content-Type", "application/json");
                    }})
                    .setFormUri("https://crash-log.example")
                    .setReportSenderFactoryClasses(CrashReportSenderFactory.class)
                    .build());
        } catch (ACRAConfigurationException e) {
        }
    }
}
