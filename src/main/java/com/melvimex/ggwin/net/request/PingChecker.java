/*
 * Checks a host by sending the GraphQL query { Ping } through queryGraphQl and expecting data.Ping
 * to equal PONG. The result always carries the base URL. Its flag is true only for that exact
 * answer; an HTTP error, a null body, a missing field or a parse error each give false.
 */
package com.melvimex.ggwin.net.request;

import com.melvimex.ggwin.net.model.HostCheckResult;

import okhttp3.ResponseBody;

import retrofit2.Response;

import org.json.JSONObject;

public class PingChecker extends BaseApiClient {
    /* Public methods */

    public PingChecker(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public HostCheckResult checkPing() {
        Response<ResponseBody> response = this.queryGraphQl(this.baseUrl, "{ Ping }", null);
        if (response != null && response.isSuccessful()) {
            try {
                String body = null;

                // A null body leaves body null, which makes the parse throw; the catch then leads
                // to a false result.
                if (response.body() != null) {
                    body = response.body().string();
                }

                JSONObject obj = new JSONObject(body);
                JSONObject data = obj.getJSONObject("data");
                String ping = data.getString("Ping");
                if (ping.equals("PONG")) {
                    return new HostCheckResult(this.baseUrl, true);
                }
            } catch (Exception e) { }
        }

        return new HostCheckResult(this.baseUrl, false);
    }

    /* Members */

    private final String baseUrl;
}
