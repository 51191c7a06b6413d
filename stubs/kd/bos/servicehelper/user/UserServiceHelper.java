/* Stand-in for the platform's UserServiceHelper (the platform is not here): users are bos_user rows in the store. */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.DataStore;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The current user with the comma-separated fields (id always). */
    public static DynamicObject getCurrentUser(String fields) {
        long id = getCurrentUserId();
        DynamicObject user = new DynamicObject(new DynamicObjectType("bos_user"));
        user.set("id", id);
        List<Map<String, Object>> found = get(Collections.singletonList(id), fields.split(","), null);
        if (!found.isEmpty()) {
            for (Map.Entry<String, Object> e : found.get(0).entrySet()) {
                user.set(e.getKey(), e.getValue());
            }
        }
        return user;
    }

    /** One map per existing user, in the order of ids; enable as "1"/"0", isforbidden as Boolean. */
    public static List<Map<String, Object>> get(List<Long> ids, String[] fields, String orgId) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Long id : ids) {
            DynamicObject row = row(id);
            if (row == null) {
                continue;
            }
            Map<String, Object> user = new LinkedHashMap<>();
            for (String f : fields) {
                String field = f.trim();
                user.put(field, value(row, field));
            }
            result.add(user);
        }
        return result;
    }

    public static List<Map<String, Object>> getUserInfoByID(List<Long> ids) {
        return get(ids, new String[] {"id", "name", "number"}, null);
    }

    public static Map<String, Object> getUserInfoByID(Long id, String fields) {
        List<Map<String, Object>> found = get(Collections.singletonList(id), fields.split(","), null);
        return found.isEmpty() ? new LinkedHashMap<String, Object>() : found.get(0);
    }

    public static boolean isUserEnable(Long id) {
        DynamicObject row = row(id);
        return row != null && "1".equals(value(row, "enable")) && !(Boolean) value(row, "isforbidden");
    }

    /**
     * Users are found here by scanning bos_user rows in the in-memory store, not by a platform
     * query.
     */
    private static DynamicObject row(Long id) {
        if (id == null) {
            return null;
        }
        synchronized (DataStore.class) {
            for (DynamicObject row : DataStore.rows("bos_user")) {
                if (id == row.getLong("id")) {
                    return row;
                }
            }
        }
        return null;
    }

    private static Object value(DynamicObject row, String field) {
        Object v = row.get(field);
        if ("id".equals(field)) {
            return row.getLong("id");
        }
        if ("enable".equals(field) && v != null) {
            return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : String.valueOf(v);
        }
        if ("isforbidden".equals(field)) {
            return v instanceof Boolean ? v : "1".equals(String.valueOf(v)) || "true".equals(String.valueOf(v));
        }
        return v;
    }
}
