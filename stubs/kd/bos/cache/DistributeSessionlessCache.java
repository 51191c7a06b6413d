/* Stand-in for the platform's DistributeSessionlessCache (the platform is not here); written from how this module calls it. */
package kd.bos.cache;

public interface DistributeSessionlessCache {
    Object get(String key);

    void put(String key, String value, int timeoutSeconds);

    void remove(String key);

    String[] getList(String key);

    void addList(String key, String[] values, int timeoutSeconds);
}
