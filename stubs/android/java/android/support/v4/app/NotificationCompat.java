// Stand-in for support-v4's NotificationCompat (the Builder calls ACRA makes), handing on to AndroidX.
package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
    /**
     * Setters not overridden here return AndroidX's Builder; support-v4's Builder returns itself
     * from each.
     */
    public static class Builder extends androidx.core.app.NotificationCompat.Builder {
        public Builder(Context context) { super(context); }
        @Override public Builder setSmallIcon(int icon) { super.setSmallIcon(icon); return this; }
        @Override public Builder setTicker(CharSequence text) { super.setTicker(text); return this; }
        @Override public Builder setWhen(long when) { super.setWhen(when); return this; }
        @Override public Builder setAutoCancel(boolean cancel) { super.setAutoCancel(cancel); return this; }
        @Override public Builder setContentTitle(CharSequence title) { super.setContentTitle(title); return this; }
        @Override public Builder setContentText(CharSequence text) { super.setContentText(text); return this; }
        @Override public Builder setContentIntent(PendingIntent intent) { super.setContentIntent(intent); return this; }
    }
}
