/*
 * Creates runtime roles and tasks for cross-year leader scoring nodes of a workflow, and resolves
 * the handlers of those nodes. When a process starts, dealCrossNodeForStartProc picks the cross
 * nodes and reads the evaluated object's indicators. For each group of role settings it calls
 * generateCrossRuRole, which builds the roles, passes them to generateCrossRuTask and then saves
 * them. generateCrossRuTask builds one task per enabled handler through generateTaskByRuRole.
 * queryHandlerByCross and queryCrossNodeHandlerByRuNodes only read, mapping indicators or run
 * nodes to role settings or handlers. The only shared state is the static entity services,
 * obtained once at class load.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.Collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.CrossRoleSetEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.IndicatorRoleSetEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreParamsBo;
import kd.opmc.pbs.business.domain.workflow.vo.QueryHandlerVO;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * 跨年领导打分
 */
public class CrossScoreDomainService {

    /**
     * Written to only when a role has no enabled handler and a placeholder task is created for it.
     */
    private static final Log LOG = LogFactory.getLog(CrossScoreDomainService.class);

    /**
     * 跨年领导打分角色设置实体服务
     */
    private static final CrossRoleSetEntityService CROSS_ROLESET_ENTITYSERVICE = CrossRoleSetEntityService.getInstance();

    /**
     * 流程实例角色实体服务
     */
    private static final FlowRuRoleEntityService FLOW_RU_ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();

    /**
     * 考核对象业务服务
     */
    protected static final IEPAActevalobjService EPA_ACTEVAOBJ_SERVICE = IEPAActevalobjService.getInstance();

    /**
     * 流程定义节点实体服务
     */
    protected static final FlowDefNodeEntityService FLOW_DEFNODE_ENTITY_SERVICE = FlowDefNodeEntityService.getInstance();

    /**
     * 任务实体服务
     */
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();

    /**
     * 现年直评按指标打分实体服务
     */
    private static final IndicatorRoleSetEntityService INDICATOR_ROLE_SET_ENTITY_SERVICE = IndicatorRoleSetEntityService.getInstance();

    /**
     * <ul>
     * <li>Description:获取实例 </li>
     * </ul>
     *
     * @return kd.opmc.pbs.business.domain.workflow.service.CrossScoreDomainService
     */
    public static CrossScoreDomainService getInstance() {
        return ServiceFactory.getService(CrossScoreDomainService.class);
    }

    /**
     * <ul>
     * <li>Description: 设置跨年度办理</li>
     * </ul>
     *
     * @param crossScoreBo 参数{@link CrossScoreParamsBo}
     * @return boolean
     */
    public boolean setCrossScore(CrossScoreParamsBo crossScoreBo) {

        //开启事务
        TXHandle txhandle = TX.required();
        try {
            CROSS_ROLESET_ENTITYSERVICE.generateCrossRoleSet(crossScoreBo);
        } catch (Exception exc) {
            // Any exception from generating the settings is caught here and the transaction is
            // marked for rollback; the exception is neither logged nor rethrown, so callers see
            // only false.
            txhandle.markRollback();
            return Boolean.FALSE;
        } finally {
            // The handle is closed on both the success and the failure path, after any rollback
            // mark has been set.
            txhandle.close();
        }
        //执行到此步骤表示没有异常!说明保存成功
        return Boolean.TRUE;
    }

    /**
     * <ul>
     * <li>Description: 根据指标id获取跨年度办理角色设置</li>
     * </ul>
     *
     * @param nodeId          流程节点ID：节点处理人在哪个节点
     * @param indicatorIdList 被评估对象指标集合：被谁评哪些指标
     * @return java.util.List<DynamicObject>
     */
    public List<DynamicObject> queryCrossRoleSetByIndicatorList(Long nodeId, List<Long> indicatorIdList) {

        return CROSS_ROLESET_ENTITYSERVICE.queryCrossRoleSetByIndicatorList(nodeId, indicatorIdList);
    }

