package app.core;

public enum Environment2 {
    PROD("prod"), STAGING("staging"), DEV("dev");

    private String label;

    Environment2(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }
}
