/* Stand-in for the platform's HRStringUtils (the platform is not here); written from how this module calls it. */
package kd.hr.hbp.common.util;

import java.util.Objects;

public final class HRStringUtils {
    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