    /**
     * <ul>
     * <li>Description:启动流程时处理跨年领导打分节点 </li>
     * </ul>
     *
     * @param ruProc      流程运行过程实体{@link DynamicObject}
     * @param ruNodeList  流程节点
     */
    public void dealCrossNodeForStartProc(FlowRuProcBo flowRuProcBo, DynamicObject ruProc, List<DynamicObject> ruNodeList) {
        // 需要初始化跨年领导打分的节点
        Map<Long, DynamicObject> ruNodeMap = new HashMap<>(16);
        // 筛选出所有跨年领导打分节点
        for (DynamicObject ruNode : ruNodeList) {
            // Run nodes are keyed by their definition id, so if two cross run nodes share one
            // definition, only the later one in the list is kept.
            if (ruNode.getBoolean("iscrossnode")) {
                ruNodeMap.put(ruNode.getLong("flownodedef.id"), ruNode);
            }
        }

        // Only the single evaluated object of this process is queried; its inner map is keyed by
        // indicator id, and only those keys are used below.
        Map<Long, Map<Long, Long>> evaObjIndMap = EPA_ACTEVAOBJ_SERVICE.queryIndicatorByObjIds(Collections.singletonList(flowRuProcBo.getActEvalObjId()));
        List<Long> indicatorIdList = new ArrayList<>(10);
        Map<Long, Long> indicatorMap = evaObjIndMap.get(flowRuProcBo.getActEvalObjId());
        // With no indicators the method returns before visiting any node, so the process gets no
        // cross-year roles or tasks at all.
        if (null == indicatorMap || indicatorMap.isEmpty()) {
            return;
        }
        for (Map.Entry<Long, Long> indEntry : indicatorMap.entrySet()) {
            indicatorIdList.add(indEntry.getKey());
        }
        for (Map.Entry<Long, DynamicObject> nodeEntry : ruNodeMap.entrySet()) {
            // 根据指标查询所有跨年领导打分角色设置
            Map<String, Map<String, Object>> crossMap = CROSS_ROLESET_ENTITYSERVICE.queryAllCrossRoleSetByIndicatorList(nodeEntry.getKey(), indicatorIdList);
            // 生成运行角色
            for (Map.Entry<String, Map<String, Object>> crossEntry : crossMap.entrySet()) {
                // Each group from the entity service carries two lists under fixed keys, the role
                // settings and the indicator settings; the unchecked casts rely on those value
                // types.
                List<DynamicObject> crossRoleSetList = (List<DynamicObject>) crossEntry.getValue().get("crossRoleSet");
                List<DynamicObject> indRoleSetList = (List<DynamicObject>) crossEntry.getValue().get("indRoleSet");
                // The definition depends only on the node, so every group of one node loads the
                // same definition; its node type decides the role weights.
                DynamicObject nodeDef = FLOW_DEFNODE_ENTITY_SERVICE.getFlowDefNode(nodeEntry.getKey());
                // 生成运行角色
                this.generateCrossRuRole(crossRoleSetList, indRoleSetList, nodeEntry.getValue(), nodeDef);
            }
        }
    }

