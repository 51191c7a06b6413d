/*
 * Manages cross-scoring role sets in "pbs_crossroleset": each row holds one role definition, its
 * weight, turnover sort, node definition and an entry list of handler users, and all rows sharing
 * a set number (setno) form one set. Indicator role set rows in "pbs_indroleset", reached through
 * IndicatorRoleSetEntityService, bind an indicator, area and evaluation object on a node to such a
 * set number. generateCrossRoleSet looks for a set on the same node with identical roles, weights
 * and handlers, reuses its number or saves a new set, then writes indicator rows and rebinds those
 * indicators by deleting their rows under other set numbers on that node. Role set rows whose set
 * number no longer has any indicator row are deleted with them. The query methods resolve set
 * numbers from indicators and return the grouped role rows.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreParamsBo;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreRoleBo;

/**
 * @Description: 交叉打分角色集实体服务
 */
public class CrossRoleSetEntityService extends OpmcEntityService {

    /**
     * 指标角色集实体服务
     */
    private static final IndicatorRoleSetEntityService INDICATOR_ROLESET_ENTITYSERVICE = IndicatorRoleSetEntityService.getInstance();

    /**
     * Bound to "pbs_crossroleset"; getServiceHelper returns it, so inherited save, load and
     * deleteByFilter act on role set rows, while indicator rows go through
     * INDICATOR_ROLESET_ENTITYSERVICE.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_crossroleset");


    /**
     * 查询字段
     */
    private static final String SELECTPROPERTIES = "id,"
            + "entryentity,"
            + "entryentity.handlerid";

