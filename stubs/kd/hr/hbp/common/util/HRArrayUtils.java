/* Stand-in for the platform's HRArrayUtils (the platform is not here); written from how this module calls it. */
package kd.hr.hbp.common.util;

public final class HRArrayUtils {
    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }
}
