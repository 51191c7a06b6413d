/* Stand-in for the platform's CacheFactory (the platform is not here): one in-memory map per region, entries expire after their timeout. */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new HashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        DistributeSessionlessCache cache = regions.get(region);
        if (cache == null) {
            cache = new RegionCache();
            regions.put(region, cache);
        }
        return cache;
    }

    /** Values are a String or a List<String>; each key keeps its expiry time in millis. */
    private static final class RegionCache implements DistributeSessionlessCache {
        private final Map<String, Object> values = new HashMap<>();
        private final Map<String, Long> expiry = new HashMap<>();

        private Object live(String key) {
            Long until = expiry.get(key);
            if (until != null && until < System.currentTimeMillis()) {
                values.remove(key);
                expiry.remove(key);
            }
            return values.get(key);
        }

        private void keep(String key, Object value, int timeoutSeconds) {
            values.put(key, value);
            expiry.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
        }

        @Override
        public synchronized Object get(String key) {
            Object v = live(key);
            return v instanceof String ? v : null;
        }

        @Override
        public synchronized void put(String key, String value, int timeoutSeconds) {
            keep(key, value, timeoutSeconds);
        }

        @Override
        public synchronized void remove(String key) {
            values.remove(key);
            expiry.remove(key);
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized String[] getList(String key) {
            Object v = live(key);
            return v instanceof List ? ((List<String>) v).toArray(new String[0]) : null;
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized void addList(String key, String[] items, int timeoutSeconds) {
            Object v = live(key);
            List<String> list = v instanceof List ? (List<String>) v : new ArrayList<String>();
            list.addAll(Arrays.asList(items));
            keep(key, list, timeoutSeconds);
        }
    }
}
