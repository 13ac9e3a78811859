/*
 * Process-wide mutable state: current platform, initially APP, plus a string history list.
 */
package app.platform;

import java.util.ArrayList;

public class PlatformState {

    public static Platform platform = Platform.APP;
    public static ArrayList<String> history = new ArrayList<>();

}
