// Stand-in for the hidden framework interface com.android.internal.util.Predicate that ACRA 4.9.2 uses.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
