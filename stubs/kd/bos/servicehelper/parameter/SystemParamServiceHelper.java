/* Stand-in for the platform's SystemParamServiceHelper (the platform is not here): parameters are "bos_appparam" rows. */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import standin.DataStore;

public final class SystemParamServiceHelper {
    /** Other properties of the rows with the app id and org id (and view type, when the row has one). */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> result = new HashMap<>();
        for (DynamicObject row : DataStore.rows("bos_appparam")) {
            String viewType = row.getString("viewtype");
            if (String.valueOf(param.getAppId()).equals(row.getString("appid")) && row.getLong("orgid") == param.getOrgId()
                    && (viewType == null || viewType.isEmpty() || viewType.equals(param.getViewType()))) {
                for (String name : row.propertyNames()) {
                    if (!"id".equals(name) && !"appid".equals(name) && !"orgid".equals(name) && !"viewtype".equals(name)) {
                        result.put(name, row.get(name));
                    }
                }
            }
        }
        return result;
    }
}
