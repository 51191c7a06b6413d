/* Stand-in for the platform's IDService (the platform is not here); written from how this module calls it. */
package kd.bos.id;

import standin.DataStore;

public class IDService {
    private static final IDService INSTANCE = new IDService();

    public static IDService get() {
        return INSTANCE;
    }

    public long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.nextId();
        }
        return ids;
    }
}
