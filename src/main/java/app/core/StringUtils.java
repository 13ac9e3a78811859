/*
 * Static string helpers for joining a collection with a separator, random strings drawn from a
 * character set, random UUIDs and numeric comparison of dotted version strings.
 */
package app.core;

import java.util.Collection;
import java.util.UUID;

public class StringUtils {

    public static String join(Collection collection, String separator) {
        StringBuilder buffer = new StringBuilder();

        int i = 0;
        for (Object element : collection) {
            if (i > 0) {
                buffer.append(separator);
            }
            // Each element's toString is used, so a null element throws; an empty collection gives
            // "".
            buffer.append(element.toString());
            i++;
        }
        return buffer.toString();
    }

    public static String randomAlphanumeric(int size) {
        String base = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        return randomString(size, base);
    }

    public static String randomString(int size, String ch) {
        if (size <= 0) return "";

        int length = ch.length();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            // floor(random * length) falls in 0..length-1, so each character of ch is equally
            // likely; a size of 0 or less returns "" earlier.
            builder.append(ch.charAt((int) Math.floor(Math.random() * length)));
        }
        return builder.toString();
    }

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }


    /**
     * 比較版本號
     *
     * @param old the old version
     * @param now the new version
     * @return 0, 版本相等;  正數, now > old; 負數, now < old
     */
    public static int compareVersions(String old, String now) {
        String[] o_sub = old.split("\\.");
        String[] n_sub = now.split("\\.");
        // Compares part by part, counting missing, empty or non-numeric parts as 0. E.g. old "1.2"
        // and now "1.10" give 10 - 2 = 8, while "1.2" and "1.2.0" give 0.
        for (int i = 0; i < o_sub.length || i < n_sub.length; i++) {
            int o = 0, n = 0;
            if (i < o_sub.length) try {
                o = o_sub[i].isEmpty() ? 0 : Integer.parseInt(o_sub[i], 10);
            } catch (NumberFormatException ignore) {
            }
            if (i < n_sub.length) try {
                n = n_sub[i].isEmpty() ? 0 : Integer.parseInt(n_sub[i], 10);
            } catch (NumberFormatException ignore) {
            }

            if (n - o != 0) return (n - o);
        }
        return 0;
    }
}
