/* Stand-in for the hspm app's services (the app is not here); answers from its rows in the shared store.
 * Reads:
 *  hspm_ermanfile  id, depemp (-> hrpi_depemp), person, and any card fields (replied as field -> value)
 */
package standin.apps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class HspmApp {
    private static final String FILE = "hspm_ermanfile";

    private HspmApp() {
    }

    public static Object invoke(String service, String method, Object[] a) {
        switch (service + "." + method) {
            case "IHSPMService.getCardFields":
                List<Map<String, Object>> out = new ArrayList<>();
                for (DynamicObject f : AppData.where(FILE, "id", AppData.ids(a[0]))) {
                    out.add(AppData.map(f));
                }
                return out;
            case "IHSPMService.getErmanFileByDepempId":
                List<Long> ids = new ArrayList<>();
                for (DynamicObject f : AppData.where(FILE, "depemp", AppData.ids(a[0]))) {
                    ids.add(f.getLong("id"));
                }
                return AppData.copies(FILE, ids);
            default: throw AppData.unknown("hspm", service, method);
        }
    }
}
