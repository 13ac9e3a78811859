/*
 * An activity that hosts an AppWebView passed in through CallbackRegistry. A WebViewOpenEvent
 * registers its target under a key and starts a new instance of this activity with that key as the
 * "pool-key" extra; onCreate then takes the view back and attaches it full-screen inside a black
 * container padded around display cutouts. The instance is registered on the EventBus only between
 * onResume and onPause, so only the foreground window opens new ones. Pressing Back twice within
 * 2.5 seconds closes the window, and onDestroy tears the view down.
 */
package com.melvimex.ggwin.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.event.WebViewOpenEvent;
import app.core.CallbackRegistry;

import com.melvimex.ggwin.net.AppWebView;
import com.emplre.hellogg.plf.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebViewActivity extends BaseActivity {
    private FrameLayout container;
    /**
     * Stays null when the intent lacks a usable pool key or the registry returns nothing, which is
     * why every lifecycle method checks it.
     */
    private AppWebView webView;
    /**
     * Starting at 0 makes the first Back press always exceed the 2500 ms window, so it only shows
     * the toast.
     */
    private long lastBackPressTime = 0;
    /**
     * Kept so the closing press can cancel a toast that is still visible.
     */
    private Toast exitToast = null;

    /**
     * On API 28 and above, pads the container by the cutout's safe insets and consumes the cutout
     * so children do not apply it again. For example, an 80 px top notch gives 80 px of top
     * padding. Below API 28 the insets pass through unchanged to the view's default handling.
     */
    private WindowInsets applyDisplayCutout(View v, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                container.setPadding(
                        cutout.getSafeInsetLeft(),
                        cutout.getSafeInsetTop(),
                        cutout.getSafeInsetRight(),
                        cutout.getSafeInsetBottom()
                );
                insets = insets.consumeDisplayCutout();
            }
        }
        return v.onApplyWindowInsets(insets);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        this.container = this.findViewById(R.id.webViewContainer);
        this.container.setBackgroundColor(Color.BLACK);
        Bundle data = this.getIntent().getExtras();
        // Both a present key and a non-null value are required; anything else leaves an empty
        // container.
        if (data != null && data.containsKey("pool-key")) {
            String poolKey = data.getString("pool-key", null);
            if (poolKey != null) {
                AppWebView poolObj = CallbackRegistry.getInstance().take(poolKey);
                if (poolObj != null) {
                    this.webView = poolObj;
                    // The view comes from the registry, not from this layout, so it is given this
                    // activity through updateContext before it is attached.
                    this.webView.updateContext(this);
                    // Clears anything the layout put in the container so the pooled view is its
                    // only child.
                    this.container.removeAllViews();
                    this.container.addView(this.webView);
                    // The cutout listener is installed only when a view was actually attached.
                    this.container.setOnApplyWindowInsetsListener((v, insets) -> this.applyDisplayCutout(v, insets));
                }
            }
        }

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.webView != null) {
            // The teardown order matters: blank the page, drop the history, detach children, and
            // destroy last, because a WebView may not be used after destroy().
            this.webView.loadUrl("about:blank");
            this.webView.clearHistory();
            this.webView.removeAllViews();
            this.webView.destroy();
        }
    }

    /**
     * Each event stacks a new WebViewActivity on top of this one; the returned key is the only
     * link between the registered target and the new instance, which resolves it in onCreate.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WebViewOpenEvent event) {
        String poolKey = CallbackRegistry.getInstance().register(event.getTarget());
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("pool-key", poolKey);
        this.startActivity(intent);
    }

    /**
     * Example: a press at t=10000 with the last press at 0 shows the toast and records 10000. A
     * press at 12000 (2000 ≤ 2500) cancels the toast and finishes. A press at 13000 instead would
     * show the toast again. Other keys and non-down actions fall through to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN: {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK: {
                        long now = System.currentTimeMillis();
                        if ((now - lastBackPressTime) > 2500) {
                            lastBackPressTime = System.currentTimeMillis();
                            exitToast = Toast.makeText(this, "再次点击将退出当前视窗", Toast.LENGTH_SHORT);
                            exitToast.show();
                            return true;
                        } else {
                            if (exitToast != null) {
                                exitToast.cancel();
                            }
                            this.finish();
                            return true;
                        }
                    }
                }
                break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Unregistering first stops a paused instance from reacting to WebViewOpenEvent and
        // BaseActivity events while another window is in front.
        EventBus.getDefault().unregister(this);
        if (this.webView != null) {
            this.webView.onPause();
            this.webView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The isRegistered check is needed because EventBus throws if the same subscriber
        // registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (this.webView != null) {
            this.webView.onResume();
            this.webView.resumeTimers();
        }
        super.onResume();
    }
}
