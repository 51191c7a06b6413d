/* Stand-in for the platform's CollectionUtils (the platform is not here); written from how this module calls it. */
package kd.bos.util;

import java.util.Collection;

public final class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
