package kd.opmc.pbs.business.domain.workflow.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuOpEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.BatchFlowParamBo;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.common.enums.FLowOpEnum;

public class FlowRuSecondDomainService {
    private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();
    private static final FlowRuRoleEntityService FLOW_RU_ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
    private static final FlowRuOpEntityService FLOW_RU_OP_ENTITY_SERVICE = FlowRuOpEntityService.getInstance();

    /**
     * 回退到目标结点任务
     */
    private void rollbackToTargetTask(BatchFlowParamBo flowParamBo, List<DynamicObject> targetTasks, List<Long> ruProcIds, List<Long> targetNodeIds) {
        Map<Long, DynamicObject> keyIdValProc = flowParamBo.getKeyIdValProc();
        List<DynamicObject> ruProcs = new ArrayList<>(keyIdValProc.values());
        // 流程的当前结点id
        List<Long> currentNodeIds = ruProcs.stream()
                .filter(proc -> ruProcIds.contains(proc.getLong("id")))
                .filter(proc -> !HRObjectUtils.isEmpty(proc.getDynamicObject("currentnode")))
                .map(proc -> proc.getDynamicObject("currentnode").getLong("id"))
                .collect(Collectors.toList());
        // 查询全部结点
        List<DynamicObject> allNodes = Arrays.stream(FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByProcIdsAndIndexs(ruProcIds, new ArrayList<>())).collect(Collectors.toList());
        // 流程id为键、按索引排序的当前结点和目标结点为值的集合
        Map<Long, List<DynamicObject>> keyProcValCurrentAndTargetNode = allNodes.stream()
                .filter(node -> currentNodeIds.contains(node.getLong("id")) || targetNodeIds.contains(node.getLong("id")))
                .sorted(Comparator.comparing(node -> node.getInt("index")))
                .collect(Collectors.groupingBy(node -> node.getDynamicObject("flowruproc").getLong("id")));
        // 流程id为键、结点为值的集合
        Map<Long, List<DynamicObject>> keyProcValNode = allNodes.stream()
                .collect(Collectors.groupingBy(node -> node.getDynamicObject("flowruproc").getLong("id")));
        // 需要回退的结点id集合
        List<Long> needToRollBackNodeIds = new ArrayList<>();
        for (Long ruProcId : ruProcIds) {
            DynamicObject ruProc = keyIdValProc.get(ruProcId);
            List<DynamicObject> ruNodes = keyProcValNode.get(ruProcId);
            List<DynamicObject> currentAndTargetNode = keyProcValCurrentAndTargetNode.get(ruProcId);
            // 目标结点排在当前结点前面
            if (currentAndTargetNode.size() > 1) {
                DynamicObject targetNode = currentAndTargetNode.get(0);
                DynamicObject currentNode = currentAndTargetNode.get(1);
                // The process's current node becomes the target node's id before any status
                // change, so the records collected below agree with the move back.
                ruProc.set("currentnode", targetNode.getLong("id"));
                // 目标结点状态变为运行中
                WorkflowUtils.updateStatus(targetNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                flowParamBo.getRuNodeColl().add(targetNode);
                // 把需要回退的结点状态变为已退回
                List<DynamicObject> exceptTargetNodes = ruNodes.stream().filter(node -> node.getInt("index") > targetNode.getInt("index")
                        && node.getInt("index") <= currentNode.getInt("index")).collect(Collectors.toList());
                WorkflowUtils.updateNodeStatus(exceptTargetNodes, FlowRuNodeStatusEnum.RETURNED.getCode());
                flowParamBo.getRuNodeColl().addAll(exceptTargetNodes);
                // The ids come from the whole shared node collection, not only this process's
                // nodes, so earlier processes' nodes are added again; duplicates in the id list
                // are tolerated by the role query that follows.
                List<Long> ruNodeIds = flowParamBo.getRuNodeColl().stream().map(node -> node.getLong("id")).collect(Collectors.toList());
                needToRollBackNodeIds.addAll(ruNodeIds);
            } else if (currentAndTargetNode.size() == 1) {
                DynamicObject node = currentAndTargetNode.get(0);
                // 目标结点状态变为运行中
                WorkflowUtils.updateStatus(node, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                flowParamBo.getRuNodeColl().add(node);
                needToRollBackNodeIds.add(node.getLong("id"));
            }
            // 流程状态变为运行中
            WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
            flowParamBo.getRuProcColl().add(ruProc);
            // 生成回退操作记录
            DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
            opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
            opRecord.set("description", flowParamBo.getReason());
            flowParamBo.getOpRecordColl().add(opRecord);
        }

        // 查询需要回退的结点对应的角色
        List<DynamicObject> ruRoles = Arrays.stream(FLOW_RU_ROLE_ENTITY_SERVICE.loadRuRoleByNodeIds(needToRollBackNodeIds)).collect(Collectors.toList());
        // 结点为键、角色集合为值的集合
        Map<Long, List<DynamicObject>> keyNodeValRole = ruRoles.stream()
                .collect(Collectors.groupingBy(role -> role.getDynamicObject("flowrunode").getLong("id")));
        // Each target task must carry a role; its role id marks which roles go back to running.
        List<Long> targetRoleIds = targetTasks.stream().map(task -> task.getDynamicObject("flowrurole").getLong("id")).collect(Collectors.toList());
        // 目标角色所在结点为键、目标角色集合为值的集合
        Map<Long, List<DynamicObject>> keyNodeValTargetRole = ruRoles.stream()
                .filter(role -> targetRoleIds.contains(role.getLong("id")))
                .collect(Collectors.groupingBy(role -> role.getDynamicObject("flowrunode").getLong("id")));
        // 遍历目标结点id
        for (Long targetNodeId : targetNodeIds) {
            // 结点对应的所有角色
            List<DynamicObject> targetNodeAllRoles = keyNodeValRole.get(targetNodeId);
            // 结点对应的目标角色
            List<DynamicObject> targetRole = keyNodeValTargetRole.get(targetNodeId);
            // 目标任务所在的角色状态变为运行中
            for (DynamicObject role : targetRole) {
                // A role that is already running or pending keeps its status; only other statuses
                // are switched to running.
                if (!HRStringUtils.equals(role.getString("rolestatus"), FlowRuRoleStatusEnum.RUNNING.getCode()) &&
                        !HRStringUtils.equals(role.getString("rolestatus"), FlowRuRoleStatusEnum.PENDING.getCode())) {
                    WorkflowUtils.updateStatus(role, "rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
                }
            }
            flowParamBo.getRuRoleColl().addAll(targetRole);
            // 目标角色在一个流程下，设置角色对应流程运行的当前角色
            List<DynamicObject> ruProcList = flowParamBo.getRuProcColl().stream().filter(ruProc -> ruProc.getLong("id") == targetRole.get(0).getDynamicObject("flowruproc").getLong("id"))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(ruProcList)) {
                WorkflowUtils.setCurrentRunRole(ruProcList.get(0), targetRole);
            }
            // 不需要处理的角色
            List<DynamicObject> noNeedToDealRoles = targetNodeAllRoles.stream()
                    .filter(role -> role.getInt("turnoversort") <= targetRole.get(0).getInt("turnoversort"))
                    .collect(Collectors.toList());
            // Removing from ruRoles before the status update means the same list then holds only
            // the roles to return.
            ruRoles.removeAll(noNeedToDealRoles);
        }
        // 状态变为已退回
        WorkflowUtils.updateRoleStatus(ruRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
        flowParamBo.getRuRoleColl().addAll(ruRoles);
        List<Long> ruRoleIds = ruRoles.stream().map(role -> role.getLong("id")).collect(Collectors.toList());
        // 需要回退的任务
        List<DynamicObject> needRollbackTasks = Arrays.stream(FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByRoleIds(ruRoleIds)).collect(Collectors.toList());
        // 目标任务变为待处理
        WorkflowUtils.updateTaskStatus(targetTasks, FlowRuTaskStatusEnum.WAITING.getCode());
        flowParamBo.getRuTaskColl().addAll(targetTasks);
        // 需要回退的任务变为已退回
        WorkflowUtils.updateTaskStatus(needRollbackTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
        flowParamBo.getRuTaskColl().addAll(needRollbackTasks);
    }

    /**
     * 回退到上一结点或上一角色
     */
    private void rollbackToLastNodeOrRole(BatchFlowParamBo flowParamBo, List<DynamicObject> canRollbackTasks, List<Long> ruProcIds, List<Long> ruNodeIds) {
        // 查询任务对应的实例结点
        List<DynamicObject> currentNodes = Arrays.stream(FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByIds(ruNodeIds)).collect(Collectors.toList());
        // 获取结点索引
        List<Integer> nodeIndexs = currentNodes.stream().map(node -> node.getInt("index")).distinct().collect(Collectors.toList());
        // 上一个结点索引
        List<Integer> preIndexs = nodeIndexs.stream().map(index -> index - 1).filter(index -> index > 0).distinct().collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(preIndexs)) {
            // 上一个结点的运行实例结点
            List<DynamicObject> preRuNodes = Arrays.stream(FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByProcIdsAndIndexs(ruProcIds, preIndexs)).collect(Collectors.toList());
            // Previous nodes are appended to currentNodes, so later maps and the node lookup by id
            // cover both the current and the previous nodes.
            currentNodes.addAll(preRuNodes);
        }
        // 流程id为键，结点为值的集合
        Map<Long, List<DynamicObject>> keyProcValNode = currentNodes.stream().collect(Collectors.groupingBy(node -> node.getDynamicObject("flowruproc").getLong("id")));
        // 所有结点id
        List<Long> allRuNodeIds = currentNodes.stream().map(node -> node.getLong("id")).distinct().collect(Collectors.toList());
        // 当前结点和上一结点对应的角色（运行实例）
        List<DynamicObject> ruRoles = Arrays.stream(FLOW_RU_ROLE_ENTITY_SERVICE.loadRuRoleByNodeIds(allRuNodeIds)).collect(Collectors.toList());
        // 结点id为键，角色为值的集合
        Map<Long, List<DynamicObject>> keyNodeValRole = ruRoles.stream().collect(Collectors.groupingBy(role -> role.getDynamicObject("flowrunode").getLong("id")));
        List<Long> ruRoleIds = canRollbackTasks.stream().map(task -> task.getDynamicObject("flowrurole").getLong("id")).distinct().collect(Collectors.toList());
        // 需要打回的任务对应的角色
        List<DynamicObject> wantToRollbackRoles = ruRoles.stream()
                .filter(role -> ruRoleIds.contains(role.getLong("id")))
                .collect(Collectors.toList());
        // 运行中的角色
        List<DynamicObject> runningRoles = wantToRollbackRoles.stream()
                .filter(role -> HRStringUtils.equals(FlowRuRoleStatusEnum.RUNNING.getCode(), role.getString("rolestatus"))).collect(Collectors.toList());
        // Only running roles can go back one role; roles of the tasks in other statuses go back to
        // a target instead.
        List<Long> runningRoleIds = runningRoles.stream().map(role -> role.getLong("id")).distinct().collect(Collectors.toList());
        // 需要回退到上一个角色的角色id
        List<Long> rollbackToLastRoleIds = canRollbackTasks.stream()
                .filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSING.getCode())
                        || HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode()))
                .filter(task -> runningRoleIds.contains(task.getDynamicObject("flowrurole").getLong("id")))
                .map(task -> task.getDynamicObject("flowrurole").getLong("id"))
                .distinct()
                .collect(Collectors.toList());
        // 回退到上一个角色
        List<DynamicObject> rollbackToLastRole = runningRoles.stream()
                .filter(role -> rollbackToLastRoleIds.contains(role.getLong("id")))
                .collect(Collectors.toList());
        // The roles left after this removal are handled as a rollback to a target role, not to the
        // previous role.
        wantToRollbackRoles.removeAll(rollbackToLastRole);
        // 如果还有需要退回到目标角色的
        if (!wantToRollbackRoles.isEmpty()) {
            List<Long> targetRoleIds = wantToRollbackRoles.stream().map(role -> role.getLong("id")).distinct().collect(Collectors.toList());
            // 打回到目标角色对应的结点id
            List<Long> targetRoleNodeIds = wantToRollbackRoles.stream().map(role -> role.getDynamicObject("flowrunode")
                    .getLong("id")).distinct().collect(Collectors.toList());
            // 打回到目标角色对应的目标任务
            List<DynamicObject> rollbackToTargetTasks = canRollbackTasks.stream()
                    .filter(task -> targetRoleIds.contains(task.getDynamicObject("flowrurole").getLong("id")))
                    .collect(Collectors.toList());
            // 移除需要退回到目标角色的任务
            canRollbackTasks.removeAll(rollbackToTargetTasks);
            // 移除目标角色对应的结点
            ruNodeIds.removeAll(targetRoleNodeIds);
            // 已处理的任务
            List<DynamicObject> backToTargetTasks = rollbackToTargetTasks.stream()
                    .filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode()))
                    .collect(Collectors.toList());
            // Only processed tasks are rolled back to their target at once; the others are kept
            // for validation.
            rollbackToTargetTasks.removeAll(backToTargetTasks);
            // 加入需要校验的目标任务集合
            flowParamBo.getValidateTargetTaskColl().addAll(rollbackToTargetTasks);
            if (!backToTargetTasks.isEmpty()) {
                List<Long> targetProcIds = backToTargetTasks.stream().map(task -> task.getDynamicObject("flowruproc").getLong("id")).distinct().collect(Collectors.toList());
                List<Long> targetNodeIds = backToTargetTasks.stream().map(task -> task.getDynamicObject("flowrunode").getLong("id")).distinct().collect(Collectors.toList());

                // 回退到目标任务
                rollbackToTargetTask(flowParamBo, backToTargetTasks, targetProcIds, targetNodeIds);
            }
        }
        // 处理中或待处理的任务回退到上一角色
        List<DynamicObject> rollbackToLastRoleTasks = canRollbackTasks.stream()
                .filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSING.getCode())
                        || HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode()))
                .collect(Collectors.toList());
        // After this removal canRollbackTasks holds only tasks that are neither processing nor
        // waiting, and these are kept for validation.
        canRollbackTasks.removeAll(rollbackToLastRoleTasks);
        flowParamBo.getValidateLastRoleTaskColl().addAll(canRollbackTasks);
        if (CollectionUtils.isNotEmpty(rollbackToLastRoleTasks)) {
            // 非处理中、待处理状态的任务对应的角色
            Set<Long> notProcessingTaskRoleIds = canRollbackTasks.stream().map(task -> task.getDynamicObject("flowrurole").getLong("id")).collect(Collectors.toSet());
            // 移除不需要处理的角色
            rollbackToLastRole = rollbackToLastRole.stream().filter(role -> !notProcessingTaskRoleIds.contains(role.getLong("id"))).collect(Collectors.toList());
            WorkflowUtils.updateRoleStatus(rollbackToLastRole, FlowRuRoleStatusEnum.RETURNED.getCode());
            flowParamBo.getRuRoleColl().addAll(rollbackToLastRole);
            // 判断是否为第一个角色
            Map<Boolean, List<DynamicObject>> sortRoles = rollbackToLastRole.stream().collect(Collectors.partitioningBy(role -> role.getInt("turnoversort") == 1));
            // 角色为键，排序为值的集合
            Map<Long, Integer> keyRoleValSort = rollbackToLastRole.stream().collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getInt("turnoversort")));
            // 退回到上一个结点id集合
            List<Long> needBackPreNodeIds = sortRoles.get(true).stream().map(role -> role.getDynamicObject("flowrunode").getLong("id")).collect(Collectors.toList());
            // 退回到上一个角色id
            List<Long> currentNodeRoleIds = sortRoles.get(false).stream().map(role -> role.getLong("id")).collect(Collectors.toList());
            // 当前结点id为键、对应退回到上一角色的任务为值的集合
            Map<Long, List<DynamicObject>> keyNodeValTask = rollbackToLastRoleTasks.stream().collect(Collectors.groupingBy(task -> task.getDynamicObject("flowrunode").getLong("id")));
            // 当前实例
            flowParamBo.setCurrentNodes(currentNodes);
            flowParamBo.setKeyProcValNode(keyProcValNode);
            flowParamBo.setKeyNodeValRole(keyNodeValRole);
            flowParamBo.setKeyNodeValTask(keyNodeValTask);
            //  移除需要退回到上一结点
            ruNodeIds.removeAll(needBackPreNodeIds);
            for (Long nodeId : ruNodeIds) {
                Optional<DynamicObject> nodeOptional = flowParamBo.getCurrentNodes().stream().filter(node -> node.getLong("id") == nodeId)
                        .findFirst();
                if (nodeOptional.isPresent()) {
                    Set<Long> taskIndicatorIds = getRollbackTaskIndicatorIds(rollbackToLastRoleTasks, nodeId);
                    // 当前结点
                    DynamicObject currentNode = nodeOptional.get();
                    // 当前结点对应的角色
                    List<DynamicObject> currentNodeRoles = keyNodeValRole.get(nodeId);
                    // 当前结点是否为交叉结点
                    boolean isCrossNode = currentNode.getBoolean("iscrossnode");
                    // In a cross node, roles are grouped by set number and each group steps back
                    // on its own; otherwise the whole node is one sequence.
                    if (isCrossNode) {
                        // 结点对应的角色模块为键，按排序倒序的回退到上一角色的角色为值的集合
                        Map<String, List<DynamicObject>> keySetNoValRole = currentNodeRoles.stream().filter(role -> currentNodeRoleIds.contains(role.getLong("id")))
                                .sorted(Comparator.comparing(role -> role.getInt("turnoversort"), Comparator.nullsLast(Comparator.reverseOrder())))
                                .collect(Collectors.groupingBy(role -> role.getString("setno")));
                        // 遍历角色模块集合
                        for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                            String setNo = entry.getKey();
                            List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                            Set<Integer> sortSet = new HashSet<>(16);
                            // 遍历该角色模块对应需要退回到上一角色的角色
                            for (DynamicObject currentRole : rolesGroupBySetNo) {
                                int turnSort = currentRole.getInt("turnoversort");
                                // When a sort value has already been handled in this group, a
                                // second role with that sort is only marked returned and does not
                                // start another step back.
                                if (sortSet.contains(turnSort)) {
                                    WorkflowUtils.updateStatus(currentRole, "rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
                                    flowParamBo.getRuRoleColl().add(currentRole);
                                    continue;
                                }
                                sortSet.add(turnSort);
                                // 小于该角色的结点中权重最高的角色
                                DynamicObject lessThanCurrentRoleSortAndGetMax = currentNodeRoles.stream().filter(role -> HRStringUtils.equals(setNo, role.getString("setno")))
                                        .filter(role -> role.getInt("turnoversort") < currentRole.getInt("turnoversort"))
                                        .max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
                                // 该角色模块下同一权重的角色
                                List<DynamicObject> sameSortRoles = currentNodeRoles.stream().filter(role -> HRStringUtils.equals(setNo, role.getString("setno")))
                                        .filter(role -> !flowParamBo.getRuRoleColl().contains(role))
                                        .filter(role -> role.getInt("turnoversort") == currentRole.getInt("turnoversort"))
                                        .collect(Collectors.toList());
                                // 批量处理角色状态为已退回
                                if (CollectionUtils.isNotEmpty(sameSortRoles)) {
                                    WorkflowUtils.updateRoleStatus(sameSortRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                                    flowParamBo.getRuRoleColl().addAll(sameSortRoles);
                                }
                                // 处理当前角色打回
                                dealCurrentRoleRollback(flowParamBo, currentNodeRoleIds, currentNode, currentNodeRoles, lessThanCurrentRoleSortAndGetMax, taskIndicatorIds);
                            }
                        }
                    } else {
                        // 当前结点中需要回退到上一角色的角色id
                        List<Long> curNodeRoleIds = currentNodeRoles.stream().map(role -> role.getLong("id"))
                                .filter(currentNodeRoleIds::contains).collect(Collectors.toList());
                        // 小于该角色的结点中权重最高的角色
                        DynamicObject lessThanCurrentRoleSortAndGetMax = curNodeRoleIds.size() == 0 ? null : currentNodeRoles.stream()
                                .filter(role -> role.getInt("turnoversort") < keyRoleValSort.get(curNodeRoleIds.get(0)))
                                .max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
                        // 同一权重的角色
                        List<DynamicObject> sameSortRoles = curNodeRoleIds.size() <= 0 ? null : currentNodeRoles.stream().filter(role -> !flowParamBo.getRuRoleColl().contains(role))
                                .filter(role -> role.getInt("turnoversort") == keyRoleValSort.get(curNodeRoleIds.get(0)))
                                .collect(Collectors.toList());
                        // 批量处理角色状态为已退回
                        if (CollectionUtils.isNotEmpty(sameSortRoles)) {
                            WorkflowUtils.updateRoleStatus(sameSortRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                            flowParamBo.getRuRoleColl().addAll(sameSortRoles);
                        }
                        // 处理当前角色打回
                        dealCurrentRoleRollback(flowParamBo, currentNodeRoleIds, currentNode, currentNodeRoles, lessThanCurrentRoleSortAndGetMax, taskIndicatorIds);
                    }
                }
            }
            // 回退到上一个结点
            for (Long nodeId : needBackPreNodeIds) {
                Set<Long> taskIndicatorIds = getRollbackTaskIndicatorIds(rollbackToLastRoleTasks, nodeId);
                // 处理上一结点回退
                dealPreNode(flowParamBo, nodeId, taskIndicatorIds);
            }
            // 判断是否为第一个任务
            checkTaskIsFirst(flowParamBo, currentNodes, ruRoles, rollbackToLastRoleTasks);
            // 批量处理任务状态
            dealTaskStatus(flowParamBo);
        }
    }
    /**
     * 获取结点下被退回任务的指标id
     *
     * @param nodeId                  当前结点id
     */
    private Set<Long> getRollbackTaskIndicatorIds(List<DynamicObject> rollbackToLastRoleTasks, Long nodeId) {
        // The result joins the indicator ids of every task of the node that steps back to the
        // previous role, with duplicates dropped; it is empty when no task matches.
        Set<Long> indicatorIdSet = new HashSet<>(16);
        List<DynamicObject> toLastRoleTasks = rollbackToLastRoleTasks.stream()
                .filter(task -> nodeId ==
                        task.getDynamicObject("flowrunode").getLong("id"))
                .collect(Collectors.toList());
        for (DynamicObject task : toLastRoleTasks) {
            DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
            Set<Long> indicIds = indicatorColl.stream()
                    .map(dym -> dym.getLong("indicatorid"))
                    .collect(Collectors.toSet());
            indicatorIdSet.addAll(indicIds);
        }
        return indicatorIdSet;
    }
}