    public static CrossRoleSetEntityService getInstance() {
        return ServiceFactory.getService(CrossRoleSetEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject queryCrossRoleSetByPk(Long pk) {
        return queryOne(SELECTPROPERTIES, pk);
    }

    public DynamicObject[] queryCrossRoleSetByIds(List<Long> ids) {
        QFilter qFilter = new QFilter("id", QCP.in, ids);
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * Groups role rows by setno; the first row seen for a number creates its list. A requested
     * number with no rows has no key, so callers get null from get.
     */
    public Map<String, List<DynamicObject>> queryCrossRoleSet(List<String> setNoList) {
        Map<String, List<DynamicObject>> resultMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("setno", QCP.in, setNoList);
        DynamicObject[] crossRoleArr = loadDynamicObjectArray(new QFilter[]{qFilter});
        for (DynamicObject crossRole : crossRoleArr) {
            if (null != resultMap.get(crossRole.getString("setno"))) {
                List<DynamicObject> crossRoleList = resultMap.get(crossRole.getString("setno"));
                crossRoleList.add(crossRole);
            } else {
                List<DynamicObject> crossRoleList = new ArrayList<>(10);
                crossRoleList.add(crossRole);
                resultMap.put(crossRole.getString("setno"), crossRoleList);
            }
        }
        return resultMap;
    }

    /**
     * 查询流程节点配置的交叉打分角色集
     */
    public Map<String, List<DynamicObject>> queryCrossRoleSetByNodeDef(Long nodeDefId) {
        // Same grouping as queryCrossRoleSet, but it takes every role set saved for one node
        // definition; requireExistSameSetNo reads this to find a reusable set.
        Map<String, List<DynamicObject>> resultMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("nodedef", QCP.equals, nodeDefId);
        DynamicObject[] crossRoleArr = loadDynamicObjectArray(new QFilter[]{qFilter});
        for (DynamicObject crossRole : crossRoleArr) {
            if (null != resultMap.get(crossRole.getString("setno"))) {
                List<DynamicObject> crossRoleList = resultMap.get(crossRole.getString("setno"));
                crossRoleList.add(crossRole);
            } else {
                List<DynamicObject> crossRoleList = new ArrayList<>(10);
                crossRoleList.add(crossRole);
                resultMap.put(crossRole.getString("setno"), crossRoleList);
            }
        }
        return resultMap;
    }

    /**
     * The match check must run before any save. A found number is reused with dataType "0", so
     * only indicators not yet bound to it get rows; otherwise new role rows are saved first and
     * dataType "1" writes every indicator.
     */
    public void generateCrossRoleSet(CrossScoreParamsBo crossScoreBo) {
        List<DynamicObject> crossRoleSetList = new ArrayList<>(10);
        String existedSetNo = requireExistSameSetNo(crossScoreBo);
        if (HRStringUtils.isNotEmpty(existedSetNo)) {
            //reuse exist set no
            generateIndicator(crossScoreBo, existedSetNo, "0");
        } else {
            List<CrossScoreRoleBo> crossRoleBoList = crossScoreBo.getCrossScoreRoleBo();
            //set no
            String batchNo = CodeRuleServiceHelper.getNumber("pbs_crossroleset", generateEmptyDynamicObject(), null);
            for (CrossScoreRoleBo crossRoleBo : crossRoleBoList) {
                DynamicObject crossRoleSetDy = generateEmptyDynamicObject();
                crossRoleSetDy.set("defroleid", crossRoleBo.getRoleDef());
                crossRoleSetDy.set("roleweight", crossRoleBo.getRoleWeight());
                crossRoleSetDy.set("turnoversort", crossRoleBo.getTurnoverSort());
                crossRoleSetDy.set("setno", batchNo);
                crossRoleSetDy.set("nodedef", crossScoreBo.getNodeDefId());
                //read handler
                List<Long> handlerList = crossRoleBo.getRoleHandlerList();
                DynamicObjectCollection roleHandlerColl = crossRoleSetDy.getDynamicObjectCollection("entryentity");
                for (Long userId : handlerList) {
                    DynamicObject handlerDy = roleHandlerColl.addNew();
                    handlerDy.set("handlerid", userId);
                }
                crossRoleSetList.add(crossRoleSetDy);
            }
            //保存
            this.save(crossRoleSetList.toArray(new DynamicObject[0]));
            //生成指标角色集
            generateIndicator(crossScoreBo, batchNo, "1");
        }
    }

    /**
     * generate indicator role set
     *
     * @param dataType     0-existing data 1-new data
     */
    private void generateIndicator(CrossScoreParamsBo crossScoreBo, String batchNo, String dataType) {
        // Keyed by evaluation object id, each value mapping indicator id to area id (stored as
        // arearegid).
        Map<Long, Map<Long, Long>> actEvaObjIndMap = crossScoreBo.getActEvaObjIndMap();
        List<Long> indicatorIdList = new ArrayList<>(10);
        List<DynamicObject> indicatorRoleSetList = new ArrayList<>(10);
        HashSet<Long> crossNoSet = new HashSet<>(16);
        // Only in reuse mode are the indicator ids already bound to batchNo on this node fetched;
        // the match is by indicator id alone, so such an indicator is skipped for every evaluation
        // object.
        if (HRStringUtils.equals(dataType, "0")) {
            crossNoSet = queryIndicatorIdBySetNo(crossScoreBo, batchNo, dataType);
        }
        for (Map.Entry<Long, Map<Long, Long>> entry : actEvaObjIndMap.entrySet()) {
            Map<Long, Long> indMap = entry.getValue();
            for (Map.Entry<Long, Long> indEntry : indMap.entrySet()) {
                Long indicatorId = indEntry.getKey();
                if (HRStringUtils.equals(dataType, "0") && crossNoSet.contains(indicatorId)) {
                    continue;
                }
                DynamicObject indRoleSetDy = new HRBaseServiceHelper("pbs_indroleset")
                        .generateEmptyDynamicObject();
                indRoleSetDy.set("indicatorid", indicatorId);
                indRoleSetDy.set("arearegid", indEntry.getValue());
                indRoleSetDy.set("evaobjid", entry.getKey());
                indRoleSetDy.set("crossrolesetno", batchNo);
                indRoleSetDy.set("nodedef", crossScoreBo.getNodeDefId());
                indicatorRoleSetList.add(indRoleSetDy);
                // Only indicators that got a new row are listed. Example: reusing "S1" that
                // already holds indicator 10, input {obj1:{10:a, 11:b}} saves just the 11 row and
                // passes [11] on for rebinding.
                indicatorIdList.add(indEntry.getKey());
            }
        }
        // Saving comes first; the following delete excludes batchNo, so the rows just written stay
        // while the same indicators' rows under other set numbers on this node are removed.
        INDICATOR_ROLESET_ENTITYSERVICE.save(indicatorRoleSetList.toArray(new DynamicObject[0]));
        //删除原有指标关联集数据
        deleteRelDataSetNo(crossScoreBo, batchNo, indicatorIdList);
    }

    /**
     * query indicator ids already bound to the set no
     *
     * @param dataType     0-existing data 1-new data
     */
    private HashSet<Long> queryIndicatorIdBySetNo(CrossScoreParamsBo crossScoreBo, String batchNo, String dataType) {
        // Collects the indicatorid of every indicator row on this node bound to batchNo; with no
        // such rows it returns an empty set, so nothing is skipped.
        HashSet<Long> crossNoSet = new HashSet<>(16);
        QFilter qFilter = new QFilter("nodedef", QCP.equals, crossScoreBo.getNodeDefId());
        qFilter.and("crossrolesetno", QCP.equals, batchNo);
        DynamicObject[] existIndRoleSetArr = INDICATOR_ROLESET_ENTITYSERVICE.queryCrossRoleSetByCusFilter(qFilter);
        int existIndRoleSize = existIndRoleSetArr.length;
        if (existIndRoleSize <= 0) {
            return crossNoSet;
        }
        for (int index = 0; index < existIndRoleSize; index++) {
            crossNoSet.add(existIndRoleSetArr[index].getLong("indicatorid"));
        }
        return crossNoSet;
    }

    /**
     * Runs in two steps. First it deletes indicator rows for the given indicators on this node
     * whose set number differs from batchNo, recording those numbers. Then any recorded number
     * still used by an indicator row is kept, and role set rows of the rest are deleted. Example:
     * indicator 11 moves from "S2" to "S1"; if S2 had no other indicator rows, S2's role rows go
     * too.
     */
    private void deleteRelDataSetNo(CrossScoreParamsBo crossScoreBo, String batchNo, List<Long> indicatorIdList) {
        QFilter qFilter = new QFilter("indicatorid", QCP.in, indicatorIdList);
        qFilter.and("nodedef", QCP.equals, crossScoreBo.getNodeDefId());
        qFilter.and("crossrolesetno", QCP.not_equals, batchNo);
        DynamicObject[] existIndRoleSetArr = INDICATOR_ROLESET_ENTITYSERVICE.queryCrossRoleSetByCusFilter(qFilter);
        HashSet<String> crossNoSet = new HashSet<>(16);
        int existIndRoleSize = existIndRoleSetArr.length;
        if (existIndRoleSize > 0) {
            Object[] pks = new Object[existIndRoleSize];
            for (int i = 0; i < existIndRoleSize; i++) {
                pks[i] = existIndRoleSetArr[i].get("id");
                crossNoSet.add(existIndRoleSetArr[i].getString("crossrolesetno"));
            }
            // now delete
            INDICATOR_ROLESET_ENTITYSERVICE.delete(pks);
        }

        //删除没有关系的批次
        QFilter cusFilter = new QFilter("crossrolesetno", QCP.in, crossNoSet.stream().collect(Collectors.toList()));
        // This lookup filters only by set number, not node, so a number still used by indicator
        // rows on any node keeps its role set.
        DynamicObject[] indRoleSetArr = INDICATOR_ROLESET_ENTITYSERVICE.queryCrossRoleSetByCusFilter(cusFilter);
        for (DynamicObject indRoleSet : indRoleSetArr) {
            crossNoSet.remove(indRoleSet.getString("crossrolesetno"));
        }
        // What is left are set numbers with no indicator rows at all; their role rows are deleted
        // by setno.
        if (crossNoSet.size() > 0) {
            QFilter delFilter = new QFilter("setno", QCP.in, crossNoSet.stream().collect(Collectors.toList()));
            deleteByFilter(new QFilter[]{delFilter});
        }
    }

    /**
     * check exist same cross score role set
     */
    private String requireExistSameSetNo(CrossScoreParamsBo crossScoreBo) {
        // An empty string means "create a new set": returned when the node has no sets or the
        // input has no roles. Otherwise the first set that passes both the role-weight check and
        // the handler check is returned; with several matches the choice follows HashMap iteration
        // order.
        Map<String, List<DynamicObject>> setNoMap = queryCrossRoleSetByNodeDef(crossScoreBo.getNodeDefId());
        if (null == setNoMap || setNoMap.size() <= 0) {
            return "";
        }
        List<CrossScoreRoleBo> crossRoleBoList = crossScoreBo.getCrossScoreRoleBo();
        if (CollectionUtils.isEmpty(crossRoleBoList)) {
            return "";
        }
        int inputRoleSize = crossRoleBoList.size();
        // Collectors.toMap throws IllegalStateException if two input roles share a role
        // definition, and NullPointerException if a weight is null.
        Map<Long, Double> inputRoleMap = crossRoleBoList.stream().collect(Collectors.toMap(CrossScoreRoleBo::getRoleDef, CrossScoreRoleBo::getRoleWeight));
        for (Map.Entry<String, List<DynamicObject>> entry : setNoMap.entrySet()) {
            List<DynamicObject> setNoDyList = entry.getValue();
            boolean isSmaeRole = isExsitSameRoleDef(inputRoleMap, setNoDyList, inputRoleSize);
            if (!isSmaeRole) {
                continue;
            }
            boolean isExsitSameHandler = isExistSameHandlerWithRoleDef(crossRoleBoList, setNoDyList);
            if (isExsitSameHandler) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * 是否存在角色定义数据完全相同
     */
    private boolean isExsitSameRoleDef(Map<Long, Double> inputRoleMap, List<DynamicObject> setNoDyList,
                                       int inputRoleSize) {
        // A stored set matches only with the same row count and every stored role definition
        // present in the input with a numerically equal weight; compareTo ignores scale. Example:
        // input {r1:0.6, r2:0.4} matches stored r1 0.60, r2 0.40, but not r1 0.6, r3 0.4.
        if (inputRoleSize != setNoDyList.size()) {
            return Boolean.FALSE;
        }
        for (DynamicObject setNoDy : setNoDyList) {
            BigDecimal queryRoleWeight = setNoDy.getBigDecimal("roleweight");
            Long defRoleId = setNoDy.getLong("defroleid.id");
            Double inputRoleWeight = inputRoleMap.get(defRoleId);
            if (null != inputRoleWeight
                    && queryRoleWeight.compareTo(BigDecimal.valueOf(inputRoleWeight)) == 0) {
                continue;
            } else {
                return Boolean.FALSE;
            }

        }
        return Boolean.TRUE;
    }

    /**
     * 角色定义对应的处理人是否相同
     */
    private boolean isExistSameHandlerWithRoleDef(List<CrossScoreRoleBo> crossRoleBoList, List<DynamicObject> setNoDy) {
        for (CrossScoreRoleBo scoreRoleBo : crossRoleBoList) {
            // For each input role it takes the first stored row with that role definition; get(0)
            // expects such a row, which the earlier role-definition check supplies in the path
            // used here.
            List<DynamicObject> queryRoleSetNoDyList = setNoDy.stream().filter(role -> scoreRoleBo.getRoleDef().equals(role.getLong("defroleid.id"))).collect(Collectors.toList());
            DynamicObject querySetNody = queryRoleSetNoDyList.get(0);
            DynamicObjectCollection entryColl = querySetNody.getDynamicObjectCollection("entryentity");
            List<Long> queryHandlerList = entryColl.stream().map(handler -> handler.getLong("handlerid.id")).collect(Collectors.toList());
            // isEqualCollection ignores order but counts repeats: handlers [1,2] equal [2,1],
            // while [1,1,2] does not equal [1,2]. One differing role rejects the whole set.
            if (!org.apache.commons.collections.CollectionUtils.isEqualCollection(scoreRoleBo.getRoleHandlerList(), queryHandlerList)) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 查询指定指标集对应的指标角色集
     */
    public List<DynamicObject> queryCrossRoleSetByIndicatorList(Long nodeId, List<Long> indicatorIdList) {
        // Returns the role rows of the one set number the given indicators are bound to on the
        // node. It returns null when the indicator rows span more than one number, when none are
        // found, or when their count differs from the number of indicator ids. Example: ids
        // [10,11] with both rows under "S1" yield S1's roles; a single row found yields null.
        DynamicObject[] indRoleSetArr = INDICATOR_ROLESET_ENTITYSERVICE.queryCrossRoleSet(nodeId, indicatorIdList);
        HashSet<String> crossNoSet = new HashSet<>(16);
        for (DynamicObject indRoleSet : indRoleSetArr) {
            crossNoSet.add(indRoleSet.getString("crossrolesetno"));
        }
        if (crossNoSet.size() > 1) {
            return null;
        }
        List<String> crossNoList = new ArrayList<>(crossNoSet);
        if (crossNoList.isEmpty() || indRoleSetArr.length != indicatorIdList.size()) {
            return null;
        }
        Map<String, List<DynamicObject>> resutlMap = queryCrossRoleSet(crossNoList);
        return resutlMap.get(crossNoList.get(0));
    }

    /**
     * query all crossRoleSet of indicatorIdList
     */
    public Map<String, Map<String, Object>> queryAllCrossRoleSetByIndicatorList(Long nodeId,
                                                                                List<Long> indicatorIdList) {
        // Builds, per set number, a map holding "crossRoleSet" (its role rows) and "indRoleSet"
        // (the indicator rows found for these indicators). Only numbers that still have role rows
        // appear, since the result is built from roleSetMap.
        Map<String, Map<String, Object>> resultMap = new HashMap<>(16);
        DynamicObject[] indRoleSetArr = INDICATOR_ROLESET_ENTITYSERVICE.queryCrossRoleSet(nodeId, indicatorIdList);
        HashSet<String> crossNoSet = new HashSet<>(16);
        Map<String, List<DynamicObject>> indRoleSetMap = new HashMap<>(16);
        for (DynamicObject indRoleSet : indRoleSetArr) {
            crossNoSet.add(indRoleSet.getString("crossrolesetno"));
            if (null != indRoleSetMap.get(indRoleSet.getString("crossrolesetno"))) {
                List<DynamicObject> indList = indRoleSetMap.get(indRoleSet.getString("crossrolesetno"));
                indList.add(indRoleSet);
            } else {
                List<DynamicObject> indList = new ArrayList<>(10);
                indList.add(indRoleSet);
                indRoleSetMap.put(indRoleSet.getString("crossrolesetno"), indList);
            }
        }
        List<String> crossNoList = crossNoSet.stream().collect(Collectors.toList());
        Map<String, List<DynamicObject>> roleSetMap = queryCrossRoleSet(crossNoList);
        for (Map.Entry<String, List<DynamicObject>> entry : roleSetMap.entrySet()) {
            Map<String, Object> crossMap = new HashMap<>(16);
            crossMap.put("crossRoleSet", entry.getValue());
            crossMap.put("indRoleSet", indRoleSetMap.get(entry.getKey()));
            resultMap.put(entry.getKey(), crossMap);
        }
        return resultMap;
    }

    public DynamicObject[] queryByDefRoleIds(List<Long> defRoleIds) {
        // An empty or null list returns an empty array without querying.
        if (CollectionUtils.isEmpty(defRoleIds)) {
            return new DynamicObject[0];
        }
        QFilter qFilter = new QFilter("defroleid", QCP.in, defRoleIds);
        return this.loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * 通过考核对象移除交叉打分记录
     */
    public int deleteSetByActEvalObjs(List<Long> actEvalObjIds) {
        // Deletes the indicator rows of the given evaluation objects, then deletes role set rows
        // only for set numbers left with no other indicator rows. Example: "S1" bound to obj1 and
        // obj2; removing obj1 keeps S1's roles, while removing both deletes them. Empty input
        // returns 0 without querying.
        if (CollectionUtils.isEmpty(actEvalObjIds)) {
            return 0;
        }

        QFilter setFilter = new QFilter("evaobjid", "in", actEvalObjIds);
        DynamicObject[] deleteSets = INDICATOR_ROLESET_ENTITYSERVICE.query("id, crossrolesetno, evaobjid", setFilter.toArray());
        Set<Long> deletIds = Arrays.stream(deleteSets).map(e -> e.getLong("id")).collect(Collectors.toSet());
        Set<String> crossRoleSetNos = Arrays.stream(deleteSets).map(e -> e.getString("crossrolesetno")).collect(Collectors.toSet());

        QFilter setNosFilter = new QFilter("crossrolesetno", "in", crossRoleSetNos);
        DynamicObject[] allSets = INDICATOR_ROLESET_ENTITYSERVICE.query("id, crossrolesetno", setNosFilter.toArray());
        // Set numbers that still have any indicator row outside the deletion are removed from
        // crossRoleSetNos so their role sets stay.
        Set<String> exist = Arrays.stream(allSets).filter(e -> !deletIds.contains(e.getLong("id"))).map(e -> e.getString("crossrolesetno")).collect(Collectors.toSet());
        crossRoleSetNos.removeAll(exist);

        INDICATOR_ROLESET_ENTITYSERVICE.delete(deletIds.toArray());
        QFilter deleteRoleSetFilter = new QFilter("setno", "in", crossRoleSetNos);
        deleteByFilter(deleteRoleSetFilter.toArray());
        // The count is the number of ids passed in, not the number of rows deleted.
        return actEvalObjIds.size();
    }

    public DynamicObject[] queryCrossRoleSetByDefNodeIds(List<Long> defNodeIds) {
        // An empty or null list returns an empty array without querying.
        if (CollectionUtils.isEmpty(defNodeIds)) {
            return new DynamicObject[0];
        }
        QFilter qFilter = new QFilter("nodedef", QCP.in, defNodeIds);
        return this.loadDynamicObjectArray(qFilter.toArray());
    }

}
