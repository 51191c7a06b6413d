/* Stand-in for the epa app's services (the app is not here); answers from its rows in the shared store.
 * Reads/writes:
 *  epa_actevalobj   id, billno, activity, perffile, indicatorins*, evalins*, indicatorfinished*, evalcompleted*
 *  epa_interviewobj id, billno, evalobj (-> epa_actevalobj), intins*, intviewfinished*
 *  epa_perffile     id, name, person (-> hrpi_person), depemp, empposorgrel, adminorg
 *  epa_activity     id, name, creator, resperson (user ids), scheme (-> epa_assessscheme), perforg,
 *                   assessyear, assessperiod, perfworkflow (-> epa_perfworkflow)
 *  epa_assessscheme id, creator
 *  epa_perfworkflow id, entryentity[node, settingmode], flowentry[flowvid (-> pbs_workflow.workflowtype)]
 *  epa_objindicator id, actevalobj, indctrname, arearegid
 *  epa_cooperator   activity, authorizer, cooperator (user ids), businesstype (empty = any)
 *  epa_actevalrecord id, actevalobj, task (-> pbs_flowrutask), indicator, score, canedit*   (* = written)
 *  epa_evalresult*  actevalobj, runode | ruproc, score
 */
package standin.apps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import standin.DataStore;

public final class EpaApp {
    private static final String OBJ = "epa_actevalobj";
    private static final String INT = "epa_interviewobj";
    private static final String REC = "epa_actevalrecord";

    private EpaApp() {
    }

    public static Object invoke(String service, String method, Object[] a) {
        switch (service + "." + method) {
            case "IEPAActevalobjService.getActevalobjById": return AppData.copy(OBJ, a[0]);
            case "IEPAActevalobjService.getInterViewobjById": return AppData.copy(INT, a[0]);
            case "IEPAActevalobjService.getActevalobjArrayById": return AppData.copies(OBJ, list(a[0]));
            case "IEPAActevalobjService.getInterviewobjArrayById":
            case "IEPAActevalobjService.getIntObjArrayById": return AppData.copies(INT, list(a[0]));
            case "IEPAActevalobjService.getPerffilevOrgIdById":
                return perObj(OBJ, a[0], o -> one(val(AppData.ref(o, "perffile"), "adminorg")));
            case "IEPAActevalobjService.queryActivityRespersonIdByIds":
                return perObj(OBJ, a[0], o -> one(val(AppData.ref(o, "activity"), "resperson")));
            case "IEPAActevalobjService.queryActivityCreateIdByIds":
                return perObj(OBJ, a[0], o -> one(val(AppData.ref(o, "activity"), "creator")));
            case "IEPAActevalobjService.queryActivityCreateSchemeIdByIds":
                return perObj(OBJ, a[0], o -> one(val(AppData.ref(AppData.ref(o, "activity"), "scheme"), "creator")));
            case "IEPAActevalobjService.queryIndicatorByObjIds": return indicators(a[0]);
            case "IEPAActevalobjService.buildFlowRuProcBosByObjIds": return procBos(a[0], (String) a[1]);
            case "IEPAActevalobjService.queryObjIndicatorAreaEntry": return indicatorRows(a[0], a[1]);
            case "IEPAActevalobjService.completeEvaluate": return mark(OBJ, Collections.singletonList(a[0]), "evalcompleted");
            case "IEPAActevalobjService.finishIndicator": return mark(OBJ, a[0], "indicatorfinished");
            case "IEPAActevalobjService.finishIntview": return mark(INT, a[0], "intviewfinished");
            case "IEPAActevalobjService.updateActEvaObjFlowInstance":
                return setAll(OBJ, a[0], "indicatorins") & setAll(OBJ, a[1], "evalins");
            case "IEPAActevalobjService.updateIntObjFlowInstance": return setAll(INT, a[0], "intins");
            case "IEPAActevalobjService.queryActEvalObjPerffileNamesByObjIds":
                return perObj(OBJ, a[0], o -> str(file(o), "name"));
            case "IEPAActevalobjService.queryInterViewObjPerffileNamesByObjIds":
                return perObj(INT, a[0], o -> str(file(o), "name"));
            case "IEPAActevalobjService.queryActEvalObjPerffilePersonInfo": return perObj(OBJ, a[0], EpaApp::personInfo);
            case "IEPAActevalobjService.queryInterViewObjPerffilePersonInfo": return perObj(INT, a[0], EpaApp::personInfo);
            case "IEPAActevalobjService.getCooperator": return cooperators(a[0], a[1], (String) a[2]);
            case "IEPAActevalobjService.getActevaobjPerfFileInfo": return perObj(OBJ, a[0], EpaApp::fileInfo);
            case "IEPAAssessActivityService.queryActivityNameByIds":
                return perObj("epa_activity", a[0], o -> o.getString("name"));
            case "IEPAAssessActivityService.queryActivitySchemeCreator":
                DynamicObject act = AppData.row("epa_activity", a[0]);
                return act == null ? null : val(AppData.ref(act, "scheme"), "creator");
            case "IEPAPerfWorkflowService.getPerfWorkflowsByVid": return AppData.copies("epa_perfworkflow", list(a[0]));
            case "IEPAActEvalRecordService.genEvalRecordForJump": return genForJump(a[0], a[1], list(a[2]));
            case "IEPAActEvalRecordService.updateGenAreaIndicatorCanEdit": return canEdit(a[0]);
            case "IEPAActEvalRecordService.updateEvalRecordForAdjustEvalPer": return dropRecords(a[0]);
            case "IEPAEvalResultCalcService.calcRuNodeResult": return calc(a[1], "runode", a[0], "flowrunode");
            case "IEPAEvalResultCalcService.calcRuProcResult": return calc(a[2], "ruproc", a[1], "flowruproc");
            default: throw AppData.unknown("epa", service, method);
        }
    }

