/*
 * Treats a host as reachable when a synchronous GET of its root through fetchFrom returns a 2xx
 * status. A non-2xx answer, an IOException or a null response gives a false result for that URL.
 */
package com.melvimex.ggwin.net.request;

import com.melvimex.ggwin.net.model.HostCheckResult;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class ReachabilityChecker extends BaseApiClient {
    /* Public methods */

    public ReachabilityChecker(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public HostCheckResult checkReachable() {
        Response<ResponseBody> response = this.fetchFrom(this.baseUrl, null);
        if (response != null && response.isSuccessful()) {
            return new HostCheckResult(this.baseUrl, true);
        }

        return new HostCheckResult(this.baseUrl, false);
    }

    /* Members */

    private final String baseUrl;
}