    /**
     * <ul>
     * <li>Description:根据角色、指标生成实例角色、任务 </li>
     * </ul>
     *
     * @param crossRoleSetList 跨年领导打分角色集合
     * @param indRoleSetList   跨年领导打分指标集合
     * @param ruNode           运行节点实体
     * @param nodeDef          节点定义实体
     * @return java.util.List<DynamicObject>
     */
    public List<DynamicObject> generateCrossRuRole(List<DynamicObject> crossRoleSetList, List<DynamicObject> indRoleSetList, DynamicObject ruNode, DynamicObject nodeDef) {
        //角色设值
        int crossRoleSize = crossRoleSetList.size();
        // One runtime role is built for each cross role setting, in the order of the settings
        // list.
        List<DynamicObject> ruRoleList = new ArrayList<>(crossRoleSize);
        Date date = new Date();
        // All roles of one call share one timestamp and use the current user as both creator and
        // modifier.
        long userId = UserServiceHelper.getCurrentUserId();
        for (DynamicObject crossRole : crossRoleSetList) {
            //流程定义角色对象
            DynamicObject roleDef = crossRole.getDynamicObject("defroleid");

            DynamicObject ruRole = FLOW_RU_ROLE_ENTITY_SERVICE.generateEmptyDynamicObject();
            ruRole.set("creator", userId);
            ruRole.set("createtime", date);
            ruRole.set("modifier", userId);
            ruRole.set("modifytime", date);
            ruRole.set("flowrunode", ruNode);
            // Roles start as not active; generateCrossRuTask may switch a role to pending before
            // the role is saved.
            ruRole.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
            ruRole.set("assessyear", ruNode.get("assessyear"));
            ruRole.set("assessperiod", ruNode.get("assessperiod"));
            ruRole.set("flowruproc", ruNode.get("flowruproc"));
            // 若为环节/指标审核，角色权重为0；若不是，角色权重为跨年领导打分角色权重
            if (NodeTypeConstants.EVALUATE_AUDIT.equals(nodeDef.getLong("nodetype.id"))
                    || NodeTypeConstants.INDICATOR_AUDIT.equals(nodeDef.getLong("nodetype.id"))) {
                // Example: on a node whose type equals the evaluate-audit or indicator-audit
                // constant, every role gets weight 0, whatever roleweight its setting holds.
                ruRole.set("roleweight", 0);
            } else {
                ruRole.set("roleweight", crossRole.get("roleweight"));
            }
            ruRole.set("roletype", roleDef.get("roletype"));
            ruRole.set("updatestatustime", date);
            ruRole.set("activity", ruNode.get("activity"));
            ruRole.set("perforg", ruNode.get("perforg"));
            ruRole.set("flowdefrole", roleDef.getPkValue());
            ruRole.set("turnoversort", roleDef.get("turnoversort"));
            ruRole.set("name", roleDef.get("rolename"));
            ruRole.set("iscrossrole", Boolean.TRUE);
            // generateCrossRuTask reads this link back as crossroleset.id to find the role's
            // handlers.
            ruRole.set("crossroleset", crossRole);
            ruRole.set("setno", crossRole.get("setno"));
            // The id is assigned before saving because the tasks built next point at this role
            // object and are saved before the roles are.
            Long id = ORM.create().genLongId("pbs_flowrurole");
            ruRole.set("id", id);
            ruRoleList.add(ruRole);
        }
        //任务设值
        this.generateCrossRuTask(indRoleSetList, ruRoleList);

        // Roles are saved only after task generation, so that a switch to pending made there is
        // stored too.
        FLOW_RU_ROLE_ENTITY_SERVICE.save(ruRoleList.toArray(new DynamicObject[0]));
        return ruRoleList;
    }

