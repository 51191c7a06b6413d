/* Stand-in for the platform's ais CollectionUtil (the platform is not here); written from how this module calls it. */
package kd.bos.ais.util;

import java.util.HashSet;
import java.util.Set;

public final class CollectionUtil {
    public static <T> Set<T> newSet(int capacity) {
        return new HashSet<>(capacity);
    }
}
