/* Stand-in for the haos app's services (the app is not here); answers from its rows in the shared store.
 * Reads:
 *  haos_adminorg  id, name, number, parentorg, enable ("0" = disabled), bsed, bsled (validity dates; empty = open)
 */
package standin.apps;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public final class HaosApp {
    private static final String ORG = "haos_adminorg";

    private HaosApp() {
    }

    public static Object invoke(String service, String method, Object[] a) {
        if ("IHAOSBatchAdminOrgInfoQueryService.batchGetAllSubOrg".equals(service + "." + method)) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Long id : subOrgIds(AppData.ids(a[0]), (Date) a[1])) {
                out.add(AppData.map(AppData.row(ORG, id)));
            }
            return out;
        }
        throw AppData.unknown("haos", service, method);
    }

    static long parent(long org) {
        DynamicObject row = AppData.row(ORG, org);
        return row == null ? 0L : row.getLong("parentorg");
    }

    /** Ids of every org below the given ones (not themselves) that is enabled and valid on the date. */
    static Set<Long> subOrgIds(List<Long> roots, Date date) {
        Set<Long> out = new LinkedHashSet<>();
        List<Long> level = new ArrayList<>(roots);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject o : AppData.where(ORG, "parentorg", level)) {
                Date from = o.getDate("bsed");
                Date to = o.getDate("bsled");
                boolean valid = !"0".equals(o.getString("enable")) && (from == null || !from.after(date))
                        && (to == null || !to.before(date));
                if (valid && !roots.contains(o.getLong("id")) && out.add(o.getLong("id"))) {
                    next.add(o.getLong("id"));
                }
            }
            level = next;
        }
        return out;
    }
}