    /**
     * <ul>
     * <li>Description: 根据设置的处理人生成任务</li>
     * </ul>
     *
     * @param indRoleSetList 跨年领导打分按指标打分集合
     * @param ruRoleList     运行实体角色集合
     */
    public void generateCrossRuTask(List<DynamicObject> indRoleSetList, List<DynamicObject> ruRoleList) {
        // 根据实体角色集合 跨年领导角色设置id批量查询
        List<Long> crossRoleSetIdList = ruRoleList.stream().map(k -> k.getLong("crossroleset.id")).collect(Collectors.toList());
        // The settings are loaded again in one batch by id, and the handler entries in entryentity
        // are read from these loaded copies.
        DynamicObject[] crossRoleSetDys = CROSS_ROLESET_ENTITYSERVICE.queryCrossRoleSetByIds(crossRoleSetIdList);
        Map<Long, DynamicObject> crossRoleSetMap = new HashMap<>(16);
        for (DynamicObject crossRoleSet : crossRoleSetDys) {
            crossRoleSetMap.put(crossRoleSet.getLong("id"), crossRoleSet);
        }

        List<DynamicObject> taskList = new ArrayList<>(10);
        for (DynamicObject ruRole : ruRoleList) {
            // Relies on the batch load returning the setting of every role.
            DynamicObjectCollection crossHandlerColl = crossRoleSetMap.get(ruRole.getLong("crossroleset.id")).getDynamicObjectCollection("entryentity");
            List<Long> handlerIds = new ArrayList<>(10);
            for (DynamicObject crossHandler : crossHandlerColl) {
                Long handlerId = crossHandler.getLong("handlerid.id");
                // Only enabled users get a task; disabled handlers are dropped without a log
                // entry.
                if (UserServiceHelper.isUserEnable(handlerId)) {
                    handlerIds.add(handlerId);
                }
            }
            // 如果没有找到可用人员，设定默认处理人并将角色置为待处理
            if (CollectionUtils.isEmpty(handlerIds)) {
                // Example: a setting whose three handlers are all disabled yields one task with
                // handler 0, and the role is marked pending with an error logged that names the
                // role id.
                String msg = String.format("batchQueryFlowRoleHandler: not found handler, roleId:%s", ruRole.getLong("id"));
                LOG.error(msg);
                List<Long> nodeHandlerList = new ArrayList<>(10);
                nodeHandlerList.add(0L);
                // The placeholder task is built while the role is still not active, and the role
                // status changes only afterwards, so the task's status comes from the handler-0
                // rule.
                List<DynamicObject> defaultTaskList = this.generateTaskByRuRole(ruRole, nodeHandlerList, indRoleSetList);
                taskList.addAll(defaultTaskList);
                ruRole.set("rolestatus", FlowRuRoleStatusEnum.PENDING.getCode());
            } else {
                taskList.addAll(this.generateTaskByRuRole(ruRole, handlerIds, indRoleSetList));
            }
        }
        // The tasks of all roles in this call are saved together, before the caller saves the
        // roles.
        FLOW_RU_TASK_ENTITY_SERVICE.save(taskList.toArray(new DynamicObject[0]));
    }

    /**
     * <ul>
     * <li>Description:根据运行角色，处理人，自动生成任务 </li>
     * </ul>
     *
     * @param ruRole         运行实体角色
     * @param handlerIds     处理人id集合
     * @param indRoleSetList 跨年领导打分按指标打分集合
     * @return java.util.List<DynamicObject>
     */
    public List<DynamicObject> generateTaskByRuRole(DynamicObject ruRole, List<Long> handlerIds, List<DynamicObject> indRoleSetList) {
        // One task is built per handler id, so duplicate ids give duplicate tasks.
        List<DynamicObject> tasks = new ArrayList<>(handlerIds.size());
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        for (Long handlerId : handlerIds) {
            DynamicObject task = FLOW_RU_TASK_ENTITY_SERVICE.generateEmptyDynamicObject();
            task.set("creator", userId);
            task.set("createtime", date);
            task.set("modifier", userId);
            task.set("modifytime", date);
            task.set("updatestatustime", date);
            task.set("flowruproc", ruRole.get("flowruproc"));
            task.set("flowrunode", ruRole.get("flowrunode"));
            // The task holds the in-memory role object, whose id generateCrossRuRole has already
            // assigned.
            task.set("flowrurole", ruRole);
            task.set("handler", handlerId);
            task.set("assessyear", ruRole.get("assessyear"));
            task.set("assessperiod", ruRole.get("assessperiod"));
            task.set("activity", ruRole.get("activity"));
            task.set("perforg", ruRole.get("perforg"));
            task.set("isreplace", Boolean.FALSE);
            // The task status follows the role: a waiting role gives a waiting task, and any other
            // role status gives not active. Roles coming from generateCrossRuRole are still not
            // active here.
            if (FlowRuRoleStatusEnum.BE_WAITTING.getCode().equals(ruRole.getString("rolestatus"))) {
                task.set("taskstatus", FlowRuTaskStatusEnum.BE_WAITTING.getCode());
            } else {
                task.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
            }
            task.set("iscrossevaluate", ruRole.get("iscrossrole"));
            //指标
            DynamicObjectCollection taskIndicatorColl = task.getDynamicObjectCollection("entryentity");
            // Every task gets the full indicator list: with 2 handlers and 3 indicator settings,
            // the result is 2 tasks that each carry 3 entry rows of indicator and area.
            for (DynamicObject indRoleSet : indRoleSetList) {
                DynamicObject taskIndicatorDy = taskIndicatorColl.addNew();
                taskIndicatorDy.set("indicatorid", indRoleSet.get("indicatorid"));
                taskIndicatorDy.set("arearegid", indRoleSet.get("arearegid"));
            }
            // This check comes after the status choice above, so a placeholder task with handler 0
            // always ends up pending.
            if (handlerId.equals(0L)) {
                task.set("taskstatus", FlowRuTaskStatusEnum.PENDING.getCode());
            }
            tasks.add(task);
        }
        return tasks;
    }

