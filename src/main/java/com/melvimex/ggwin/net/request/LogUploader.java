package com.melvimex.ggwin.net.request;

import d.a0;
import d.b0;
import d.c0;
import d.v;
import d.x;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUploader extends BaseApiClient {
    final v jsonMediaType = v.d("application/json; charset=utf-8");

    /* Public methods */

    public LogUploader(String projectName, String tag, String level, String message) {
        this.projectName = projectName;
        this.tag = tag;
        this.level = level;
        this.message = message;
    }

    public Boolean sendLog() {
        try {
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
        x client = new x();
        a0 request = new a0.a_2()
            .h(url)
            .e(b0.c(this.jsonMediaType, json))
            .a();
        c0 response = client.b(request).c();
        return response.a().O();
    }

    /* Values */

    private final String projectName;
    private final String tag;
    private final String level;
    private final String message;
}
