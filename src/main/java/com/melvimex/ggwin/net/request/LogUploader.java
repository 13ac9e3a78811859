/*
 * Sends one log entry, built from the four strings given to the constructor, as a JSON POST to a
 * fixed log server. sendLog blocks until the server answers. It returns false when building the
 * JSON fails or postJson throws, non-2xx answers included, and true otherwise.
 */
package com.melvimex.ggwin.net.request;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUploader extends BaseApiClient {
    final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    /* Public methods */

    public LogUploader(String projectName, String tag, String level, String message) {
        this.projectName = projectName;
        this.tag = tag;
        this.level = level;
        this.message = message;
    }

    public Boolean sendLog() {
        try {
            // The anonymous JSONObject fills itself in its initializer. A null field is left out,
            // because JSONObject.put with a null value removes the key.
            postJson("https://log-server.example", new JSONObject() { {
                put("projectName", projectName);
                put("level", level);
                put("tag", tag);
                put("msg", message);
            } }
            .toString());
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /* Private methods */

    String postJson(String url, String json) throws IOException {
        // A new default OkHttpClient is used instead of the inherited httpClient, so the 30-second
        // call timeout set in the base constructor does not apply here.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
            .url(url)
            .post(RequestBody.create(this.jsonMediaType, json))
            .build();
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            // The response is closed before throwing so its connection is released; a 500 answer,
            // for example, becomes an IOException and sendLog returns false.
            response.close();
            throw new IOException("Log server answered " + response.code());
        }
        return response.body().string();
    }

    /* Values */

    private final String projectName;
    private final String tag;
    private final String level;
    private final String message;
}