    /**
     * <ul>
     * <li>Description:跨年领导打分根据角色设置+指标权重 查询处理人 </li>
     * </ul>
     *
     * @param nodedefId    流程节点定义ID
     * @param indicatorIds indicatorIds
     * @return java.util.Map<java.lang.Long [ indicatorId ], QueryHandlerVO>
     */
    public Map<Long, QueryHandlerVO> queryHandlerByCross(Long nodedefId, List<Long> indicatorIds) {
        // 以indicatorId为key进行分组
        if (CollectionUtils.isEmpty(indicatorIds)) {
            // An empty list returns an empty map without querying.
            return new HashMap<>(0);
        }
        // Each indicator id gets its own VO up front, so indicators without settings still appear
        // in the result; duplicate ids in the list make Collectors.toMap throw
        // IllegalStateException.
        Map<Long, QueryHandlerVO> resMap = indicatorIds.stream().collect(
                Collectors.toMap(k -> k, QueryHandlerVO::new));
        // 由流程节点id和指标Ids 查询跨年领导打分角色设置
        Map<String, Map<String, Object>> crossMap = CROSS_ROLESET_ENTITYSERVICE.queryAllCrossRoleSetByIndicatorList(nodedefId, indicatorIds);
        // When one indicator appears in several groups, the group iterated last overwrites the
        // settings stored on its VO.
        for (Map.Entry<String, Map<String, Object>> cross : crossMap.entrySet()) {
            List<DynamicObject> crossRoleSets = (List<DynamicObject>) cross.getValue().get("crossRoleSet");
            List<DynamicObject> indRoleSets = (List<DynamicObject>) cross.getValue().get("indRoleSet");
            for (DynamicObject indRole : indRoleSets) {
                // Relies on every returned indicator setting belonging to one of the requested
                // indicator ids.
                QueryHandlerVO vo = resMap.get(indRole.getLong("indicatorid"));
                vo.setIndroleset(indRole);
                vo.setCrossRoleSets(crossRoleSets);
            }
        }
        return resMap;
    }

    /**
     * <ul>
     * <li>Description: 删除跨年领导打分设置记录</li>
     * </ul>
     *
     * @param actEvalObjIds 被评估对象Id集合
     * @return int
     */
    public int deleteSetByActEvalObjs(List<Long> actEvalObjIds) {

        return CROSS_ROLESET_ENTITYSERVICE.deleteSetByActEvalObjs(actEvalObjIds);
    }

