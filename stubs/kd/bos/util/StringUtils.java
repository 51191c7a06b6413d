/* Stand-in for the platform's StringUtils (the platform is not here); written from how this module calls it. */
package kd.bos.util;

public final class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
