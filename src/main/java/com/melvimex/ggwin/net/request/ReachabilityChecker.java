package com.melvimex.ggwin.net.request;

import d.d0;

import f.r;

public class ReachabilityChecker extends BaseApiClient {
    /* Public methods */

    public ReachabilityChecker(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public com.melvimex.ggwin.net.model.HostCheckResult checkReachable() {
        r<d0> response = this.fetchFrom(this.baseUrl, null);
        if (response != null && response.d()) {
            return new com.melvimex.ggwin.net.model.HostCheckResult(this.baseUrl, true);
        }

        return new com.melvimex.ggwin.net.model.HostCheckResult(this.baseUrl, false);
    }

    /* Members */

    private final String baseUrl;
}
