package app.event;

/**
 * A downloaded APK at path, to be offered for install.
 */
public class ApkInstallEvent {
    /**
     * File path of the downloaded APK; nothing here checks that it exists.
     */
    public final String path;

    public ApkInstallEvent(String path) {
        this.path = path;
    }
}
