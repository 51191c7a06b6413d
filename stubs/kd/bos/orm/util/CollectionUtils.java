/* Stand-in for the platform's orm CollectionUtils (the platform is not here); written from how this module calls it. */
package kd.bos.orm.util;

import java.util.Map;

public final class CollectionUtils {
    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }
}
