/* Stand-in for the host platform's start (the platform is not here): loads the preset data and a
 * data file, sets the current user, runs one command as the host would, waits for MQ deliveries,
 * prints the result as JSON and writes the store back to the data file. */
package standin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.UpgradeResult;
import kd.opmc.pbs.business.ServiceFactory;

public final class Launcher {
    private static final String[] PACKAGES = {"", "kd.opmc.pbs.business.task.", "kd.opmc.pbs.business.upgrade."};

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        Path data = null;
        long user = 0L;
        while (rest.size() > 1 && rest.get(0).startsWith("--")) {
            String opt = rest.remove(0);
            String value = rest.remove(0);
            if ("--data".equals(opt)) {
                data = Paths.get(value);
            } else if ("--user".equals(opt)) {
                user = Long.parseLong(value);
            } else {
                throw new IllegalArgumentException("unknown option " + opt);
            }
        }
        if (rest.isEmpty()) {
            System.err.println("usage: [--data FILE] [--user ID] call|task|upgrade|callback ...");
            System.exit(2);
        }
        Object result = run(data, user, rest.remove(0), rest);
        System.out.println(JSON.toJSONString(plain(result), SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteNonStringKeyAsString));
        System.exit(0);
    }

    /** Loads the data, runs one command with the given user, waits for MQ and writes the data back. */
    public static Object run(Path data, long user, String command, List<String> args) throws Exception {
        DataStore.clear();
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream("preset-data.json")) {
            if (in != null) {
                DataStore.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        if (data != null && Files.exists(data)) {
            try (Reader in = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
                DataStore.load(in);
            }
        }
        RequestContext.get().setCurrUserId(user);
        Object result;
        try {
            result = dispatch(command, args);
        } finally {
            MQBroker.awaitIdle();
            if (data != null) {
                try (Writer out = Files.newBufferedWriter(data, StandardCharsets.UTF_8)) {
                    DataStore.write(out);
                }
            }
        }
        return result;
    }

    private static Object dispatch(String command, List<String> args) throws Exception {
        switch (command) {
            case "call":
                return call(args.get(0), args.get(1), args.subList(2, args.size()));
            case "task":
                AbstractTask task = (AbstractTask) classFor(args.get(0)).newInstance();
                Map<String, Object> params = args.size() > 1 ? JSON.parseObject(args.get(1)) : new HashMap<>();
                task.execute(RequestContext.get(), params);
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("progress", task.getProgressLog());
                out.put("customData", task.getCustomData());
                return out;
            case "upgrade":
                Object service = classFor(args.get(0)).newInstance();
                Method upgrade = service.getClass().getMethod("afterExecuteSqlWithResult", String.class,
                        String.class, String.class, String.class);
                UpgradeResult upgraded = (UpgradeResult) upgrade.invoke(service, "", "", args.get(1), "");
                Map<String, Object> res = new LinkedHashMap<>();
                res.put("success", upgraded.isSuccess());
                res.put("el", upgraded.getEl());
                res.put("errorInfo", upgraded.getErrorInfo());
                return res;
            case "callback":
                List<String> callArgs = new ArrayList<>(args.subList(1, args.size()));
                if (callArgs.size() < 2) {
                    callArgs.add("{}");
                }
                String method = "success".equals(args.get(0)) ? "subSuccessMsgInfo" : "subFailMsgInfo";
                return call("MessageCenterCallBackService", method, callArgs);
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    private static Class<?> classFor(String name) throws ClassNotFoundException {
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(name);
    }

    /** Calls a ServiceFactory service, or a public static method of a class given by its full name. */
    private static Object call(String name, String methodName, List<String> jsonArgs) throws Exception {
        boolean isStatic = name.contains(".");
        Class<?> type = isStatic ? Class.forName(name) : null;
        Object target = isStatic ? null : ServiceFactory.getService(name);
        if (!isStatic) {
            type = target.getClass();
        }
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == jsonArgs.size()
                    && Modifier.isStatic(method.getModifiers()) == isStatic) {
                Type[] types = method.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                try {
                    for (int i = 0; i < types.length; i++) {
                        values[i] = convert(JSON.parse(jsonArgs.get(i)), types[i]);
                    }
                } catch (RuntimeException e) {
                    continue; // an overload whose parameter types do not fit the JSON
                }
                Object result = method.invoke(target, values);
                return method.getReturnType() == void.class ? "done" : result;
            }
        }
        throw new NoSuchMethodException(name + "." + methodName + " with " + jsonArgs.size() + " arguments");
    }

    /** JSON to a parameter type; JSON objects become rows (a stored row when the id is known). */
    private static Object convert(Object json, Type type) throws Exception {
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        if (json == null) {
            return raw.isPrimitive() ? TypeUtils.cast(0, raw, ParserConfig.getGlobalInstance()) : null;
        }
        if (raw == DynamicObject.class) {
            return row((JSONObject) json);
        }
        if (raw == kd.bos.orm.query.QFilter.class) { // {"property","cp","value"}, as a form builds it
            JSONObject f = (JSONObject) json;
            return new kd.bos.orm.query.QFilter(f.getString("property"), f.getString("cp"), f.get("value"));
        }
        if (raw == DynamicObjectCollection.class) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object item : (JSONArray) json) {
                rows.add(row((JSONObject) item));
            }
            return rows;
        }
        if (raw.isArray() && raw.getComponentType() == DynamicObject.class) {
            JSONArray items = (JSONArray) json;
            Object rows = Array.newInstance(DynamicObject.class, items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(rows, i, row(items.getJSONObject(i)));
            }
            return rows;
        }
        if (Collection.class.isAssignableFrom(raw) && type instanceof ParameterizedType
                && ((ParameterizedType) type).getActualTypeArguments()[0] == DynamicObject.class) {
            List<DynamicObject> rows = new ArrayList<>();
            for (Object item : (JSONArray) json) {
                rows.add(row((JSONObject) item));
            }
            return rows;
        }
        if (Map.class.isAssignableFrom(raw) && type instanceof ParameterizedType
                && ((ParameterizedType) type).getActualTypeArguments()[1] == DynamicObject.class) {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) json).entrySet()) {
                rows.put(convert(e.getKey(), ((ParameterizedType) type).getActualTypeArguments()[0]), row((JSONObject) e.getValue()));
            }
            return rows;
        }
        if (json instanceof JSONObject && Collection.class.isAssignableFrom(raw)) {
            throw new IllegalArgumentException("a JSON object is no list"); // picks the Map overload
        }
        if (json instanceof JSONArray && !Collection.class.isAssignableFrom(raw) && !raw.isArray() && raw != Object.class) {
            throw new IllegalArgumentException("a JSON array is no single value"); // picks the List overload
        }
        Type item = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : null;
        if (Collection.class.isAssignableFrom(raw) && item instanceof Class && builderOf((Class<?>) item) != null) {
            List<Object> items = new ArrayList<>();
            for (Object o : (JSONArray) json) {
                items.add(convert(o, item));
            }
            return items;
        }
        Method builderOf = json instanceof JSONObject ? builderOf(raw) : null;
        if (builderOf != null) {
            // a value object built through its static builder(): each JSON field names a builder method
            Object builder = builderOf.invoke(null);
            for (Map.Entry<String, Object> field : ((JSONObject) json).entrySet()) {
                for (Method m : builder.getClass().getMethods()) {
                    if (m.getName().equals(field.getKey()) && m.getParameterCount() == 1) {
                        m.invoke(builder, convert(field.getValue(), m.getGenericParameterTypes()[0]));
                    }
                }
            }
            return builder.getClass().getMethod("build").invoke(builder);
        }
        try {
            if (json instanceof JSONObject && Map.class.isAssignableFrom(raw) && item != null
                    && ((ParameterizedType) type).getActualTypeArguments()[1] == Object.class) {
                return longs(json); // the platform's callers hold ids in such maps as Long
            }
            return TypeUtils.cast(json, type, ParserConfig.getGlobalInstance());
        } catch (RuntimeException e) {
            // beans without a no-argument constructor (e.g. SendMessageDTO): the JSON fields are set directly
            return com.alibaba.fastjson2.JSON.parseObject(JSON.toJSONString(json), type,
                    com.alibaba.fastjson2.JSONReader.Feature.FieldBased);
        }
    }

    /** Whole numbers inside JSON as Long. */
    private static Object longs(Object json) {
        if (json instanceof Integer) {
            return Long.valueOf((Integer) json);
        }
        if (json instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) json).entrySet()) {
                e.setValue(longs(e.getValue()));
            }
        } else if (json instanceof JSONArray) {
            JSONArray a = (JSONArray) json;
            for (int i = 0; i < a.size(); i++) {
                a.set(i, longs(a.get(i)));
            }
        }
        return json;
    }

    private static Method builderOf(Class<?> type) {
        try {
            Method m = type.getMethod("builder");
            return Modifier.isStatic(m.getModifiers()) ? m : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static DynamicObject row(JSONObject json) {
        Object id = json.get("id");
        DynamicObject stored = id == null ? null : DataStore.find(((Number) id).longValue());
        stored = stored == null ? null : DataStore.copy(stored);
        DynamicObject row = stored != null ? stored : new DynamicObject(new DynamicObjectType("launcher"));
        for (Map.Entry<String, Object> field : json.entrySet()) {
            Object value = field.getValue();
            if (value instanceof JSONObject) {
                value = row((JSONObject) value);
            } else if (value instanceof Integer) {
                value = ((Integer) value).longValue();
            } else if (value instanceof JSONArray && ((JSONArray) value).stream().allMatch(JSONObject.class::isInstance)) {
                DynamicObjectCollection entries = new DynamicObjectCollection(field.getKey());
                for (Object item : (JSONArray) value) {
                    entries.add(row((JSONObject) item));
                }
                value = entries;
            }
            row.set(field.getKey(), value);
        }
        return row;
    }

    /** Rows, collections, arrays and dates to plain JSON values. */
    static Object plain(Object value) {
        if (value instanceof DataRowSet) {
            return plain(((DataRowSet) value).maps());
        }
        if (value instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (String name : row.propertyNames()) {
                map.put(name, plain(row.get(name)));
            }
            return map;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(plain(item));
            }
            return list;
        }
        if (value != null && value.getClass().isArray() && !(value instanceof byte[])) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(plain(Array.get(value, i)));
            }
            return list;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value;
    }
}
