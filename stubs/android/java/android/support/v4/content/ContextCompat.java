// Stand-in for support-v4's ContextCompat (getNoBackupFilesDir, as ACRA calls it), handing on to AndroidX.
package android.support.v4.content;

import android.content.Context;
import java.io.File;

public class ContextCompat {
    public static File getNoBackupFilesDir(Context context) {
        return androidx.core.content.ContextCompat.getNoBackupFilesDir(context);
    }
}
