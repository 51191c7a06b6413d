/* Stand-in for the platform's data store (the platform is not here): one in-memory store of entity rows. */
package standin;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/** Entity name -> rows; ids unique across the store; callers get copies. */
public final class DataStore {
    private static final String DATE = "yyyy-MM-dd HH:mm:ss";
    private static final String TASK_IND = "pbs_flowrutaskindentry";
    private static Map<String, List<DynamicObject>> data = new LinkedHashMap<String, List<DynamicObject>>();
    private static Map<Long, DynamicObject> index;
    private static int indexed;
    private static long next = 100000L;

    private DataStore() {
    }

    public static synchronized void clear() {
        data = new LinkedHashMap<String, List<DynamicObject>>();
        index = null;
    }

    public static synchronized long nextId() {
        return next++;
    }

    /** Live rows of an entity, for stand-in internals (created empty when absent). */
    public static synchronized List<DynamicObject> rows(String entity) {
        index = null;
        return list(entity);
    }

    private static List<DynamicObject> list(String entity) {
        List<DynamicObject> rows = data.get(entity);
        if (rows == null) {
            rows = new ArrayList<DynamicObject>();
            data.put(entity, rows);
        }
        return rows;
    }

    /** The live row (or entry row) with this id anywhere in the store, or null. */
    public static synchronized DynamicObject find(Object id) {
        Long key = id instanceof Number || id instanceof String ? longOrNull(id) : null;
        if (key == null || key == 0L) {
            return null;
        }
        if (index == null || !index.containsKey(key) && indexed != size()) {
            index = new HashMap<Long, DynamicObject>();
            indexed = size();
            for (List<DynamicObject> rows : data.values()) {
                indexRows(rows);
            }
        }
        return index.get(key);
    }

    private static int size() {
        int n = 0;
        for (List<DynamicObject> rows : data.values()) {
            n += rows.size();
        }
        return n;
    }

    private static void indexRows(Collection<DynamicObject> rows) {
        for (DynamicObject row : rows) {
            Long id = longOrNull(row.get("id"));
            if (id != null && id != 0L && !index.containsKey(id)) {
                index.put(id, row);
            }
            for (String k : row.propertyNames()) {
                if (row.get(k) instanceof DynamicObjectCollection) {
                    indexRows((DynamicObjectCollection) row.get(k));
                }
            }
        }
    }

    public static synchronized Object snapshot() {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<String, List<DynamicObject>>();
        for (Map.Entry<String, List<DynamicObject>> e : data.entrySet()) {
            List<DynamicObject> rows = new ArrayList<DynamicObject>();
            for (DynamicObject row : e.getValue()) {
                rows.add(copy(row));
            }
            copy.put(e.getKey(), rows);
        }
        return copy;
    }

