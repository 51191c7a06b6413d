/* Stand-in for the platform's SerializationUtils (the platform is not here): fastjson, rows written as their property maps. */
package kd.bos.dataentity.serialization;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;

public final class SerializationUtils {
    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        CONFIG.put(DynamicObject.class, (ObjectSerializer) (out, row, field, type, features) -> {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String name : ((DynamicObject) row).propertyNames()) {
                map.put(name, ((DynamicObject) row).get(name));
            }
            out.write(map);
        });
    }

    public static String toJsonString(Object o) {
        return JSON.toJSONString(o, CONFIG, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    /** Base64 of the JSON form. */
    public static String serializeToBase64(Object o) {
        return Base64.getEncoder().encodeToString(toJsonString(o).getBytes(StandardCharsets.UTF_8));
    }
}
