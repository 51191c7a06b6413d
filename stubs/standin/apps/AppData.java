/* Stand-in internals: row helpers shared by the other apps' stand-ins (standin.apps.*App). */
package standin.apps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import standin.DataStore;

final class AppData {
    private AppData() {
    }

    static List<DynamicObject> rows(String entity) {
        return DataStore.rows(entity);
    }

    /** Live row of the entity with that id, or null. */
    static DynamicObject row(String entity, Object id) {
        long key = id(id);
        for (DynamicObject r : rows(entity)) {
            if (key != 0L && r.getLong("id") == key) {
                return r;
            }
        }
        return null;
    }

    /** Live rows whose field holds one of the ids (a reference counts by its id). */
    static List<DynamicObject> where(String entity, String field, Collection<?> values) {
        List<Long> keys = ids(values);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject r : rows(entity)) {
            if (keys.contains(r.getLong(field))) {
                out.add(r);
            }
        }
        return out;
    }

    /** Live row the reference field points at, or null. */
    static DynamicObject ref(DynamicObject row, String field) {
        return row == null || row.getLong(field) == 0L ? null : DataStore.find(row.getLong(field));
    }

    /** Copies of the rows, as the platform's loads return them. */
    static DynamicObject[] copies(String entity, Collection<?> ids) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(ids(ids).toArray());
    }

    static DynamicObject copy(String entity, Object id) {
        return id(id) == 0L ? null : new HRBaseServiceHelper(entity).loadSingle(id(id));
    }

    static DynamicObject newRow(String entity) {
        DynamicObject r = new DynamicObject(new DynamicObjectType(entity));
        r.set("id", DataStore.nextId());
        rows(entity).add(r);
        return r;
    }

    static long id(Object v) {
        return DataStore.toLong(v);
    }

    static List<Long> ids(Object values) {
        List<Long> out = new ArrayList<>();
        if (values instanceof Collection) {
            for (Object v : (Collection<?>) values) {
                out.add(id(v));
            }
        }
        return out;
    }

    /** The row as a map of field -> value; references give their id, entries a list of maps. */
    static Map<String, Object> map(DynamicObject row) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (row == null) {
            return out;
        }
        for (String p : row.propertyNames()) {
            Object v = row.get(p);
            if (v instanceof DynamicObjectCollection) {
                List<Map<String, Object>> entries = new ArrayList<>();
                for (DynamicObject e : (DynamicObjectCollection) v) {
                    entries.add(map(e));
                }
                v = entries;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getLong("id");
            }
            out.put(p, v);
        }
        return out;
    }

    static Map<String, Object> result(Object data) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", Boolean.TRUE);
        out.put("data", data);
        return out;
    }

    static KDBizException unknown(String app, String service, String method) {
        return new KDBizException("No stand-in for " + app + "." + service + "." + method);
    }
}
