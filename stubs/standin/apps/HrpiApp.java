/* Stand-in for the hrpi app's services (the app is not here); answers from its rows in the shared store.
 * Reads:
 *  hrpi_person       id, name, number, user (bos_user id)
 *  hrpi_depemp       id, person, employee, adminorg, position, ismaincharge, businessstatus ("1" or empty = active)
 *  hrpi_empposorgrel id, person, depemp, isprimary ("1" = primary)
 *  hrpi_employee     id, person, number, startdate
 *  haos_adminorg     id, parentorg (sub-orgs; a superior is the nearest main charge up the org tree)
 * Map replies name fields as stored; "success"/"data" wrap the batch ones. Request maps take id lists
 * under "person", "depemp", "employee".
 */
package standin.apps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class HrpiApp {
    private static final String DEPEMP = "hrpi_depemp";
    private static final String REL = "hrpi_empposorgrel";

    private HrpiApp() {
    }

    public static Object invoke(String service, String method, Object[] a) {
        switch (service + "." + method) {
            case "IHRPIDepempService.getDepemp": return AppData.map(AppData.row(DEPEMP, a[0]));
            case "IHRPIDepempService.getDepempIds": return depempIds(AppData.row(DEPEMP, a[0]));
            case "IHRPIDepempService.getEmpOrgrel": return AppData.map(AppData.row(REL, a[0]));
            case "IHRPIDepempService.listDataEmpOrgrelDys":
                return new ArrayList<>(Arrays.asList(AppData.copies(REL, ids(AppData.where(REL, "depemp", (List<?>) a[0])))));
            case "IHRPIDepempService.listDepEmpInfo": return depempInfo((List<?>) a[0]);
            case "IHRPIDepempService.listEmpOrgRelGroup": return relGroup((Map<?, ?>) a[0]);
            case "IHRPIWorkRoleService.getDirectSuperiorByDepempId": return superiors(a[0], false);
            case "IHRPIWorkRoleService.getDirectSuperior": return superiors(a[0], true);
            case "IHRPIWorkRoleService.getMainChargeInfoByOrg": return charges((List<?>) a[0]);
            case "IHRPIPersonService.getActivePersonByOrg": return activeByOrg(a[0]);
            case "IHRPIPersonService.getUserIdByPersonInfo": return users((Map<?, ?>) a[0]);
            case "IHRPIPersonService.getPersonBaseInfo": return AppData.map(AppData.row("hrpi_person", a[0]));
            case "IHRPIPersonService.getPersonInfo": return personInfo(a[0]);
            case "IHRPIPersonService.getAllUsersOfPosition": return positionPersons((List<?>) a[1]);
            case "IHRPIEmployeeService.getEmployee": return AppData.map(AppData.row("hrpi_employee", a[0]));
            case "IHRPIEmployeeService.listPersonServiceAgeWithIds": return serviceAge((Map<?, ?>) a[0]);
            case "IHRPIEmployeeService.listEmpJobRel": return jobRel((List<?>) a[0], a.length > 1 ? (QFilter) a[1] : null);
            default: throw AppData.unknown("hrpi", service, method);
        }
    }

    private static List<Long> ids(List<DynamicObject> rows) {
        List<Long> out = new ArrayList<>();
        for (DynamicObject r : rows) {
            out.add(r.getLong("id"));
        }
        return out;
    }

    private static boolean active(DynamicObject d) {
        String s = d.getString("businessstatus");
        return s == null || s.isEmpty() || "1".equals(s);
    }

    /** The person's primary relation (isprimary "1"), else the first one. */
    private static DynamicObject primaryRel(long person) {
        DynamicObject first = null;
        for (DynamicObject r : AppData.where(REL, "person", Collections.singletonList(person))) {
            if ("1".equals(r.getString("isprimary"))) {
                return r;
            }
            first = first == null ? r : first;
        }
        return first;
    }

    private static DynamicObject primaryDepemp(long person) {
        DynamicObject d = AppData.ref(primaryRel(person), "depemp");
        List<DynamicObject> all = AppData.where(DEPEMP, "person", Collections.singletonList(person));
        return d != null ? d : all.isEmpty() ? null : all.get(0);
    }

    private static Map<String, Long> depempIds(DynamicObject d) {
        Map<String, Long> m = new LinkedHashMap<>();
        if (d != null) {
            for (String f : new String[]{"id", "person", "employee", "adminorg", "position"}) {
                m.put("id".equals(f) ? "depemp" : f, d.getLong(f));
            }
            List<DynamicObject> rels = AppData.where(REL, "depemp", Collections.singletonList(d.getLong("id")));
            m.put("empposorgrel", rels.isEmpty() ? 0L : rels.get(0).getLong("id"));
        }
        return m;
    }

    private static Map<String, Object> depempInfo(List<?> params) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Object p : params) {
            DynamicObject d = AppData.row(DEPEMP, ((Map<?, ?>) p).get("depemp"));
            if (d != null) {
                data.add(AppData.map(d));
            }
        }
        return AppData.result(data);
    }

    private static Map<String, Object> relGroup(Map<?, ?> params) {
        Map<Long, Map<String, Long>> data = new LinkedHashMap<>();
        for (DynamicObject d : AppData.where(DEPEMP, "id", (List<?>) params.get("depemp"))) {
            Map<String, Long> ids = depempIds(d);
            DynamicObject primary = primaryRel(d.getLong("person"));
            ids.put("primaryempposorgrel", primary == null ? 0L : primary.getLong("id"));
            data.put(d.getLong("id"), ids);
        }
        return AppData.result(data);
    }

    /** A depemp as a reply map; keys are the field names plus the suffix (".id" for superiors). */
    private static Map<String, Object> info(DynamicObject d, String suffix) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("person" + suffix, d.getLong("person"));
        m.put("depemp" + suffix, d.getLong("id"));
        m.put("adminorg" + suffix, d.getLong("adminorg"));
        m.put("position" + suffix, d.getLong("position"));
        DynamicObject p = AppData.ref(d, "person");
        m.put("name", p == null ? null : p.getString("name"));
        return m;
    }

    private static List<DynamicObject> mainCharges(long org) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject d : AppData.where(DEPEMP, "adminorg", Collections.singletonList(org))) {
            if (active(d) && d.getBoolean("ismaincharge")) {
                out.add(d);
            }
        }
        return out;
    }

    private static List<Map<String, Object>> charges(List<?> orgIds) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Long org : AppData.ids(orgIds)) {
            for (DynamicObject d : mainCharges(org)) {
                out.add(info(d, ""));
            }
        }
        return out;
    }

    /** Main charges of the depemp's org other than the person, else of the nearest parent org that has one. */
    private static Map<Long, List<Map<String, Object>>> superiors(Object keys, boolean byPerson) {
        Map<Long, List<Map<String, Object>>> out = new LinkedHashMap<>();
        for (Long key : AppData.ids(keys)) {
            DynamicObject d = byPerson ? primaryDepemp(key) : AppData.row(DEPEMP, key);
            Set<Long> seen = new HashSet<>();
            for (long org = d == null ? 0L : d.getLong("adminorg"); org != 0L && seen.add(org); org = HaosApp.parent(org)) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (DynamicObject c : mainCharges(org)) {
                    if (c.getLong("person") != d.getLong("person")) {
                        list.add(info(c, ".id"));
                    }
                }
                if (!list.isEmpty()) {
                    out.put(key, list);
                    break;
                }
            }
        }
        return out;
    }

    /** Active depemps of the org and all its sub-orgs: id (depemp), person, number, name, adminorg. */
    private static Map<String, List<Map<String, Object>>> activeByOrg(Object orgId) {
        Set<Long> orgs = new LinkedHashSet<>(Collections.singletonList(AppData.id(orgId)));
        orgs.addAll(HaosApp.subOrgIds(new ArrayList<>(orgs), new Date()));
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject d : AppData.where(DEPEMP, "adminorg", orgs)) {
            if (active(d)) {
                DynamicObject p = AppData.ref(d, "person");
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", d.getLong("id"));
                m.put("person", d.getLong("person"));
                m.put("number", p == null ? null : p.getString("number"));
                m.put("name", p == null ? null : p.getString("name"));
                m.put("adminorg", d.getLong("adminorg"));
                list.add(m);
            }
        }
        Map<String, List<Map<String, Object>>> out = new LinkedHashMap<>();
        out.put("list", list);
        return out;
    }

    private static Map<String, Object> users(Map<?, ?> request) {
        Map<Long, Map<String, Long>> data = new LinkedHashMap<>();
        for (DynamicObject p : AppData.where("hrpi_person", "id", (List<?>) request.get("person"))) {
            if (p.getLong("user") != 0L) {
                data.put(p.getLong("id"), Collections.singletonMap("user", p.getLong("user")));
            }
        }
        return AppData.result(data);
    }

    private static Map<String, Object> personInfo(Object personId) {
        Map<String, Object> m = AppData.map(AppData.row("hrpi_person", personId));
        List<Map<String, Object>> depemps = new ArrayList<>();
        for (DynamicObject d : AppData.where(DEPEMP, "person", Collections.singletonList(personId))) {
            depemps.add(AppData.map(d));
        }
        m.put("depemp", depemps);
        return m;
    }

    private static Map<Long, Set<Long>> positionPersons(List<?> positionIds) {
        Map<Long, Set<Long>> out = new LinkedHashMap<>();
        for (Long pos : AppData.ids(positionIds)) {
            Set<Long> persons = new LinkedHashSet<>();
            for (DynamicObject d : AppData.where(DEPEMP, "position", Collections.singletonList(pos))) {
                if (active(d)) {
                    persons.add(d.getLong("person"));
                }
            }
            out.put(pos, persons);
        }
        return out;
    }

    /** Years from the employee's startdate to today, two decimals. */
    private static Map<String, Object> serviceAge(Map<?, ?> request) {
        Map<Long, BigDecimal> data = new LinkedHashMap<>();
        for (DynamicObject e : AppData.where("hrpi_employee", "id", (List<?>) request.get("employee"))) {
            Date start = e.getDate("startdate");
            if (start != null) {
                double days = (System.currentTimeMillis() - start.getTime()) / 86400000d;
                data.put(e.getLong("id"), BigDecimal.valueOf(days / 365.25d).setScale(2, RoundingMode.HALF_UP));
            }
        }
        return AppData.result(data);
    }

    /** Each employee's primary relation (restricted to rows matching the filter when one is given). */
    private static Map<String, Object> jobRel(List<?> employeeIds, QFilter filter) {
        List<Long> allowed = null;
        if (filter != null) {
            allowed = ids(Arrays.asList(new HRBaseServiceHelper(REL).query("id", new QFilter[]{filter})));
        }
        Map<Long, Map<String, Object>> data = new LinkedHashMap<>();
        for (DynamicObject e : AppData.where("hrpi_employee", "id", employeeIds)) {
            DynamicObject rel = primaryRel(e.getLong("person"));
            if (rel != null && (allowed == null || allowed.contains(rel.getLong("id")))) {
                data.put(e.getLong("id"), AppData.map(rel));
            }
        }
        return AppData.result(data);
    }
}
