/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.utils;

public class CommonUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static String notEmpty(String value) {
        return value == null ? "" : value;
    }
}
