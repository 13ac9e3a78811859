/*
 * Fetches a JSON manifest with a GET and returns it only if it parses and has a files key.
 * Anything else, HTTP errors included, gives null.
 */
package com.melvimex.ggwin.net.request;

import okhttp3.ResponseBody;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileManifestFetcher extends BaseApiClient {
    /* Public methods */

    public FileManifestFetcher(String manifestUrl) {
        this.manifestUrl = manifestUrl;
    }

    public JSONObject fetchManifest() {
        ResponseBody body = this.fetchBody(this.manifestUrl);
        if (body != null) {
            try {
                // body.string() reads the whole body and closes it. Read or parse errors are
                // printed and become null.
                String bodyStr = body.string();
                JSONObject jsonRoot = new JSONObject(bodyStr);
                if (jsonRoot.has("files")) {
                    return jsonRoot;
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /* Members */

    private final String manifestUrl;
}
