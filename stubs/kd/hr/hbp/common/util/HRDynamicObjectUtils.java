/* Stand-in for the platform's HRDynamicObjectUtils (the platform is not here); written from how this module calls it. */
package kd.hr.hbp.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public final class HRDynamicObjectUtils {
    /** Copies every property of source to target except the ignored ones. */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        for (String name : source.propertyNames()) {
            if (ignoreKeys == null || !ignoreKeys.contains(name)) {
                target.set(name, source.get(name));
            }
        }
    }
}
