package com.melvimex.ggwin.net.model;

/**
 * Whether a host answered a check.
 */
public class HostCheckResult {
    public final String url;
    /**
     * url is the host that was checked, reported as the winner when ok is true.
     */
    public final boolean ok;

    public HostCheckResult(String url, boolean ok) {
        this.url = url;
        this.ok = ok;
    }
}
