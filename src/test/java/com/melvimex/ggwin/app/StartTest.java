package com.melvimex.ggwin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import app.core.AppEnvironment;

import com.emplre.hellogg.plf.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() throws Exception {
        host.close();
    }

    @Test
    public void startsAndServesTheBuiltInBundle() throws Exception {
        assertEquals("v1.0.0", ((TextView) host.activity.findViewById(R.id.versionText)).getText().toString());
        assertTrue(host.until(host::splashHidden, 20000));
        File hostDir = AppEnvironment.getInstance().getHostDir();
        assertEquals("asset_1.0.0", hostDir.getName());
        assertEquals("1.0.0", AppEnvironment.getInstance().getUserId());
        String url = shadowOf(host.webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://app-buildin/?force=device&env=prod"));
        assertTrue(host.lastPage.contains("window.myInfo"));
        assertTrue(shadowOf(host.webView).getLastEvaluatedJavascript().contains("window['appVersion']=\"1.0.0\""));
    }
}
