/*
 * Downloads a URL to a file path on a background thread and, once the whole body is written, posts
 * ApkInstallEvent with that path. The constructor only stores the two values. startDownload runs a
 * DownloadTask on the shared pool: doInBackground streams the body, and onPostExecute fires the
 * event on the main thread. The download uses HttpURLConnection, not the inherited OkHttp client.
 */
package com.melvimex.ggwin.net.request;

import android.os.AsyncTask;

import app.event.ApkInstallEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AssetDownloader extends BaseApiClient {
    /* Private members */

    private final String downloadUrl;
    private final String targetPath;

    /**
     * Static, so it holds no reference to the downloader. It reads the URL from params[0] and the
     * path from params[1], and keeps them for onPostExecute.
     */
    static class DownloadTask extends AsyncTask<String, Void, Boolean> {
        private String url;
        private String destPath;

        @Override
        protected Boolean doInBackground(String... params) {
            this.url = params[0];
            this.destPath = params[1];

            try {
                URL downloadUrl = new URL(this.url);

                // getInputStream throws IOException for an HTTP error status, so an error page is
                // never written as the file.
                HttpURLConnection urlConnection = (HttpURLConnection) downloadUrl.openConnection();
                // 15 s for connecting and 15 s for each read, so a stalled server fails with
                // IOException instead of holding the pool thread.
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);

                // Both streams close even when copying fails. Any IOException makes the task
                // return false, so no install event follows.
                try (InputStream inputStream = urlConnection.getInputStream();
                     OutputStream outputStream = new FileOutputStream(this.destPath)) {
                    // The body is copied in 10 KB chunks; read returns -1 only at end of stream.
                    byte[] buffer = new byte[10240];
                    int bytesRead;

                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }
                urlConnection.disconnect();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean downloaded) {
            // Only a finished download is offered for install
            if (downloaded) {
                EventBus.getDefault().post(new ApkInstallEvent(this.destPath));
            }
        }
    }

    /* Public methods */

    public AssetDownloader(String downloadUrl, String targetPath) {
        this.downloadUrl = downloadUrl;
        this.targetPath = targetPath;
    }

    public void startDownload() {
        // THREAD_POOL_EXECUTOR lets several downloads run at once instead of queueing on
        // AsyncTask's serial executor.
        new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.downloadUrl, this.targetPath);
    }
}
