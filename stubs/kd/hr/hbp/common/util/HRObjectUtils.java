/* Stand-in for the platform's HRObjectUtils (the platform is not here); written from how this module calls it. */
package kd.hr.hbp.common.util;

import java.util.Objects;

import kd.bos.dataentity.utils.ObjectUtils;

public final class HRObjectUtils {
    /** null, an empty string, collection, map or array. */
    public static boolean isEmpty(Object o) {
        return ObjectUtils.isEmpty(o);
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