    /** Puts back a snapshot taken by {@link #snapshot()} (used once, by the transaction that took it). */
    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        data = (Map<String, List<DynamicObject>>) snapshot;
        index = null;
    }

    // ---- JSON file ----

    /** Adds the rows of a JSON object (entity -> array of rows; rows and entry rows without id get one); a row with a known id is updated. */
    public static synchronized void load(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        for (int n; (n = reader.read(buf)) > 0; ) {
            sb.append(buf, 0, n);
        }
        if (sb.toString().trim().isEmpty()) {
            return;
        }
        Map<?, ?> json = JSON.parseObject(sb.toString(), Feature.OrderedField);
        List<Object[]> rows = new ArrayList<Object[]>();
        for (Map.Entry<?, ?> e : json.entrySet()) {
            for (Object r : (Collection<?>) e.getValue()) {
                DynamicObject row = fromJson(e.getKey().toString(), (Map<?, ?>) r);
                giveIds(row, false);
                rows.add(new Object[]{e.getKey().toString(), row});
            }
        }
        for (Object[] r : rows) {
            giveIds((DynamicObject) r[1], true);
            store((String) r[0], (DynamicObject) r[1]);
        }
        index = null;
    }

    private static DynamicObject fromJson(String type, Map<?, ?> map) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(type));
        for (Map.Entry<?, ?> e : map.entrySet()) {
            row.set(e.getKey().toString(), fromJsonValue(e.getKey().toString(), e.getValue()));
        }
        return row;
    }

    private static Object fromJsonValue(String key, Object v) {
        if (v instanceof Collection) {
            Collection<?> c = (Collection<?>) v;
            if (c.isEmpty() || c.iterator().next() instanceof Map) {
                DynamicObjectCollection rows = new DynamicObjectCollection(key);
                for (Object r : c) {
                    rows.add(fromJson(key, (Map<?, ?>) r));
                }
                return rows;
            }
            List<Object> list = new ArrayList<Object>();
            for (Object o : c) {
                list.add(fromJsonValue(key, o));
            }
            return list;
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(e.getKey().toString(), fromJsonValue(e.getKey().toString(), e.getValue()));
            }
            return m;
        }
        if (v instanceof Integer || v instanceof Long || v instanceof java.math.BigInteger || v instanceof Short) {
            return ((Number) v).longValue();
        }
        return v instanceof Number ? new BigDecimal(v.toString()) : v;
    }

    /** Writes the whole store as JSON (entries as nested arrays, references as ids). */
    public static synchronized void write(Writer writer) throws IOException {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, List<DynamicObject>> e : data.entrySet()) {
            out.put(e.getKey(), toJsonValue(new ArrayList<Object>(e.getValue()), true));
        }
        writer.write(JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
        writer.flush();
    }

    private static Object toJsonValue(Object v, boolean top) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            if (!top && toLong(d.getPkValue()) != 0L) {
                return d.getPkValue();
            }
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            for (String k : d.propertyNames()) {
                m.put(k, toJsonValue(d.get(k), false));
            }
            return m;
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), toJsonValue(e.getValue(), false));
            }
            return m;
        }
        if (v instanceof Collection || v instanceof Object[]) {
            boolean rows = v instanceof DynamicObjectCollection || top;
            List<Object> list = new ArrayList<Object>();
            for (Object o : v instanceof Collection ? (Collection<?>) v : Arrays.asList((Object[]) v)) {
                list.add(toJsonValue(o, rows));
            }
            return list;
        }
        return v instanceof Date || v instanceof LocaleString ? text(v) : v;
    }

    // ---- save / delete / query ----

    /** Saves copies of the objects (new ids given to rows and entry rows without one); returns the objects. */
    public static synchronized DynamicObject[] save(String entity, DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            giveIds(obj, true);
        }
        for (DynamicObject obj : objs) {
            String name = obj.getDataEntityType().getName();
            store(name == null || "launcher".equals(name) ? entity : name, obj);
        }
        index = null;
        return objs;
    }

    private static void giveIds(DynamicObject obj, boolean assign) {
        long id = toLong(obj.getPkValue());
        if (id == 0L && assign) {
            obj.set("id", nextId());
        } else if (id >= next) {
            next = id + 1;
        }
        for (String k : obj.propertyNames()) {
            Object v = obj.get(k);
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    giveIds(row, assign);
                    if (assign && !row.propertyNames().contains("seq")) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    private static void store(String entity, DynamicObject obj) {
        List<DynamicObject> rows = list(entity);
        long id = toLong(obj.getPkValue());
        if (id >= next) {
            next = id + 1;
        }
        DynamicObject target = null;
        for (DynamicObject row : rows) {
            if (id != 0L && toLong(row.getPkValue()) == id) {
                target = row;
            }
        }
        if (target == null) {
            target = new DynamicObject(new DynamicObjectType(entity));
            rows.add(target);
        }
        for (String k : obj.propertyNames()) {
            if (k.indexOf('.') < 0) {
                target.set(k, storeValue(obj.get(k)));
            }
        }
    }

    private static Object storeValue(Object v) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) v;
            DynamicObjectCollection rows = new DynamicObjectCollection(c.getEntryName());
            for (DynamicObject row : c) {
                DynamicObject r = new DynamicObject(row.getDataEntityType());
                for (String k : row.propertyNames()) {
                    if (k.indexOf('.') < 0) {
                        r.set(k, storeValue(row.get(k)));
                    }
                }
                rows.add(r);
            }
            return rows;
        }
        if (v instanceof DynamicObject && find(((DynamicObject) v).getPkValue()) != null) {
            return ((DynamicObject) v).getPkValue();
        }
        return copyValue(v);
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        Set<DynamicObject> gone = Collections.newSetFromMap(new java.util.IdentityHashMap<DynamicObject, Boolean>());
        for (Object[] hit : match(entity, filters, Collections.<String>emptyList())) {
            gone.add((DynamicObject) hit[0]);
        }
        list(entity).removeAll(gone);
        for (DynamicObject r : TASK_IND.equals(entity) ? gone : Collections.<DynamicObject>emptySet()) {
            find(r.get("rutask")).getDynamicObjectCollection("entryentity").remove(find(r.get("entryid")));
        }
        index = null;
        return gone.size();
    }

    /** Whole rows (copies) matching the filters. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        return query(entity, null, filters, null, 0);
    }

    /**
     * Rows matching the filters, ordered, at most {@code top} (0 = all). With a select list the rows are flat,
     * keyed by the selected names (plus "id"), one per stored row (entry values from its first matching entry row).
     */
    public static synchronized List<DynamicObject> query(String entity, String select, QFilter[] filters,
            String orderBy, int top) {
        List<String[]> fields = fields(select);
        List<DynamicObject> out = new ArrayList<DynamicObject>();
        Set<DynamicObject> done = Collections.newSetFromMap(new IdentityHashMap<DynamicObject, Boolean>());
        for (Object[] hit : select(entity, fields, filters, orderBy, top)) {
            DynamicObject row = (DynamicObject) hit[0];
            if (!done.add(row)) {
                continue; // one object per stored row; its entries are read with getDynamicObjectCollection
            }
            if (fields == null) {
                out.add(copy(row));
                continue;
            }
            DynamicObject flat = new DynamicObject(new DynamicObjectType(entity));
            for (String[] f : fields) {
                flat.set(f[1], copyValue(value(row, hit[1], f[0])));
            }
            if (!flat.propertyNames().contains("id")) {
                flat.set("id", row.get("id"));
            }
            out.add(flat);
        }
        return out;
    }

    /** Like query, as plain maps keyed by the selected names or their "x as y" aliases. */
    public static synchronized List<Map<String, Object>> queryMaps(String entity, String select, QFilter[] filters,
            String orderBy, int top) {
        List<String[]> fields = fields(select);
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Object[] hit : select(entity, fields, filters, orderBy, top)) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            DynamicObject row = (DynamicObject) hit[0];
            for (String[] f : fields == null ? fields(String.join(",", row.propertyNames())) : fields) {
                m.put(f[1], copyValue(value(row, hit[1], f[0])));
            }
            out.add(m);
        }
        return out;
    }

    private static List<String[]> fields(String select) {
        if (select == null || select.trim().isEmpty() || "*".equals(select.trim())) {
            return null;
        }
        List<String[]> fields = new ArrayList<String[]>();
        for (String part : select.split(",")) {
            String[] f = part.trim().split("(?i)\\s+as\\s+");
            if (!f[0].isEmpty()) {
                fields.add(new String[]{f[0].trim(), f[f.length - 1].trim()});
            }
        }
        return fields;
    }

    private static List<Object[]> select(String entity, List<String[]> fields, QFilter[] filters, String orderBy,
            int top) {
        List<String> names = new ArrayList<String>();
        for (String[] f : fields == null ? Collections.<String[]>emptyList() : fields) {
            names.add(f[0]);
        }
        List<Object[]> hits = match(entity, filters, names);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            final List<String[]> keys = new ArrayList<String[]>();
            for (String part : orderBy.split(",")) {
                String p = part.trim();
                boolean desc = p.toLowerCase().endsWith(" desc");
                keys.add(new String[]{p.replaceAll("(?i)\\s+(asc|desc)$", "").trim(), desc ? "d" : "a"});
            }
            Collections.sort(hits, (x, y) -> {
                for (String[] k : keys) {
                    int c = compare(orderValue(x, k[0]), orderValue(y, k[0]));
                    if (c != 0) {
                        return "d".equals(k[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        return top > 0 && hits.size() > top ? new ArrayList<Object[]>(hits.subList(0, top)) : hits;
    }

    private static Object orderValue(Object[] hit, String expr) {
        String[] parts = expr.split("\\s+-\\s+");
        Object a = value((DynamicObject) hit[0], hit[1], parts[0].trim());
        if (parts.length == 1) {
            return a;
        }
        Object b = value((DynamicObject) hit[0], hit[1], parts[1].trim());
        BigDecimal x = number(a instanceof String ? dateOr(a) : a);
        BigDecimal y = number(b instanceof String ? dateOr(b) : b);
        return x == null || y == null ? null : x.subtract(y);
    }

    /** [row, entry context] pairs: rows matching every filter; expanded per entry row of selected entries. */
    private static List<Object[]> match(String entity, QFilter[] filters, List<String> selected) {
        final List<QFilter> fs = new ArrayList<QFilter>();
        Set<String> props = new LinkedHashSet<String>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                fs.add(f);
                f.collectProperties(props);
            }
        }
        List<Object[]> out = new ArrayList<Object[]>();
        for (final DynamicObject row : TASK_IND.equals(entity) ? taskIndRows() : list(entity)) {
            List<String> shown = entries(row, selected);
            Set<String> all = new LinkedHashSet<String>(entries(row, props));
            all.addAll(shown);
            Set<List<Object>> seen = new HashSet<List<Object>>();
            for (final Map<String, DynamicObject> ctx : combos(row, new ArrayList<String>(all))) {
                boolean ok = true;
                for (QFilter f : fs) {
                    ok = ok && f.test(p -> value(row, ctx, p));
                }
                List<Object> key = new ArrayList<Object>();
                for (String e : shown) {
                    key.add(ctx.get(e));
                }
                if (ok && seen.add(key)) {
                    out.add(new Object[]{row, ctx});
                }
            }
        }
        return out;
    }

    /** pbs_flowrutaskindentry is read as a view of the indicator entries of pbs_flowrutask rows. */
    private static List<DynamicObject> taskIndRows() {
        List<DynamicObject> out = new ArrayList<DynamicObject>();
        for (DynamicObject task : list("pbs_flowrutask")) {
            for (Object e : task.get("entryentity") instanceof Collection ? (Collection<?>) task.get("entryentity") : Collections.emptyList()) {
                DynamicObject r = new DynamicObject(new DynamicObjectType(TASK_IND));
                r.set("id", ((DynamicObject) e).get("id"));
                r.set("entryid", ((DynamicObject) e).get("id"));
                r.set("rutask", task.get("id"));
                r.set("indicator", ((DynamicObject) e).get("indicatorid"));
                r.set("areareg", ((DynamicObject) e).get("arearegid"));
                out.add(r);
            }
        }
        return out;
    }

    private static List<String> entries(DynamicObject row, Collection<String> fields) {
        List<String> out = new ArrayList<String>();
        for (String f : fields) {
            int dot = f.indexOf('.');
            String head = dot > 0 ? f.substring(0, dot) : null;
            if (head != null && !out.contains(head) && row.get(head) instanceof DynamicObjectCollection) {
                out.add(head);
            }
        }
        return out;
    }

    private static List<Map<String, DynamicObject>> combos(DynamicObject row, List<String> entries) {
        List<Map<String, DynamicObject>> out = new ArrayList<Map<String, DynamicObject>>();
        out.add(new HashMap<String, DynamicObject>());
        for (String e : entries) {
            List<DynamicObject> rows = new ArrayList<DynamicObject>((DynamicObjectCollection) row.get(e));
            if (rows.isEmpty()) {
                rows.add(null);
            }
            List<Map<String, DynamicObject>> next = new ArrayList<Map<String, DynamicObject>>();
            for (Map<String, DynamicObject> m : out) {
                for (DynamicObject r : rows) {
                    Map<String, DynamicObject> c = new HashMap<String, DynamicObject>(m);
                    c.put(e, r);
                    next.add(c);
                }
            }
            out = next;
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Object value(DynamicObject row, Object ctx, String path) {
        int dot = path.indexOf('.');
        Map<String, DynamicObject> c = (Map<String, DynamicObject>) ctx;
        if (dot > 0 && c.containsKey(path.substring(0, dot))) {
            DynamicObject entry = c.get(path.substring(0, dot));
            return entry == null ? null : entry.get(path.substring(dot + 1));
        }
        return row.get(path);
    }

    // ---- references, copies and value conversions ----

    /** Reads {@code rest} of the row a reference value (id, DynamicObject or Map) points at. */
    public static Object follow(Object ref, String rest) {
        if (ref == null || ref instanceof Collection) {
            return null;
        }
        boolean held = ref instanceof DynamicObject || ref instanceof Map;
        DynamicObject d = held ? toObject(ref) : find(ref);
        Object r = d == null ? null : d.get(rest);
        if (r == null && held) {
            DynamicObject stored = find(refId(ref));
            r = stored == null ? null : stored.get(rest);
        }
        return r == null && "id".equals(rest) ? refId(ref) : r;
    }

    /** A reference value as an object: held objects as they are, ids as a copy of the stored row. */
    public static DynamicObject toObject(Object v) {
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof Map) {
            DynamicObject d = new DynamicObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                d.set(String.valueOf(e.getKey()), e.getValue());
            }
            return d;
        }
        Long id = longOrNull(v);
        if (id == null || id == 0L || v instanceof Collection) {
            return null;
        }
        DynamicObject stored = find(id);
        return stored != null ? copy(stored) : new DynamicObject(null, id);
    }

    private static Object refId(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof Map ? ((Map<?, ?>) v).get("id") : v;
    }

    public static DynamicObject copy(DynamicObject d) {
        DynamicObject c = new DynamicObject(new DynamicObjectType(d.getDataEntityType().getName()));
        for (String k : d.propertyNames()) {
            c.set(k, copyValue(d.get(k)));
        }
        return c;
    }

    private static Object copyValue(Object v) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getEntryName());
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(copy(row));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v);
        }
        if (v instanceof Map) {
            return new LinkedHashMap<Object, Object>((Map<?, ?>) v);
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    public static long toLong(Object v) {
        v = refId(v);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    private static Long longOrNull(Object v) {
        try {
            return v == null ? null : toLong(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        for (String p : new String[]{DATE, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(p).parse(s);
            } catch (ParseException e) {
                // try the next form
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    private static Object dateOr(Object v) {
        try {
            return toDate(v);
        } catch (IllegalArgumentException e) {
            return v;
        }
    }

    /** Text of a value: dates as "yyyy-MM-dd HH:mm:ss", references as their id. */
    public static String text(Object v) {
        v = refId(v);
        if (v instanceof Date) {
            return new SimpleDateFormat(DATE).format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v == null ? null : v.toString();
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v == null ? "" : v.toString().trim();
        if (s.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(s);
        }
        return "true".equalsIgnoreCase(s) ? BigDecimal.ONE : "false".equalsIgnoreCase(s) ? BigDecimal.ZERO : null;
    }

    /** Compares two values: as dates when one is a date, as numbers when both are, else as text (null = 0 / ""). */
    public static int compare(Object a, Object b) {
        a = refId(a);
        b = refId(b);
        if (a instanceof Date || b instanceof Date) {
            a = dateOr(a);
            b = dateOr(b);
            if ((a == null || a instanceof Date) && (b == null || b instanceof Date)) {
                return Long.compare(a == null ? Long.MIN_VALUE : ((Date) a).getTime(),
                        b == null ? Long.MIN_VALUE : ((Date) b).getTime());
            }
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && (y != null || b == null)) {
            return y == null ? x.signum() : x.compareTo(y);
        }
        if (y != null && a == null) {
            return -y.signum();
        }
        String s = a == null ? "" : text(a);
        String t = b == null ? "" : text(b);
        return s.compareTo(t);
    }

    /** A SQL like pattern as a regular expression. */
    public static String likeRegex(String like) {
        StringBuilder sb = new StringBuilder();
        for (char ch : like.toCharArray()) {
            sb.append(ch == '%' ? ".*" : ch == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(ch)));
        }
        return sb.toString();
    }
}
