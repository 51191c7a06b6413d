/* Stand-in for the platform's toolkit SerializationUtils (the platform is not here); written from how this module calls it. */
package kd.bos.toolkit.utils;

public final class SerializationUtils {
    public static String toJsonString(Object o) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(o);
    }
}
