/*
 * Upgrade states, each paired with the lowercase string written into the state field of the
 * upgrade status JSON.
 */
package app.core;

public enum UpgradeStatus {
    NONE("none"),
    PENDING("pending"),
    CHECKING("checking"),
    AB_DOWNLOADING("ab_downloading"),
    AP_DOWNLOADING("ap_downloading"),
    INSTALLING("installing"),
    SYNCED("synced"),
    FAILED("failed"),
    EXPIRED("expired");

    private String value;

    UpgradeStatus(String val) {
        value = val;
    }

    public String getValue() {
        return value;
    }
}
