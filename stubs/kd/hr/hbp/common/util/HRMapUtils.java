/* Stand-in for the platform's HRMapUtils (the platform is not here); written from how this module calls it. */
package kd.hr.hbp.common.util;

import java.util.HashMap;

public final class HRMapUtils {
    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<>();
    }
}
