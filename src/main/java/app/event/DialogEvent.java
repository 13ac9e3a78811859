/*
 * Holds a question's texts and the ObservableFlag its answer goes to, and builds the AlertDialog
 * whose buttons set that flag.
 */
package app.event;

import android.app.AlertDialog;
import android.content.Context;

import app.core.ObservableFlag;

/**
 * Asks the user a question; the positive button sets the flag true, the negative one false.
 */
public class DialogEvent {
    private final String title;
    private final String message;
    private final String positive;
    private final String negative;
    private final ObservableFlag flag;

    public DialogEvent(String title, String message, String positive, String negative, ObservableFlag flag) {
        this.title = title;
        this.message = message;
        this.positive = positive;
        this.negative = negative;
        this.flag = flag;
    }

    public AlertDialog createDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive, (dialog, which) -> flag.setValue(true));
        // Without negative text the dialog has one button and can only set the flag to true.
        if (negative != null) {
            builder.setNegativeButton(negative, (dialog, which) -> flag.setValue(false));
        }
        return builder.create();
    }
}
