/* Stand-in for the hrcs app's services (the app is not here); answers from its rows in the shared store.
 * Reads/writes:
 *  hrcs_strategy    adminorg, hrbu (HR org id; the nearest strategy up the haos_adminorg tree applies)
 *  hrcs_datarule    user, entitynum, property, value (a user's rows on an entity OR together; none = no limit)
 *  hrcs_prompt      formid, number, content (@field@ in content is filled from the data object)
 *  hrcs_msgconsume* the fields of each updateConsumeMsgInfo map (the row with the map's "id" is updated)
 */
package standin.apps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import standin.DataStore;

public final class HrcsApp {
    private HrcsApp() {
    }

    public static Object invoke(String service, String method, Object[] a) {
        switch (service + "." + method) {
            case "IHRCSStrategyService.getHrbuFromManageEmpStrategy": return hrbu(AppData.id(a[0]));
            case "IHRCSDataPermissionService.getDataRule": return rule(AppData.id(a[0]), (String) a[2]);
            case "IHRCSDataPermissionService.matchDataRule": return match(AppData.id(a[0]), (String) a[2], (QFilter[]) a[4]);
            case "IHRCSService.queryPromptForString":
                return a.length == 2 ? prompts((Map<?, ?>) a[0], (Map<?, ?>) a[1]) : new ArrayList<>(prompts((String) a[0], (String) a[1], (DynamicObject) a[2]));
            case "IHRCSMsgService.updateConsumeMsgInfo": return consume((Map<?, ?>) a[0]);
            default: throw AppData.unknown("hrcs", service, method);
        }
    }

    private static Map<String, Object> hrbu(long org) {
        Map<String, Object> out = new LinkedHashMap<>();
        Set<Long> seen = new HashSet<>();
        for (; org != 0L && seen.add(org) && out.isEmpty(); org = HaosApp.parent(org)) {
            for (DynamicObject s : AppData.where("hrcs_strategy", "adminorg", Collections.singletonList(org))) {
                long id = s.getLong("hrbu");
                DynamicObject row = DataStore.find(id);
                DynamicObject hrbu = row != null ? AppData.copy(row.getDataEntityType().getName(), id)
                        : new DynamicObject(new DynamicObjectType("bos_org"));
                hrbu.set("id", id);
                out.put("hrbu", hrbu);
            }
        }
        return out;
    }

    /** The user's rule on the entity: property in (values), OR-ed across properties; null when none. */
    private static QFilter rule(long user, String entity) {
        Map<String, List<Object>> values = new LinkedHashMap<>();
        for (DynamicObject r : AppData.where("hrcs_datarule", "user", Collections.singletonList(user))) {
            if (entity != null && entity.equals(r.getString("entitynum"))) {
                String p = r.getString("property");
                if (!values.containsKey(p)) {
                    values.put(p, new ArrayList<>());
                }
                values.get(p).add(r.get("value"));
            }
        }
        QFilter f = null;
        for (Map.Entry<String, List<Object>> e : values.entrySet()) {
            f = f == null ? new QFilter(e.getKey(), "in", e.getValue()) : f.or(e.getKey(), "in", e.getValue());
        }
        return f;
    }

    /** Every row of the entity matching the filters -> whether it also passes the user's rule. */
    private static Map<Object, Boolean> match(long user, String entity, QFilter[] filters) {
        List<QFilter> base = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                base.add(f);
            }
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        QFilter rule = rule(user, entity);
        Set<Long> allowed = new HashSet<>();
        if (rule != null) {
            List<QFilter> withRule = new ArrayList<>(base);
            withRule.add(rule);
            for (DynamicObject r : helper.query("id", withRule.toArray(new QFilter[0]))) {
                allowed.add(r.getLong("id"));
            }
        }
        Map<Object, Boolean> out = new LinkedHashMap<>();
        for (DynamicObject r : helper.query("id", base.toArray(new QFilter[0]))) {
            out.put(r.getLong("id"), rule == null || allowed.contains(r.getLong("id")));
        }
        return out;
    }

    private static Set<String> prompts(String formId, String number, DynamicObject data) {
        Set<String> out = new LinkedHashSet<>();
        for (DynamicObject p : AppData.rows("hrcs_prompt")) {
            if (formId != null && formId.equals(p.getString("formid")) && number != null && number.equals(p.getString("number"))) {
                String text = String.valueOf(p.getString("content"));
                for (String f : data == null ? Collections.<String>emptySet() : data.propertyNames()) {
                    text = text.replace("@" + f + "@", String.valueOf(data.get(f)));
                }
                out.add(text);
            }
        }
        return out;
    }

    private static Map<String, Map<String, Set<String>>> prompts(Map<?, ?> numbers, Map<?, ?> data) {
        Map<String, Map<String, Set<String>>> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : numbers.entrySet()) {
            Map<String, Set<String>> perForm = new LinkedHashMap<>();
            Collection<?> asked = (Collection<?>) e.getValue();
            // no control named: every prompt of the form
            for (Object n : asked.isEmpty() ? AppData.rows("hrcs_prompt").stream().filter(p -> e.getKey().equals(p.getString("formid")))
                    .map(p -> p.getString("number")).collect(Collectors.toSet()) : asked) {
                perForm.put((String) n, prompts((String) e.getKey(), (String) n, (DynamicObject) data.get(e.getKey())));
            }
            out.put((String) e.getKey(), perForm);
        }
        return out;
    }

    private static Object consume(Map<?, ?> info) {
        DynamicObject row = AppData.row("hrcs_msgconsume", info.get("id"));
        row = row != null ? row : AppData.newRow("hrcs_msgconsume");
        for (Map.Entry<?, ?> e : info.entrySet()) {
            if (!"id".equals(e.getKey())) {
                row.set(String.valueOf(e.getKey()), e.getValue());
            }
        }
        return null;
    }
}
