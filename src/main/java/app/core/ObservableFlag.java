/*
 * Boolean that notifies Observable observers on every setValue, even an unchanged one; isDirty
 * reports whether it differs from the constructor value.
 */
package app.core;

import java.util.Observable;

public class ObservableFlag extends Observable {

    private boolean value = false;
    private boolean initialValue = false;

    public ObservableFlag(boolean defaultValue) {
        value = defaultValue;
        initialValue = defaultValue;
    }

    public boolean isDirty() {
        return initialValue != value;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean v) {
        value = v;
        setChanged();
        notifyObservers();
    }
}
