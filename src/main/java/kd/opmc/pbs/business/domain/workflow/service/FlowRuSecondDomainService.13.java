package kd.opmc.pbs.business.domain.workflow.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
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
import kd.opmc.pbs.business.domain.workflow.model.BatchFlowParamBo;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.common.enums.FLowOpEnum;

/**
 * @desc 工作流运行期实例领域服务二
 */
public class FlowRuSecondDomainService {

    private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();
    private static final FlowRuRoleEntityService FLOW_RU_ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
    private static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = FlowRuProcEntityService.getInstance();
    private static final FlowRuOpEntityService FLOW_RU_OP_ENTITY_SERVICE = FlowRuOpEntityService.getInstance();

    /**
     * 指定指标任务回退
     */
    private void evaluatorRollbackToSpecifiedTask(Map<Long, List<Long>> taskMap, BatchFlowParamBo flowParamBo) {
        Set<Long> taskIdset = taskMap.keySet();
        List<DynamicObject> targetTasks = Arrays.stream(FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByIds(new ArrayList<>(taskIdset)))
                .collect(Collectors.toList());
        // 取 运行期任务Id ,其所属的 运行期流程实例Id,所在运行期节点Id
        Map<Long, List<DynamicObject>> keyNodeValTasks = targetTasks.stream()
                .collect(Collectors.groupingBy(task -> task.getLong("flowrunode.id")));
        flowParamBo.setTaskAndIndicatorMap(taskMap);
        // 所有的运行期流程Id (可能多个)
        List<Long> ruProcIds = targetTasks.stream().map(task -> task.getLong("flowruproc.id")).distinct().collect(Collectors.toList());
        // 所有的运行期节点Id
        List<Long> currentNodeIds = targetTasks.stream().map(task -> task.getLong("flowrunode.id")).distinct().collect(Collectors.toList());
        // 所有的运行期角色Id
        List<Long> currentRoleIds = targetTasks.stream().map(task -> task.getLong("flowrurole.id")).distinct().collect(Collectors.toList());
        // 运行期流程实例集合
        DynamicObject[] ruProcs = FLOW_RU_PROC_ENTITY_SERVICE.loadRuProcByIds(ruProcIds);
        flowParamBo.setAllRuProcs(Arrays.asList(ruProcs));
        // 运行期节点
        DynamicObject[] ruNodes = FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByProcIds(ruProcIds);
        Map<Long, List<DynamicObject>> keyProcValNodes = Arrays.stream(ruNodes).collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));
        // 找当前节点
        List<DynamicObject> currentNodes = Arrays.stream(ruNodes).filter(node -> currentNodeIds.contains(node.getLong("id"))).collect(Collectors.toList());
        // toMap throws IllegalStateException on a duplicate key, so the selected tasks must sit in
        // at most one node per process instance; two current nodes in one process abort the whole
        // rollback.
        Map<Long, DynamicObject> keyProcValCurrentNode = currentNodes.stream().collect(Collectors.toMap(nodeX -> nodeX.getLong("flowruproc.id"), nodeY -> nodeY));
        // 当前节点的本组后置节点
        List<DynamicObject> newNodes = new ArrayList<>(10);
        List<DynamicObject> followNodes = new ArrayList<>(10);
        for (Long ruProcId : ruProcIds) {
            List<DynamicObject> nodes = keyProcValNodes.get(ruProcId);
            DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);
            if (!HRObjectUtils.isEmpty(currentNode)) {
                // Later nodes are those with a strictly greater index in the same process; the
                // current node itself is excluded, since it is handled as a current node.
                List<DynamicObject> nextNodes = nodes.stream().filter(node -> node.getInt("index") > currentNode.getInt("index")).collect(Collectors.toList());
                followNodes.addAll(nextNodes);
            }
        }
        newNodes.addAll(currentNodes);
        newNodes.addAll(followNodes);
        List<Long> allRuNodeIds = newNodes.stream().map(node -> node.getLong("id")).distinct().collect(Collectors.toList());
        // 运行期角色
        DynamicObject[] allRuRoles = FLOW_RU_ROLE_ENTITY_SERVICE.loadRuRoleByNodeIds(allRuNodeIds);
        Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(allRuRoles).collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));
        // 任务
        List<Long> ruRoleIds = Arrays.stream(allRuRoles).map(role -> role.getLong("id")).collect(Collectors.toList());
        DynamicObject[] ruTasks = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByRoleIds(ruRoleIds);
        Map<Long, List<DynamicObject>> keyRoleValTasks = Arrays.stream(ruTasks).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));
        for (DynamicObject currentNode : currentNodes) {
            // A current node already in the returned state keeps that state; any other state
            // becomes running again.
            if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), currentNode.getString("nodestatus"))) {
                WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
            }
        }
        flowParamBo.getRuNodeColl().addAll(currentNodes);

        // Later nodes already marked returned are neither updated nor added to the save set again.
        for (DynamicObject followNode : followNodes) {
            if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), followNode.getString("nodestatus"))) {
                WorkflowUtils.updateStatus(followNode, "nodestatus", FlowRuNodeStatusEnum.RETURNED.getCode());
                flowParamBo.getRuNodeColl().add(followNode);
            }
        }
        // The selected tasks go back to waiting so they can be handled again after the rollback.
        WorkflowUtils.updateTaskStatus(targetTasks, FlowRuTaskStatusEnum.WAITING.getCode());
        flowParamBo.getRuTaskColl().addAll(targetTasks);

        for (DynamicObject ruProc : ruProcs) {
            long procId = ruProc.getLong("id");
            // A process whose tasks matched no loaded current node gets null here, and the
            // getBoolean call on the current node below then fails, so every process in ruProcIds
            // is assumed to have a current node.
            DynamicObject currentNode = keyProcValCurrentNode.get(ruProc.getLong("id"));
            // The reason keyed by process id wins; when it is empty the entry under the null key
            // serves as a shared default for all processes.
            String reason = HRStringUtils.isEmpty(flowParamBo.getTaskAndReason().get(procId)) ? flowParamBo.getTaskAndReason().get(null) : flowParamBo.getTaskAndReason().get(procId);
            DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
            opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
            opRecord.set("description", reason);
            flowParamBo.getOpRecordColl().add(opRecord);
            // 流程实例 在当前节点及后续节点角色更新
            boolean isCrossNode = currentNode.getBoolean("iscrossnode");
            // 当前节点的角色
            long curNodeId = currentNode.getLong("id");
            List<DynamicObject> currentNodeRoles = keyNodeValRoles.get(curNodeId);
            // With no roles on the current node, the process gets its operation record but is left
            // out of ruProcColl, and its status and current node are not updated.
            if (CollectionUtils.isEmpty(currentNodeRoles)) {
                continue;
            }
            if (isCrossNode) {
                // 当前节点为跨组节点
                // 选中的角色
                // 按流转顺序 降序，回退至当前角色的 小序号人员
                Map<String, List<DynamicObject>> ketSetNoValRoles = currentNodeRoles.stream()
                        .filter(role -> currentRoleIds.contains(role.getLong("id")))
                        .sorted(Comparator.comparing(role -> role.getInt("turnoversort"), Comparator.nullsLast(Comparator.reverseOrder())))
                        .collect(Collectors.groupingBy(role -> role.getString("setno")));
                for (Map.Entry<String, List<DynamicObject>> entry : ketSetNoValRoles.entrySet()) {
                    // 角色组
                    String setNo = entry.getKey();
                    List<DynamicObject> currentRoleList = entry.getValue();
                    // 处理了本组的 后续角色，及任务
                    WorkflowUtils.updateRoleStatus(currentRoleList, FlowRuRoleStatusEnum.RUNNING.getCode());
                    flowParamBo.getRuRoleColl().addAll(currentRoleList);
                    for (DynamicObject currentRole : currentRoleList) {
                        // Only roles in the same set with a strictly higher turnoversort are
                        // returned; roles of other sets on a cross node keep their state.
                        List<DynamicObject> currentLastRoles = currentNodeRoles.stream().filter(role -> HRStringUtils.equals(setNo, role.getString("setno")))
                                .filter(role -> role.getInt("turnoversort") > currentRole.getInt("turnoversort")).collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(currentLastRoles)) {
                            for (DynamicObject lastRole : currentLastRoles) {
                                long lastRoleId = lastRole.getLong("id");
                                WorkflowUtils.updateStatus(lastRole, "rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
                                flowParamBo.getRuRoleColl().add(lastRole);
                                List<DynamicObject> lastTasks = keyRoleValTasks.get(lastRoleId);
                                if (CollectionUtils.isNotEmpty(lastTasks)) {
                                    WorkflowUtils.updateTaskStatus(lastTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                                    flowParamBo.getRuTaskColl().addAll(lastTasks);
                                }
                            }
                        }
                    }
                }
                // 其它组的 后续节点的 指标角色 也可能回退 需要判断
                List<DynamicObject> nodes = keyProcValNodes.get(procId);
                if (CollectionUtils.isNotEmpty(nodes)) {
                    // 获取后续节点
                    // 当前节点之后的交叉节点，若任务中包含需要回退的指标，则其角色及任务回退
                    // 当前节点之后的非交叉节点，其所在的任务一定需要处理
                    Map<Boolean, List<DynamicObject>> keyCrossValNodes = nodes.stream().filter(node -> node.getInt("index") > currentNode.getInt("index"))
                            .collect(Collectors.groupingBy(node -> node.getBoolean("iscrossnode")));
                    // 回退的任务指标
                    List<DynamicObject> needGetIndicatorTasks = keyNodeValTasks.get(curNodeId);
                    Set<Long> taskIndicatorIds = new HashSet<>(16);
                    for (DynamicObject needGetIndicatorTask : needGetIndicatorTasks) {
                        List<Long> indicatorIds = taskMap.get(needGetIndicatorTask.getLong("id"));
                        taskIndicatorIds.addAll(indicatorIds);
                    }
                    // 如果为空取任务对应指标
                    if (CollectionUtils.isEmpty(taskIndicatorIds)) {
                        // When no indicators were named for the selected tasks, the indicator set
                        // is worked out from those tasks instead.
                        taskIndicatorIds = getRollbackTaskIndicatorIds(needGetIndicatorTasks, curNodeId);
                    }
                    for (Map.Entry<Boolean, List<DynamicObject>> entry : keyCrossValNodes.entrySet()) {
                        Boolean isfollowCrossNode = entry.getKey();
                        List<DynamicObject> lastNodes = entry.getValue();
                        if (CollectionUtils.isNotEmpty(lastNodes)) {
                            for (DynamicObject lastNode : lastNodes) {
                                long lastNodeId = lastNode.getLong("id");
                                List<DynamicObject> lastRoles = keyNodeValRoles.get(lastNodeId);
                                if (CollectionUtils.isNotEmpty(lastRoles)) {
                                    for (DynamicObject lastRole : lastRoles) {
                                        // 是否需要回退此角色
                                        boolean needUpdateStatus = false;
                                        long lastRoleId = lastRole.getLong("id");
                                        List<DynamicObject> lastTasks = keyRoleValTasks.get(lastRoleId);
                                        if (CollectionUtils.isNotEmpty(lastTasks)) {
                                            // One shared indicator in any task of the role returns
                                            // the role and all of its tasks, because partly
                                            // finished tasks are not considered.
                                            if (Boolean.TRUE.equals(isfollowCrossNode)) {
                                                // 本后续任务包含有需回退的指标
                                                // 如果一个任务中指标存在交叉的情况，那么 一个指标回退，对应的任务都需要回退，不考虑部分完成的情况
                                                for (DynamicObject task : lastTasks) {
                                                    DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
                                                    Set<Long> indicIds = indicatorColl.stream().map(dym -> dym.getLong("indicatorid")).collect(Collectors.toSet());
                                                    for (Long indicId : indicIds) {
                                                        if (taskIndicatorIds.contains(indicId)) {
                                                            needUpdateStatus = true;
                                                            // The break ends only the indicator loop for the
                                                            // current task; the outer task loop keeps running,
                                                            // but the flag stays true once set.
                                                            break;
                                                        }
                                                    }
                                                }
                                                // 需要，则回退角色及任务
                                                if (needUpdateStatus) {
                                                    WorkflowUtils.updateStatus(lastRole, "rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
                                                    flowParamBo.getRuRoleColl().add(lastRole);
                                                    WorkflowUtils.updateTaskStatus(lastTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                                                    flowParamBo.getRuTaskColl().addAll(lastTasks);
                                                }
                                            } else {
                                                WorkflowUtils.updateStatus(lastRole, "rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
                                                flowParamBo.getRuRoleColl().add(lastRole);
                                                WorkflowUtils.updateTaskStatus(lastTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                                                flowParamBo.getRuTaskColl().addAll(lastTasks);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // 非交叉节点
                // 处理当前节点
                List<DynamicObject> currentRoles = currentNodeRoles.stream().filter(role -> currentRoleIds.contains(role.getLong("id"))).collect(Collectors.toList());
                // Non-cross node: every role on the node with a higher turnoversort than a
                // selected role is returned, with no filtering by set.
                if (CollectionUtils.isNotEmpty(currentRoles)) {
                    WorkflowUtils.updateRoleStatus(currentRoles, FlowRuRoleStatusEnum.RUNNING.getCode());
                    flowParamBo.getRuRoleColl().addAll(currentRoles);
                    // 处理后续角色
                    for (DynamicObject currentRole : currentRoles) {
                        List<DynamicObject> currentLastRoles = currentNodeRoles.stream()
                                .filter(role -> role.getInt("turnoversort") > currentRole.getInt("turnoversort"))
                                .collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(currentLastRoles)) {
                            WorkflowUtils.updateRoleStatus(currentLastRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                            flowParamBo.getRuRoleColl().addAll(currentLastRoles);
                            for (DynamicObject lastRole : currentLastRoles) {
                                // 各角色对应的任务
                                List<DynamicObject> lastTasks = keyRoleValTasks.get(lastRole.getLong("id"));
                                // Tasks are looked up without an empty check, so every later role
                                // on a non-cross node is expected to have tasks in
                                // keyRoleValTasks.
                                WorkflowUtils.updateTaskStatus(lastTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                                flowParamBo.getRuTaskColl().addAll(lastTasks);
                            }
                        }
                    }
                }
                // 处理后续节点角色
                List<DynamicObject> lastNodes = keyProcValNodes.get(procId).stream()
                        .filter(node -> node.getInt("index") > currentNode.getInt("index"))
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(lastNodes)) {
                    for (DynamicObject lastNode : lastNodes) {
                        List<DynamicObject> lastRoles = keyNodeValRoles.get(lastNode.getLong("id"));
                        if (CollectionUtils.isNotEmpty(lastRoles)) {
                            WorkflowUtils.updateRoleStatus(lastRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                            flowParamBo.getRuRoleColl().addAll(lastRoles);
                            for (DynamicObject lastRole : lastRoles) {
                                List<DynamicObject> lastTasks = keyRoleValTasks.get(lastRole.getLong("id"));
                                if (CollectionUtils.isNotEmpty(lastTasks)) {
                                    WorkflowUtils.updateTaskStatus(lastTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                                    flowParamBo.getRuTaskColl().addAll(lastTasks);
                                }
                            }
                        }
                    }
                }
            }
            // This reads the node status after the RUNNING update above, so only a node already
            // marked RETURNED stays out of the currentnode pointer.
            String nodeStatus = currentNode.getString("nodestatus");
            if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), nodeStatus)) {
                ruProc.set("currentnode", currentNode);
                if (CollectionUtils.isNotEmpty(currentNodeRoles)) {
                    // 待处理，处理中
                    List<DynamicObject> setCurrentRoleEntry = currentNodeRoles.stream()
                            .filter(role -> HRStringUtils.equals(FlowRuRoleStatusEnum.PENDING.getCode(), role.getString("rolestatus")) || HRStringUtils.equals(FlowRuRoleStatusEnum.RUNNING.getCode(), role.getString("rolestatus"))).collect(Collectors.toList());
                    WorkflowUtils.setCurrentRunRole(ruProc, setCurrentRoleEntry);
                }
            }
            // Every process with roles on its current node is set back to running, whatever its
            // earlier status.
            WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
            flowParamBo.getRuProcColl().add(ruProc);
        }
    }

    /**
     * 处理角色下任务的状态
     *
     * @param flowParamBo  流程传参实体
     * @param ruRole       运行期角色
     * @param keyRoleValTasks 角色任务
     * @param roles            流程实例下所有角色
     */
    private void dealRoleAndTaskStatus(BatchFlowParamBo flowParamBo, DynamicObject ruRole, Map<Long, List<DynamicObject>> keyRoleValTasks, List<DynamicObject> roles) {
        // Every role other than ruRole is returned together with its tasks; a role with no task
        // entry makes the lookup return null, so each such role must have tasks.
        for (DynamicObject role : roles) {
            long roleId = role.getLong("id");
            if (roleId == ruRole.getLong("id")) {
                WorkflowUtils.updateStatus(role, "rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
                flowParamBo.getRuRoleColl().add(role);
            } else {
                WorkflowUtils.updateStatus(role, "rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
                // 待重审的角色需要更新角色
                flowParamBo.getRuRoleColl().add(role);
                List<DynamicObject> lastTasks = keyRoleValTasks.get(roleId);
                WorkflowUtils.updateTaskStatus(lastTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                flowParamBo.getRuTaskColl().addAll(lastTasks);
            }
        }
    }

    /**
     * 重置流程
     *
     * @param actEvalObjIds 考评对象id
     * @param workflowType  流程类型
     * @return 更新结果
     */
    public FlowValidateResultBo resetProcs(List<Long> actEvalObjIds, String workflowType) {
        // Every id is put under the TRUE key of the map handed to the map-based overload.
        Map<Boolean, List<Long>> actEvalObjIdMap = new HashMap<>(16);
        actEvalObjIdMap.put(Boolean.TRUE, actEvalObjIds);
        return resetProcs(actEvalObjIdMap, workflowType);
    }

}
