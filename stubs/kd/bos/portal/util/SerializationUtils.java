/* Stand-in for the platform's portal SerializationUtils (the platform is not here); written from how this module calls it. */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {
    public static Object fromJsonString(String json, Class<?> type) {
        return JSON.parseObject(json, type);
    }
}
