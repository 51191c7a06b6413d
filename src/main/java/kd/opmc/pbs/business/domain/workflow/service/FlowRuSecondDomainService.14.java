package kd.opmc.pbs.business.domain.workflow.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuOpEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.business.domain.workflow.vo.NodeIdAndTaskIdMapVO;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.common.enums.FLowOpEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;

public class FlowRuSecondDomainService {

    private static final Log LOG = LogFactory.getLog(FlowRuSecondDomainService.class);

    private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();
    private static final FlowRuRoleEntityService FLOW_RU_ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
    private static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = FlowRuProcEntityService.getInstance();
    private static final FlowRuOpEntityService FLOW_RU_OP_ENTITY_SERVICE = FlowRuOpEntityService.getInstance();
    private static final IEPAActevalobjService EPA_ACTEVAOBJ_SERVICE = IEPAActevalobjService.getInstance();

    /**
     * 重置
     *
     * @param actEvalObjIdMap key:true预创建key：false不预创建
     * @return 评估对象id - >流程id/异常原因
     */
    public FlowValidateResultBo resetProcs(Map<Boolean, List<Long>> actEvalObjIdMap, String workflowType) {
        // 评估对象id - >错误信息
        Map<Long, String> resultMap = new HashMap<>(16);
        // 评估对象id - >流程id
        Map<Long, Long> ruProcIdMap = new HashMap<>(16);
        // Only ids flagged for pre-creation are passed to the builder. The log lines below report
        // this count, not the total.
        List<Long> actEvalObjIds = new ArrayList<>(10);
        List<Long> needPreCreateIds = actEvalObjIdMap.get(true);
        if (CollectionUtils.isNotEmpty(needPreCreateIds)) {
            actEvalObjIds.addAll(needPreCreateIds);
        }
        LOG.info("resetProcs buildFlowRuProcBosByObjIds start:" + actEvalObjIds.size());
        List<FlowRuProcBo> flowRuProcBos = EPA_ACTEVAOBJ_SERVICE.buildFlowRuProcBosByObjIds(actEvalObjIds, workflowType);
        LOG.info("resetProcs buildFlowRuProcBosByObjIds end:" + actEvalObjIds.size());
        // 可重置对象
        List<Long> canResetEvalObjIds = flowRuProcBos.stream().map(FlowRuProcBo::getActEvalObjId).collect(Collectors.toList());
        // 不需要预创建的
        List<Long> noNeedPreCreateIds = actEvalObjIdMap.get(false);
        if (CollectionUtils.isNotEmpty(noNeedPreCreateIds)) {
            canResetEvalObjIds.addAll(noNeedPreCreateIds);
            // 不需要预创建，放一个默认值
            noNeedPreCreateIds.forEach(actEvalObjId -> ruProcIdMap.put(actEvalObjId, 0L));
        }
        LOG.info("resetProcs update start:" + actEvalObjIds.size());
        // 批量重置流程、任务、节点
        DynamicObject[] ruProcs = FLOW_RU_PROC_ENTITY_SERVICE.loadRuProcByActEvalObjIds(canResetEvalObjIds, workflowType);
        WorkflowUtils.updateProcStatus(ruProcs, FlowRuProcStatusEnum.DEPRECATED.getCode());
        // distinct() keeps the id list free of repeats when several loaded rows share one process.
        List<Long> procIds = Arrays.stream(ruProcs).map(proc -> proc.getLong("id")).distinct().collect(Collectors.toList());
        DynamicObject[] ruTasks = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByProcIds(procIds);
        // 查询全量任务
        DynamicObject[] rawRuTasks = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByRowProcIds(procIds);
        WorkflowUtils.updateTaskStatus(ruTasks, FlowRuTaskStatusEnum.EXPIRED.getCode());
        List<Long> currentNodeIds = Arrays.stream(ruProcs).filter(proc -> !HRObjectUtils.isEmpty(proc.getDynamicObject("currentnode"))).map(proc -> proc.getDynamicObject("currentnode").getLong("id")).collect(Collectors.toList());
        DynamicObject[] nodes = FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByIds(currentNodeIds);
        // Only the current node of each process is expired; other nodes keep their status.
        WorkflowUtils.updateNodeStatus(nodes, FlowRuNodeStatusEnum.EXPIRED.getCode());

        // 获取流程当前节点的参与角色
        List<Long> currentRoleIds = new ArrayList<>(10);
        // Gathers the role ids on each process's entry rows, which are the roles taking part in
        // the current node.
        for (DynamicObject ruProc : ruProcs) {
            DynamicObjectCollection curRunRoleColl = ruProc.getDynamicObjectCollection("entryentity");
            for (DynamicObject entity : curRunRoleColl) {
                // Assumes every entry row has a ruroleid; a row without one throws here.
                currentRoleIds.add(entity.getDynamicObject("ruroleid").getLong("id"));
            }
        }

        // 将流程角色对象过期
        DynamicObject[] roles = FLOW_RU_ROLE_ENTITY_SERVICE.queryByRuProcIds(procIds);
        WorkflowUtils.updateRoleStatus(roles, FlowRuRoleStatusEnum.EXPIRED.getCode());

        // 更新流程参与角色
        DynamicObject[] currentRoles = Arrays.stream(roles)
                .filter(role -> currentRoleIds.contains(role.getLong("id")))
                .toArray(DynamicObject[]::new);
        // currentRoles holds the same objects as roles, already set to expired above, and is kept
        // separately so only they are saved later.
        WorkflowUtils.updateRoleStatus(currentRoles, FlowRuRoleStatusEnum.EXPIRED.getCode());

        LOG.info("resetProcs update end:" + actEvalObjIds.size());
        // 将之前的任务封装成map：key：评估对象Id value：任务集合（不含删除操作产生的任务）
        Map<Long, List<DynamicObject>> rawActevalObjTaskMap = Arrays.stream(rawRuTasks)
                .filter(e -> !e.getBoolean("isdeleteop"))
                .collect(Collectors.groupingBy(k -> k.getLong("flowruproc.actevalobj"), Collectors.toList()));

        // 将之前的角色封装成map：key：评估对象Id value：角色集合
        Map<Long, List<DynamicObject>> rawActevalObjRoleMap = Arrays.stream(roles)
                .collect(Collectors.groupingBy(k -> k.getLong("flowruproc.actevalobj"), Collectors.toList()));

        LOG.info("resetProcs all preCreateProcessInstance start:" + actEvalObjIds.size());
        for (FlowRuProcBo flowRuProcBo : flowRuProcBos) {
            Long actEvalObjId = flowRuProcBo.getActEvalObjId();
            Long flowVid = flowRuProcBo.getFlowVid();
            // A null or 0 process version means no version was found, so this object cannot be
            // reset.
            if (null == flowVid || 0L == flowVid) {
                //查询不到流程版本id，不允许重置
                DynamicObject person = flowRuProcBo.getPerson();
                String validateMsg = MessageFormat.format(ResManager.loadKDString("评估对象{0}（工号：{1}）：流程“重置”失败，请联系系统管理员。", "FlowRuSecondDomainService_34", "opmc-pbs-business", new Object[0]),
                        person.getString("name"), person.getString("number"));
                resultMap.put(actEvalObjId, validateMsg);
            } else {
                // Earlier tasks and roles are attached only when a process version exists; objects
                // without one keep their failure message and get no history.
                flowRuProcBo.setRawTasks(rawActevalObjTaskMap.get(actEvalObjId));
                flowRuProcBo.setRawRoles(rawActevalObjRoleMap.get(actEvalObjId));
            }
        }
        // A new batch service is created on each call rather than kept as a static field like the
        // entity services.
        FlowRuProcBatchDomainService FLOW_RU_PROC_BATCH_DOMAIN_SERVICE = new FlowRuProcBatchDomainService();
        // 批量预创建 新的流程
        CommonResultBo preCreInsResult = FLOW_RU_PROC_BATCH_DOMAIN_SERVICE.preCreateProcessInstance(flowRuProcBos, FLowOpEnum.RESET.getValue());
        // 成功的：评估对象id - >流程id
        Map<Long, Long> preCreResultMap = preCreInsResult.getResultMap();
        preCreResultMap.keySet().stream().forEach(k ->{
            // Overwrites the 0L placeholder set for objects that skip pre-creation, so an object
            // that also got a new process maps to that process id.
            ruProcIdMap.computeIfPresent(k, (key, val) -> preCreResultMap.get(k));
            // Adds objects that had no entry yet; together with the line above, every successful
            // pre-creation ends up in ruProcIdMap.
            ruProcIdMap.computeIfAbsent(k, v->preCreResultMap.get(k));
        });
        // 失败的：评估对象id - >错误信息
        flowRuProcBos.stream().forEach(flowRuProcBo ->
                resultMap.computeIfAbsent(flowRuProcBo.getActEvalObjId(), v-> {
                    // An object counts as failed only when it is absent from ruProcIdMap;
                    // returning null leaves no entry in resultMap, so successes are not recorded
                    // as errors.
                    if (!ruProcIdMap.containsKey(flowRuProcBo.getActEvalObjId())){
                        DynamicObject person = flowRuProcBo.getPerson();
                        String validateMsg = MessageFormat.format(ResManager.loadKDString("评估对象-{0}（{1}）：重置失败，请联系IT管理员", "FlowRuSecondDomainService_22", "opmc-pbs-business", new Object[0]),
                                person.getString("name"), person.getString("number"));
                        return validateMsg;
                    }
                    return null;
                }));
        // 批量保存流程、节点、角色、任务
        if(!ruProcIdMap.isEmpty()){
            Set<Long> actEvalObjIdSet = ruProcIdMap.keySet();
            // 符合过滤条件的流程
            DynamicObject[] newRuProcs = Arrays.stream(ruProcs)
                    .filter(proc -> !HRObjectUtils.isEmpty(proc.getLong("actevalobj")))
                    .filter(proc -> actEvalObjIdSet.contains(proc.getLong("actevalobj")))
                    .toArray(DynamicObject[]::new);
            // 符合条件的流程id
            List<Long> canUpdateProcIds = Arrays.stream(newRuProcs)
                    .map(proc -> proc.getLong("id"))
                    .collect(Collectors.toList());
            // 根据流程id过滤
            DynamicObject[] newNodes = Arrays.stream(nodes)
                    .filter(node -> canUpdateProcIds.contains(node.getLong("flowruproc.id")))
                    .toArray(DynamicObject[]::new);

            DynamicObject[] newCurrentRoles = Arrays.stream(currentRoles)
                    .filter(node -> canUpdateProcIds.contains(node.getLong("flowruproc.id")))
                    .toArray(DynamicObject[]::new);
            // 任务根据流程id过滤
            DynamicObject[] newRuTasks = Arrays.stream(ruTasks)
                    .filter(node -> canUpdateProcIds.contains(node.getLong("flowruproc.id")))
                    .toArray(DynamicObject[]::new);

            // Only the filtered processes, current nodes, current roles and expired tasks are
            // saved. The status changes made earlier take effect here.
            FLOW_RU_PROC_ENTITY_SERVICE.save(newRuProcs);
            FLOW_RU_NODE_ENTITY_SERVICE.save(newNodes);
            FLOW_RU_ROLE_ENTITY_SERVICE.save(newCurrentRoles);
            FLOW_RU_TASK_ENTITY_SERVICE.save(newRuTasks);
        }

        LOG.info("resetProcs all preCreateProcessInstance end:" + actEvalObjIds.size());
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        resultBo.setRuProcIdMap(ruProcIdMap);
        // "1" means every object reset cleanly; "-1" means at least one object has a message in
        // the validate map.
        resultBo.setCode(resultMap.isEmpty() ? "1" : "-1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

    /**
     * 批量查询任务实例
     *
     * @return 任务实例集合
     */
    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByIds(taskIds);
    }

    /**
     * 查询 taskids 对应的节点id和任务id集合
     */
    public NodeIdAndTaskIdMapVO getNodeIdAndTaskIdMapVO(List<Long> taskIds) {
        DynamicObject[] taskDys = FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByIds(taskIds);
        // Node ids follow the order of the loaded tasks and can repeat when several tasks share a
        // node.
        List<Long> nodeIds = Arrays.stream(taskDys).map(taskDy -> taskDy.getLong("flowrunode.id")).collect(Collectors.toList());
        // toMap throws on duplicate task ids; the node id must not be null, or the collector
        // throws as well.
        Map<Long, Long> tasknodeIdMap = Arrays.stream(taskDys).collect(Collectors.toMap(taskDy -> taskDy.getLong("id"), y -> y.getLong("flowrunode.id")));
        return new NodeIdAndTaskIdMapVO(nodeIds, tasknodeIdMap);
    }

    /**
     * 查询指标id
     *
     * @param taskIdList 任务id
     * @param areaInsId  领域id
     */
    public DynamicObject[] queryTaskIndicators(List<Long> taskIdList, Long areaInsId) {
        QFilter filter = new QFilter("id", "in", taskIdList);
        // Both conditions apply, so only tasks with an entry row in the given area match.
        filter.and(new QFilter("entryentity.arearegid", "=", areaInsId));
        return FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalArray("id,entryentity.indicatorid", new QFilter[]{filter});
    }

    /**
     * 查询指标id
     *
     * @param taskIdList 任务id
     */
    public DynamicObject[] queryTaskIndicators(List<Long> taskIdList) {
        QFilter filter = new QFilter("id", "in", taskIdList);
        return FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalArray("id,entryentity.arearegid,entryentity.indicatorid", new QFilter[]{filter});
    }

    /**
     * 根据任务id判断其所属流程是否存在指定操作
     *
     * @param taskId   任务id
     * @return 是否存在该操作
     */
    public boolean judgeIsExistTargetOpByProcId(Long taskId, FLowOpEnum fLowOpEnum) {
        DynamicObject taskInfo = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("flowruproc.id", new QFilter[]{QFilter.of("id = ?", taskId)});
        // When the task or its process is missing, the answer is false rather than an error.
        if (taskInfo != null) {
            DynamicObject flowruproc = taskInfo.getDynamicObject("flowruproc");
            if (flowruproc != null) {
                return FLOW_RU_OP_ENTITY_SERVICE.judgeIsExistTargetOpByProcId(flowruproc.getLong("id"), fLowOpEnum);
            }
        }
        return false;
    }

    /**
     * 根据主键查询任务实例
     *
     * @return 任务实例
     */
    public DynamicObject queryTaskByPkValue(Long pkValue) {
        return FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(pkValue);
    }

    /**
     * @param ruNodeId 节点Id
     * @param userId   用户Id
     * @return 是否存在有效任务
     */
    public boolean queryEffectiveTask(long ruNodeId, Long userId) {
        return FLOW_RU_TASK_ENTITY_SERVICE.queryEffectiveTask(ruNodeId, userId);
    }

    /**
     * 保存任务实例
     *
     * @param ruTask 流程任务
     */
    public void saveTask(DynamicObject ruTask) {
        FLOW_RU_TASK_ENTITY_SERVICE.saveOne(ruTask);
    }
}
