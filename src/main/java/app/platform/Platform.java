/*
 * Three platform kinds; PlatformState holds the current one, starting at APP.
 */
package app.platform;

public enum Platform {
    APP,
    WIN,
    RWD
}