    private static Collection<?> list(Object v) {
        return v == null ? Collections.emptyList() : (Collection<?>) v;
    }

    private static <V> Map<Long, V> perObj(String entity, Object ids, Function<DynamicObject, V> f) {
        Map<Long, V> out = new LinkedHashMap<>();
        for (Long id : AppData.ids(ids)) {
            DynamicObject row = AppData.row(entity, id);
            if (row != null) {
                out.put(id, f.apply(row));
            }
        }
        return out;
    }

    private static long val(DynamicObject row, String field) {
        return row == null ? 0L : row.getLong(field);
    }

    private static String str(DynamicObject row, String field) {
        return row == null ? null : row.getString(field);
    }

    private static List<Long> one(long id) {
        List<Long> out = new ArrayList<>();
        if (id != 0L) {
            out.add(id);
        }
        return out;
    }

    /** The evaluation object behind an actual evaluation object or an interview object. */
    private static DynamicObject evalObj(DynamicObject o) {
        return "epa_interviewobj".equals(o.getDataEntityType().getName()) ? AppData.ref(o, "evalobj") : o;
    }

    private static DynamicObject file(DynamicObject o) {
        return AppData.ref(evalObj(o), "perffile");
    }

    private static Map<String, String> personInfo(DynamicObject o) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("name", str(file(o), "name"));
        m.put("billno", o.getString("billno"));
        return m;
    }

    private static Map<String, Object> fileInfo(DynamicObject o) {
        DynamicObject f = file(o);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("perffileId", val(f, "id"));
        m.put("personId", val(f, "person"));
        m.put("depempId", val(f, "depemp"));
        m.put("empPosOrgRelId", val(f, "empposorgrel"));
        m.put("adminOrgId", val(f, "adminorg"));
        m.put("name", str(f, "name"));
        return m;
    }

    private static Map<Long, Map<Long, Long>> indicators(Object objIds) {
        Map<Long, Map<Long, Long>> out = new LinkedHashMap<>();
        for (Long id : AppData.ids(objIds)) {
            Map<Long, Long> inds = new LinkedHashMap<>();
            for (DynamicObject ind : AppData.where("epa_objindicator", "actevalobj", Collections.singletonList(id))) {
                inds.put(ind.getLong("id"), ind.getLong("arearegid"));
            }
            out.put(id, inds);
        }
        return out;
    }

    private static Map<Long, DynamicObject> indicatorRows(Object genIds, Object addsubIds) {
        Set<Long> ids = new HashSet<>(AppData.ids(genIds));
        ids.addAll(AppData.ids(addsubIds));
        Map<Long, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject ind : AppData.copies("epa_objindicator", ids)) {
            out.put(ind.getLong("id"), ind);
        }
        return out;
    }

    /** Process starts for the objects whose performance workflow has a flow of that workflow type. */
    private static List<FlowRuProcBo> procBos(Object objIds, String type) {
        List<FlowRuProcBo> out = new ArrayList<>();
        for (Long id : AppData.ids(objIds)) {
            DynamicObject o = AppData.row("3".equals(type) ? INT : OBJ, id);
            DynamicObject base = o == null ? null : evalObj(o);
            DynamicObject act = AppData.ref(base, "activity");
            DynamicObject wf = AppData.ref(act, "perfworkflow");
            long flowVid = 0L;
            for (DynamicObject e : wf == null ? new ArrayList<DynamicObject>() : wf.getDynamicObjectCollection("flowentry")) {
                DynamicObject flow = DataStore.find(e.getLong("flowvid"));
                if (flowVid == 0L && flow != null && type.equals(flow.getString("workflowtype"))) {
                    flowVid = e.getLong("flowvid");
                }
            }
            if (flowVid == 0L) {
                continue;
            }
            String node = "1".equals(type) ? "1" : "2".equals(type) ? "4" : null;
            String settingMode = null;
            for (DynamicObject e : wf.getDynamicObjectCollection("entryentity")) {
                if (String.valueOf(e.getLong("node")).equals(node)) {
                    settingMode = e.getString("settingmode");
                }
            }
            DynamicObject f = AppData.ref(base, "perffile");
            out.add(FlowRuProcBo.builder().flowVid(flowVid).person(AppData.copy("hrpi_person", val(f, "person")))
                    .perfOrgId(act.getLong("perforg")).adminOrgId(val(f, "adminorg"))
                    .assessYear(act.getInt("assessyear")).assessPeriod(act.getString("assessperiod"))
                    .actEvalObjId(id).activityId(act.getLong("id")).empPosRelId(val(f, "empposorgrel"))
                    .settingMode(settingMode).workflowType(type).build());
        }
        return out;
    }

    private static Object mark(String entity, Object ids, String field) {
        for (Long id : AppData.ids(ids)) {
            DynamicObject row = AppData.row(entity, id);
            if (row != null) {
                row.set(field, Boolean.TRUE);
            }
        }
        return null;
    }

    /** Sets field on each row keyed in the map; true when every key was found. */
    private static boolean setAll(String entity, Object idMap, String field) {
        boolean all = true;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) idMap).entrySet()) {
            DynamicObject row = AppData.row(entity, e.getKey());
            if (row == null) {
                all = false;
            } else {
                row.set(field, e.getValue());
            }
        }
        return all;
    }

    private static Map<Long, List<Long>> cooperators(Object activityId, Object userIds, String type) {
        Map<Long, List<Long>> out = new LinkedHashMap<>();
        List<Long> users = AppData.ids(userIds);
        for (DynamicObject c : AppData.where("epa_cooperator", "activity", Collections.singletonList(activityId))) {
            String bt = c.getString("businesstype");
            long user = c.getLong("authorizer");
            if (users.contains(user) && (bt == null || bt.isEmpty() || bt.equals(type))) {
                List<Long> list = out.get(user);
                if (list == null) {
                    list = new ArrayList<>();
                    out.put(user, list);
                }
                list.add(c.getLong("cooperator"));
            }
        }
        return out;
    }

    private static List<DynamicObject> records(Object objId, Object taskId) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject r : AppData.rows(REC)) {
            if ((objId == null || r.getLong("actevalobj") == AppData.id(objId)) && r.getLong("task") == AppData.id(taskId)) {
                out.add(r);
            }
        }
        return out;
    }

    /** Copies the source task's records of the object to each skipped task; false when there is none. */
    private static boolean genForJump(Object srcTask, Object objId, Collection<?> jumpTasks) {
        List<DynamicObject> src = srcTask == null ? new ArrayList<DynamicObject>() : records(objId, srcTask);
        for (Long jump : AppData.ids(jumpTasks)) {
            for (DynamicObject s : src) {
                DynamicObject r = AppData.newRow(REC);
                for (String p : s.propertyNames()) {
                    if (!"id".equals(p)) {
                        r.set(p, s.get(p));
                    }
                }
                r.set("task", jump);
            }
        }
        return !src.isEmpty();
    }

    private static Object canEdit(Object params) {
        for (Object o : list(params)) {
            Map<?, ?> p = (Map<?, ?>) o;
            List<Long> inds = AppData.ids(p.get("indicatorIds"));
            for (DynamicObject r : records(null, p.get("taskId"))) {
                if (inds.contains(r.getLong("indicator"))) {
                    r.set("canedit", Boolean.TRUE);
                }
            }
        }
        return null;
    }

    private static Object dropRecords(Object taskIndicators) {
        for (Map.Entry<?, ?> e : ((Map<?, ?>) taskIndicators).entrySet()) {
            List<Long> inds = AppData.ids(e.getValue());
            for (DynamicObject r : records(null, e.getKey())) {
                if (inds.contains(r.getLong("indicator"))) {
                    AppData.rows(REC).remove(r);
                }
            }
        }
        return null;
    }

    /** Average score of the object's records whose task belongs to the node/process, kept in epa_evalresult. */
    private static Object calc(Object objId, String key, Object keyId, String taskField) {
        BigDecimal sum = BigDecimal.ZERO;
        int n = 0;
        for (DynamicObject r : AppData.where(REC, "actevalobj", Collections.singletonList(objId))) {
            DynamicObject task = DataStore.find(r.getLong("task"));
            if (task != null && task.getLong(taskField) == AppData.id(keyId) && r.get("score") != null) {
                sum = sum.add(r.getBigDecimal("score"));
                n++;
            }
        }
        DynamicObject res = null;
        for (DynamicObject r : AppData.where("epa_evalresult", "actevalobj", Collections.singletonList(objId))) {
            if (r.getLong(key) == AppData.id(keyId)) {
                res = r;
            }
        }
        if (res == null) {
            res = AppData.newRow("epa_evalresult");
            res.set("actevalobj", AppData.id(objId));
            res.set(key, AppData.id(keyId));
        }
        res.set("score", n == 0 ? null : sum.divide(BigDecimal.valueOf(n), 2, RoundingMode.HALF_UP));
        return null;
    }
}
