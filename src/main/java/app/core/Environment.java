/*
 * Three deployment environments, each carrying a lowercase label returned by getLabel.
 */
package app.core;

public enum Environment {
    PROD("prod"), STAGING("staging"), DEV("dev");

    private String label;

    Environment(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }
}
