/* Stand-in for the platform's ORM (the platform is not here); written from how this module calls it. */
package kd.bos.orm;

import standin.DataStore;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return DataStore.nextId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.nextId();
        }
        return ids;
    }
}