    /**
     * <ul>
     * <li>Description:批量查询跨年领导打分节点</li>
     * </ul>
     *
     * @param crossRuNodeList 跨年领导打分节点
     * @return java.util.Map<java.lang.Long , java.util.List < DynamicObject>>
     */
    public Map<Long, List<DynamicObject>> queryCrossNodeHandlerByRuNodes(List<DynamicObject> crossRuNodeList) {

        // An empty list returns an empty map without querying.
        if (CollectionUtils.isEmpty(crossRuNodeList)) {
            return new HashMap<>(0);
        }
        // Expired nodes are remembered here so they can be left out of the settings-based result
        // near the end.
        List<Long> expiredRuNodeList = new ArrayList<>(crossRuNodeList.size());
        for (DynamicObject crossRuNode : crossRuNodeList) {
            if (crossRuNode.getString("nodestatus").equals(FlowRuNodeStatusEnum.EXPIRED.getCode())) {
                expiredRuNodeList.add(crossRuNode.getLong("id"));
            }
        }
        // 查询存在的流程任务实体，并按照运行节点分组
        List<Long> ruNodeIdList = crossRuNodeList.stream().filter(e -> !e.getString("nodestatus").equals(FlowRuNodeStatusEnum.EXPIRED.getCode())
        ).map(v -> v.getLong("id")).collect(Collectors.toList());
        // Tasks are loaded only for nodes that are not expired, so an expired node never counts as
        // having tasks.
        QFilter taskFilter = new QFilter("flowrunode", "in", ruNodeIdList);
        DynamicObject[] taskDyns = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByCusFilter(taskFilter);
        // Handlers come first from existing tasks: the tasks that are not expired are grouped by
        // run node id, and each list holds the handler objects in task order.
        Map<Long, List<DynamicObject>> fixedHandlerMap = Arrays.stream(taskDyns).filter(e -> !e.getString("taskstatus").equals(FlowRuTaskStatusEnum.EXPIRED.getCode())).collect(
                Collectors.groupingBy(e -> e.getLong("flowrunode.id"), Collectors.mapping(e -> e.getDynamicObject("handler"), Collectors.toList())));
        // Unlike the map above, this list also includes nodes whose tasks are all expired.
        List<Long> hasTaslRuNodeIdList = Arrays.stream(taskDyns).map(tk -> tk.getLong("flowrunode.id")).collect(Collectors.toList());

        List<DynamicObject> ruNodeList = new ArrayList<>();
        // 根据运行节点是否存在任务，进行责任归属
        for (DynamicObject crossRuNode : crossRuNodeList) {
            // A node goes to the settings lookup only if it has no task at all; a node whose tasks
            // are all expired is in neither set, so it gets no entry in the result.
            if (null != fixedHandlerMap && !fixedHandlerMap.containsKey(crossRuNode.getLong("id")) && !hasTaslRuNodeIdList.contains(crossRuNode.getLong("id"))) {
                ruNodeList.add(crossRuNode);
            }
        }

        // key:运行节点id value:evaobj+nodedef
        Map<Long, String> ruNodeEvaobjNodeDefMap = new HashMap<>(ruNodeList.size());
        for (DynamicObject ruNode : ruNodeList) {
            // The key is the evaluated object id followed directly by the node definition id as
            // text, e.g. object 12 and definition 345 give "12345"; the indicator settings below
            // build keys the same way so they can be matched.
            ruNodeEvaobjNodeDefMap.put(ruNode.getLong("id"), ruNode.getString("flowruproc.actevalobj") + ruNode.getString("flownodedef.id"));
        }
        Map<Long, List<DynamicObject>> resMap = new HashMap<>(16);
        // query indGradeRoleSet based on nodeDef and evaObj
        List<Long> evaObjIdList = ruNodeList.stream().map(v -> v.getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        List<Long> nodeDefIdList = ruNodeList.stream().map(v -> v.getLong("flownodedef.id")).collect(Collectors.toList());
        // The two id lists are filtered separately, so rows can come back for object-definition
        // pairs that belong to no listed node; those rows are never looked up by a node key.
        QFilter cusFilter = new QFilter("evaobjid", "in", evaObjIdList);
        cusFilter.and("nodedef", "in", nodeDefIdList);
        DynamicObject[] indRoleSetDyns = INDICATOR_ROLE_SET_ENTITY_SERVICE.queryCrossRoleSetByCusFilter(cusFilter);
        Map<String, List<String>> evaObjNodeCrossMap = new HashMap<>(16);
        for (DynamicObject indRoleSet : indRoleSetDyns) {
            StringBuilder keySb = new StringBuilder(indRoleSet.getString("evaobjid")).append(indRoleSet.getString("nodedef.id"));
            String key = keySb.toString();
            // Set numbers are grouped per object-definition key, and a repeated set number is kept
            // rather than merged.
            if (CollectionUtils.isEmpty(evaObjNodeCrossMap.get(key))) {
                List<String> setNoList = new ArrayList<>(10);
                setNoList.add(indRoleSet.getString("crossrolesetno"));
                evaObjNodeCrossMap.put(key, setNoList);
            } else {
                List<String> setNoList = evaObjNodeCrossMap.get(key);
                setNoList.add(indRoleSet.getString("crossrolesetno"));
                evaObjNodeCrossMap.put(key, setNoList);
            }
        }
        //根据crossrolesetno查询接口
        List<String> setNoList = Arrays.stream(indRoleSetDyns).map(v -> v.getString("crossrolesetno")).collect(Collectors.toList());
        // Each set number maps to its cross role setting rows, and the handlers are flattened from
        // these rows below.
        Map<String, List<DynamicObject>> crossRoleSetMap = CROSS_ROLESET_ENTITYSERVICE.queryCrossRoleSet(setNoList);
        // 每个setno对应的所有数据
        Map<String, List<DynamicObject>> crossRoleHandlerMap = new HashMap<>(crossRoleSetMap.size());
        // The handlers of all rows and entry lines of one set number are joined into one list, so
        // the same user can appear more than once.
        for (Map.Entry<String, List<DynamicObject>> crossEntry : crossRoleSetMap.entrySet()) {
            List<DynamicObject> crossRoleList = crossEntry.getValue();
            List<DynamicObject> handlerDyList = new ArrayList<>(10);
            for (DynamicObject crossRole : crossRoleList) {
                DynamicObjectCollection handlerColl = crossRole.getDynamicObjectCollection("entryentity");
                handlerDyList.addAll(handlerColl.stream().map(v -> v.getDynamicObject("handlerid")).collect(Collectors.toList()));
            }
            crossRoleHandlerMap.put(crossEntry.getKey(), handlerDyList);
        }
        // key:evaobj+nodedef
        Map<String, List<DynamicObject>> evaObjNodeHandlerMap = new HashMap<>(16);
        // Example: a key whose set numbers are S1 and S2, with handlers [u1] and [u2, u3], maps to
        // [u1, u2, u3].
        for (Map.Entry<String, List<String>> evaObjNodeCrossEntry : evaObjNodeCrossMap.entrySet()) {
            List<String> crossSetNoList = evaObjNodeCrossEntry.getValue();
            List<DynamicObject> setNoHandlerList = new ArrayList<>(10);
            for (String setNo : crossSetNoList) {
                setNoHandlerList.addAll(crossRoleHandlerMap.get(setNo));
            }
            evaObjNodeHandlerMap.put(evaObjNodeCrossEntry.getKey(), setNoHandlerList);
        }
        // Only nodes without tasks are in this map; expired ones are skipped, and a node with no
        // matching settings is stored with a null list.
        for (Map.Entry<Long, String> ruNodeEntry : ruNodeEvaobjNodeDefMap.entrySet()) {
            // 跳过已到期节点
            if (!expiredRuNodeList.contains(ruNodeEntry.getKey())) {
                resMap.put(ruNodeEntry.getKey(), evaObjNodeHandlerMap.get(ruNodeEntry.getValue()));
            }
        }
        // Task-based handlers are added last, and their node ids never overlap the settings-based
        // ones, so nothing is replaced. Example: node A with live tasks for u1 and u2, task-less
        // node B and expired node C give A mapped to [u1, u2], B mapped to its configured
        // handlers, and no entry for C.
        if (null != fixedHandlerMap) {
            resMap.putAll(fixedHandlerMap);
        }
        return resMap;
    }

}
