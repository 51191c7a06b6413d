/* Stand-in for the platform's DynamicObject (the platform is not here); written from how this module calls it. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.DataStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public DynamicObject() {
        this(new DynamicObjectType(null));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType(null) : type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        values.put("id", pk);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** Stand-in extra: the names of the properties this object holds. */
    public Set<String> propertyNames() {
        return values.keySet();
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /** Reads a property; dotted paths and the "x_id" form follow references through the store. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int first = name.indexOf('.');
        for (int i = name.lastIndexOf('.'); i > 0; i = name.lastIndexOf('.', i - 1)) {
            String head = name.substring(0, i);
            if (i == first || values.containsKey(head)) {
                return DataStore.follow(get(head), name.substring(i + 1));
            }
        }
        for (String key : first < 0 ? values.keySet() : java.util.Collections.<String>emptySet()) {
            // a query row holding "x.y" holds the reference x too, as the platform's rows do
            DynamicObject stored = key.startsWith(name + ".") ? DataStore.find(values.get("id")) : null;
            if (stored != null && stored != this) {
                Object v = stored.get(name);
                return v instanceof DynamicObject ? DataStore.copy((DynamicObject) v) : v;
            }
        }
        int u = name.lastIndexOf('_');
        return u > 0 && first < 0 && name.endsWith("_id") ? get(name.substring(0, u) + ".id") : null;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id instanceof Number ? (Object) Long.valueOf(((Number) id).longValue()) : id;
    }

    public long getLong(String name) {
        return DataStore.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) DataStore.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : DataStore.text(v);
    }

    public Date getDate(String name) {
        return DataStore.toDate(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(DataStore.text(v).trim());
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            Object zh = m.containsKey("zh_CN") ? m.get("zh_CN") : m.isEmpty() ? null : m.values().iterator().next();
            return new LocaleString(zh == null ? null : zh.toString());
        }
        return new LocaleString(DataStore.text(v));
    }

    public DynamicObject getDynamicObject(String name) {
        return DataStore.toObject(get(name));
    }

    /** The entry's rows; a missing entry starts as the stored row's entry (copied) or empty. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(name);
        DynamicObject stored = DataStore.find(getPkValue());
        if (stored != null && stored != this && stored.values.get(name) instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) stored.values.get(name)) {
                rows.add(DataStore.copy(row));
            }
        }
        values.put(name, rows);
        return rows;
    }

    @Override
    public String toString() {
        return (type.getName() == null ? "" : type.getName()) + values;
    }
}
