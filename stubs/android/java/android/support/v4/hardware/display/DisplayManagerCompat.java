// Stand-in for support-v4's DisplayManagerCompat (getInstance, getDisplays), handing on to AndroidX.
package android.support.v4.hardware.display;

import android.content.Context;
import android.view.Display;

public class DisplayManagerCompat {
    private final androidx.core.hardware.display.DisplayManagerCompat impl;

    private DisplayManagerCompat(androidx.core.hardware.display.DisplayManagerCompat impl) { this.impl = impl; }

    public static DisplayManagerCompat getInstance(Context context) {
        // This stub makes a new wrapper on each call, unlike support-v4, which keeps one instance
        // per context.
        return new DisplayManagerCompat(androidx.core.hardware.display.DisplayManagerCompat.getInstance(context));
    }

    public Display[] getDisplays() { return impl.getDisplays(); }
}
