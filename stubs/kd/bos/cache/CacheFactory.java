/* Stand-in for the platform's CacheFactory (the platform is not here): entries kept per region in the data store, expiring after their timeout. */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.DataStore;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new HashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        DistributeSessionlessCache cache = regions.get(region);
        if (cache == null) {
            cache = new RegionCache(region);
            regions.put(region, cache);
        }
        return cache;
    }

    /** Entries are rows of "standin_cache" in the store (region, key, value: a String or a List of Strings, expiry millis), so they outlive one start as a distributed cache outlives a process. */
    private static final class RegionCache implements DistributeSessionlessCache {
        private final String region;

        RegionCache(String region) {
            this.region = region;
        }

        private Object live(String key) {
            for (Iterator<DynamicObject> it = DataStore.rows("standin_cache").iterator(); it.hasNext(); ) {
                DynamicObject row = it.next();
                if (region.equals(row.getString("region")) && key.equals(row.getString("key"))) {
                    if (row.getLong("expiry") >= System.currentTimeMillis()) {
                        return row.get("value");
                    }
                    it.remove();
                }
            }
            return null;
        }

        private void keep(String key, Object value, int timeoutSeconds) {
            remove(key);
            DynamicObject row = new DynamicObject(new DynamicObjectType("standin_cache"));
            row.set("id", DataStore.nextId());
            row.set("region", region);
            row.set("key", key);
            row.set("value", value);
            row.set("expiry", System.currentTimeMillis() + timeoutSeconds * 1000L);
            DataStore.rows("standin_cache").add(row);
        }

        @Override
        public Object get(String key) {
            synchronized (DataStore.class) {
                Object v = live(key);
                return v instanceof String ? v : null;
            }
        }

        @Override
        public void put(String key, String value, int timeoutSeconds) {
            synchronized (DataStore.class) {
                keep(key, value, timeoutSeconds);
            }
        }

        @Override
        public void remove(String key) {
            synchronized (DataStore.class) {
                DataStore.rows("standin_cache").removeIf(r -> region.equals(r.getString("region")) && key.equals(r.getString("key")));
            }
        }

        @Override
        public String[] getList(String key) {
            synchronized (DataStore.class) {
                Object v = live(key);
                return v instanceof List ? ((List<?>) v).stream().map(String::valueOf).toArray(String[]::new) : null;
            }
        }

        @Override
        public void addList(String key, String[] items, int timeoutSeconds) {
            synchronized (DataStore.class) {
                Object v = live(key);
                List<String> list = new ArrayList<String>();
                if (v instanceof List) {
                    for (Object o : (List<?>) v) {
                        list.add(String.valueOf(o));
                    }
                }
                list.addAll(Arrays.asList(items));
                keep(key, list, timeoutSeconds);
            }
        }
    }
}
