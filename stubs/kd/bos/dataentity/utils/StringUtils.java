/* Stand-in for the platform's dataentity StringUtils (the platform is not here); written from how this module calls it. */
package kd.bos.dataentity.utils;

import java.util.Objects;

public final class StringUtils {
    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
