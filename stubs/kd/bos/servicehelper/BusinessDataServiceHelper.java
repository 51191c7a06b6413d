/* Stand-in for the platform's BusinessDataServiceHelper (the platform is not here); written from how this module calls it. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.query(entityName, selectProperties, filters, null, 0).toArray(new DynamicObject[0]);
    }

    /** The type is a BasedataEntityType: the only caller casts it to one. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new BasedataEntityType(entityName));
    }
}
