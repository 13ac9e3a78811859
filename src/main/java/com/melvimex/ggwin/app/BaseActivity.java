/*
 * A base activity that turns event-bus events into platform actions. Scheme events open a matching
 * installed app, or else that app's store page. Open-URI events start a view intent and fall back
 * to an install prompt for two payment prefixes. Download events start an AssetDownloader off the
 * main thread. Events arrive only while a subclass has registered the instance on the default
 * EventBus, as WebViewActivity does between onResume and onPause. It also offers helpers to check
 * connectivity and to start an APK install.
 */
package com.melvimex.ggwin.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import app.event.DownloadEvent;
import app.event.OpenUriEvent;
import app.event.SchemeEvent;
import app.core.AppLogger;

import com.melvimex.ggwin.net.request.AssetDownloader;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Matches DialogInterface.OnClickListener so the open-URI fallback can pass it as a method
     * reference; both arguments are ignored.
     */
    private void gotoAlipayDownload(DialogInterface dialog, int which) {
        // 重定向至支付宝官网
        Uri uri = Uri.parse("https://d.alipay.com");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Returns false when getActiveNetworkInfo() yields null, for example with no network at all,
     * as well as when the active network is not yet connected.
     */
    protected boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Runs on the main thread because it starts activities; a null scheme does nothing. For the
     * listed schemes the event URL is ignored and only the package is launched, so "alipayqr" and
     * "alipays" behave exactly like "alipay".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SchemeEvent event) {
        String scheme = event.getScheme();
        if (scheme != null) {
            switch (scheme) {
                case "alipay":
                case "alipayqr":
                case "alipays": {
                    launchApp("com.eg.android.AlipayGphone");
                    break;
                }
                case "upwrp": { // 银联支付
                    launchApp("com.unionpay");
                    break;
                }
                case "weixin": { // 微信支付
                    launchApp("com.tencent.mm");
                    break;
                }
                case "mqqapi": { // QQ支付
                    launchApp("com.tencent.mobileqq");
                    break;
                }
                default: {
                    // Any other scheme, for example "https", hands the full event URL to whichever
                    // app handles it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(event.getUrl())));
                    break;
                }
            }
        }
    }

    protected void launchApp(String pkgName) {
        try {
            getPackageManager().getPackageInfo(pkgName, 0);
            startActivity(getPackageManager().getLaunchIntentForPackage(pkgName));
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.info("BaseActivity", "Try found package in PlayStore: " + pkgName);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
        }
    }

    /**
     * Any exception from startActivity, such as ActivityNotFoundException when no app handles the
     * URI, drops into the fallback below.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OpenUriEvent event) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, event.getUri()));
        } catch (Exception e) {
            String uri = event.getUri().toString().trim();
            // The URI is trimmed before the prefix test, so leading spaces still match; URIs
            // without either prefix are only logged.
            if (uri.startsWith("alipays:") || uri.startsWith("alipay:")) {
                new AlertDialog.Builder(this)
                        .setMessage("未检测到支付宝客户端，请安装后重试。")
                        .setPositiveButton("立即安装", this::gotoAlipayDownload)
                        .setNegativeButton("取消", null).create().show();
            } else {
                AppLogger.warn("BaseActivity", "谁啊? " + uri);
            }
        }
    }

    /**
     * BACKGROUND mode keeps the download off the main thread when the event is posted from it;
     * otherwise it runs on the posting thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(DownloadEvent event) {
        AppLogger.error("BaseActivity", "Start to download file: " + event.getUrl());
        new AssetDownloader(event.getUrl(), event.getDestination()).startDownload();
    }

    protected void installApk(File installApkFile) {
        Uri apkUrl;
        Intent intent = new Intent(Intent.ACTION_VIEW);

        AppLogger.error("BaseActivity", "installApkFile: " + installApkFile.getName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            apkUrl = FileProvider.getUriForFile(this, "com.emplre.hellogg.plf.fileProvider", installApkFile);
            intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            apkUrl = Uri.fromFile(installApkFile);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Data and type are set together because setData clears the type and setType clears the
        // data.
        intent.setDataAndType(apkUrl, "application/vnd.android.package-archive");
        startActivity(intent);
    }
}
