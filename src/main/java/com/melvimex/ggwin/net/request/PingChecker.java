package com.melvimex.ggwin.net.request;

import d.d0;

import f.r;

import org.json.JSONObject;

public class PingChecker extends BaseApiClient {
    /* Public methods */

    public PingChecker(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public com.melvimex.ggwin.net.model.HostCheckResult checkPing() {
        r<d0> response = this.queryGraphQl(this.baseUrl, "{ Ping }", null);
        if (response != null && response.d()) {
            try {
                String body = null;

                if (response.a() != null) {
                    body = response.a().O();
                }

                JSONObject obj = new JSONObject(body);
                JSONObject data = obj.getJSONObject("data");
                String ping = data.getString("Ping");
                if (ping.equals("PONG")) {
                    return new com.melvimex.ggwin.net.model.HostCheckResult(this.baseUrl, true);
                }
            } catch (Exception e) { }
        }

        return new com.melvimex.ggwin.net.model.HostCheckResult(this.baseUrl, false);
    }

    /* Members */

    private final String baseUrl;
}
