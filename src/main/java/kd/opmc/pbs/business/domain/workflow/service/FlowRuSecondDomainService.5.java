package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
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
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.BatchFlowParamBo;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.business.external.epa.IEPAActEvalRecordService;

/**
 * Workflow step helpers that work on a shared BatchFlowParamBo. Changed procs, roles and tasks are
 * added to its collections and are not saved here.
 */
public class FlowRuSecondDomainService {

    private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();
    private static final FlowRuRoleEntityService FLOW_RU_ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
    private static final FlowRunSupDomainService FLOW_RUSUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();

    /**
     * 更新评价线流程的指标编辑状态
     **/
    private void updateEvaluatorFlowIndicatorEditStatus(BatchFlowParamBo flowParamBo) {
        if (CollectionUtils.isNotEmpty(flowParamBo.getAllRuProcs())) {
            // Only WAITING and PENDING tasks are mapped from task id to proc id. Collectors.toMap
            // throws if a task id appears twice in getRuTaskColl.
            Map<Long, Long> keyTaskValProc = flowParamBo.getRuTaskColl().stream().filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode())
                    || HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PENDING.getCode()))
                    .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getDynamicObject("flowruproc").getLong("id")));
            // Groups every task in the batch, whatever its status, by proc id. A proc with no task
            // in the batch is dropped from keyTypeValProc below.
            Map<Long, List<DynamicObject>> keyProcIdValBackTask = flowParamBo.getRuTaskColl().stream()
                    .collect(Collectors.groupingBy(task -> task.getDynamicObject("flowruproc").getLong("id")));
            Map<String, List<DynamicObject>> keyTypeValProc = flowParamBo.getAllRuProcs().stream().filter(proc -> keyProcIdValBackTask.containsKey(proc.getLong("id")))
                    .collect(Collectors.groupingBy(proc -> proc.getString("workflowtype")));
            List<Map<String, Object>> paramList = new ArrayList<>(10);
            Map<Long, List<Long>> taskAndIndicatorMap = flowParamBo.getTaskAndIndicatorMap();
            Map<Long, List<Long>> procAndIndicatorMap = new HashMap<>(16);
            // With no task-to-indicator map, each proc that has a waiting or pending task gets an
            // empty list. An empty list later means "use the task's own indicators".
            if (taskAndIndicatorMap == null || taskAndIndicatorMap.entrySet().isEmpty()) {
                for (Long procId : keyTaskValProc.values()) {
                    procAndIndicatorMap.put(procId, new ArrayList<>(10));
                }
            } else {
                for (Map.Entry<Long, List<Long>> taskAndIndicator : taskAndIndicatorMap.entrySet()) {
                    Long taskId = taskAndIndicator.getKey();
                    // A task id that is not WAITING or PENDING yields a null procId, so its
                    // indicators are collected under a null key and no proc ever reads them.
                    Long procId = keyTaskValProc.get(taskId);
                    List<Long> indicatorIds = taskAndIndicator.getValue();
                    // The first list stored for a proc is the caller's own list. Later tasks of
                    // the same proc call addAll on it, which changes the list inside
                    // taskAndIndicatorMap. For example, task A [1,2] and task B [3] in one proc
                    // leave A's list as [1,2,3].
                    if (procAndIndicatorMap.containsKey(procId)) {
                        List<Long> indIds = procAndIndicatorMap.get(procId);
                        indIds.addAll(indicatorIds);
                        procAndIndicatorMap.put(procId, indIds);
                    } else {
                        procAndIndicatorMap.put(procId, indicatorIds);
                    }
                }
            }
            for (Map.Entry<String, List<DynamicObject>> entry : keyTypeValProc.entrySet()) {
                String flowType = entry.getKey();
                // 评价线流程
                if (HRStringUtils.equals("2", flowType)) {
                    // Only workflowtype "2" procs are handled here. Procs of any other type add
                    // nothing to paramList.
                    List<Long> procIds = entry.getValue().stream().map(proc -> proc.getLong("id")).distinct().collect(Collectors.toList());
                    for (Long procId : procIds) {
                        List<DynamicObject> tasks = keyProcIdValBackTask.get(procId);
                        List<Long> indicIds = procAndIndicatorMap.get(procId);
                        // Each task yields one entry with taskId, type ("2" for a cross node, "1"
                        // otherwise) and indicatorIds.
                        for (DynamicObject task : tasks) {
                            Map<String, Object> paramMap = new HashMap<>(16);
                            Long taskId = task.getLong("id");
                            boolean isCrossNode = task.getDynamicObject("flowrunode").getBoolean("iscrossnode");
                            paramMap.put("taskId", taskId);
                            paramMap.put("type", isCrossNode ? "2" : "1");
                            List<Long> indicIdsByTask = getIndicIds(task);
                            // When both the proc and the task have indicators, the result is their
                            // intersection, e.g. task [1,2,3] and proc [2,4] give [2]. If the task
                            // has none, the proc list is used. If the proc has none, the task's
                            // own list is used.
                            if (CollectionUtils.isNotEmpty(indicIds)) {
                                if (CollectionUtils.isNotEmpty(indicIdsByTask)) {
                                    indicIdsByTask.retainAll(indicIds);
                                    paramMap.put("indicatorIds", indicIdsByTask);
                                } else {
                                    paramMap.put("indicatorIds", indicIds);
                                }
                            } else {
                                paramMap.put("indicatorIds", indicIdsByTask);
                            }
                            paramList.add(paramMap);
                        }
                    }
                    // rollbackType 为 1 时，追加 keyProcValTask 中的任务
                    String rollbackType = flowParamBo.getRollbackType();
                    Map<Long, List<DynamicObject>> keyProcValTask = flowParamBo.getKeyProcValTask();
                    // This runs only when keyProcValTask is not empty. Each procId must then have
                    // an entry, because a missing one returns null and the loop below throws a
                    // NullPointerException.
                    if (HRStringUtils.equals(rollbackType, "1") && !keyProcValTask.isEmpty()) {
                        for (Long procId : procIds) {
                            List<DynamicObject> tasks = keyProcValTask.get(procId);
                            // These extra tasks always send their full indicator list with no proc
                            // filter. A task that also appears in getRuTaskColl therefore gets a
                            // second entry.
                            for (DynamicObject task : tasks) {
                                Map<String, Object> paramMap = new HashMap<>(16);
                                Long taskId = task.getLong("id");
                                boolean isCrossNode = task.getDynamicObject("flowrunode").getBoolean("iscrossnode");
                                paramMap.put("taskId", taskId);
                                paramMap.put("type", isCrossNode ? "2" : "1");
                                List<Long> indicIdsByTask = getIndicIds(task);
                                paramMap.put("indicatorIds", indicIdsByTask);
                                paramList.add(paramMap);
                            }
                        }
                    }
                }
            }
            // The external service is called once for the whole batch and never with an empty
            // list.
            if (CollectionUtils.isNotEmpty(paramList)) {
                IEPAActEvalRecordService.getInstance().updateGenAreaIndicatorCanEdit(paramList);
            }
        }
    }

    /**
     * Returns a new mutable list of the task's "indicatorid" values, so the retainAll above does
     * not change the task itself.
     */
    private List<Long> getIndicIds(DynamicObject task) {
        DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
        return indicatorColl.stream().map(dym -> dym.getLong("indicatorid")).collect(Collectors.toList());
    }

    /**
     * 跨节点打回到本节点时，部分角色存在没有任务的情况
     */
    private void dealCrossNodeLeftSetNoTask(List<DynamicObject> crossNodeLeftTasks, BatchFlowParamBo flowParamBo) {
        // All lookups below assume that each task has its flowruproc, flowrunode and flowrurole
        // loaded.
        List<Long> ruProcIds = crossNodeLeftTasks.stream().map(task -> task.getDynamicObject("flowruproc").getLong("id")).distinct().collect(Collectors.toList());
        List<Long> ruNodeIds = crossNodeLeftTasks.stream().map(task -> task.getDynamicObject("flowrunode").getLong("id")).distinct().collect(Collectors.toList());
        List<DynamicObject> currentNodes = Arrays.stream(FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByIds(ruNodeIds)).collect(Collectors.toList());
        List<Integer> nodeIndexs = currentNodes.stream().map(node -> node.getInt("index")).distinct().collect(Collectors.toList());
        // Index 1 has no previous node, so any value of 0 or less is dropped. If every node is at
        // index 1, no previous nodes are loaded.
        List<Integer> preIndexs = nodeIndexs.stream().map(index -> index - 1).filter(index -> index > 0).distinct().collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(preIndexs)) {
            List<DynamicObject> preRuNodes = Arrays.stream(FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByProcIdsAndIndexs(ruProcIds, preIndexs)).collect(Collectors.toList());
            currentNodes.addAll(preRuNodes);
        }

        // Holds the current nodes and their previous nodes grouped by proc. It is used later to
        // find the node at index minus one.
        Map<Long, List<DynamicObject>> keyProcValNode = currentNodes.stream().collect(Collectors.groupingBy(node -> node.getDynamicObject("flowruproc").getLong("id")));
        List<Long> allRuNodeIds = currentNodes.stream().map(node -> node.getLong("id")).distinct().collect(Collectors.toList());
        List<DynamicObject> allRuRoles = Arrays.stream(FLOW_RU_ROLE_ENTITY_SERVICE.loadRuRoleByNodeIds(allRuNodeIds)).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> keyNodeValRole = allRuRoles.stream()
                .collect(Collectors.groupingBy(role -> role.getDynamicObject("flowrunode").getLong("id")));
        // 本节点打回角色
        List<Long> ruRoleIds = crossNodeLeftTasks.stream().map(task -> task.getDynamicObject("flowrurole").getLong("id")).distinct().collect(Collectors.toList());
        // Only roles whose setno is shared with a returned task are considered on each node.
        List<String> setNos = crossNodeLeftTasks.stream().map(task -> task.getDynamicObject("flowrurole").getString("setno")).distinct().collect(Collectors.toList());
        for (Long nodeId : ruNodeIds) {
            Optional<DynamicObject> nodeOptional = currentNodes.stream().filter(node -> node.getLong("id") == nodeId).findFirst();
            if (nodeOptional.isPresent()) {
                DynamicObject currentNode = nodeOptional.get();
                // keyNodeValRole.get returns null for a node with no roles, which would throw
                // here.
                List<DynamicObject> ruRoles = keyNodeValRole.get(nodeId).stream().filter(role -> setNos.contains(role.getString("setno"))).collect(Collectors.toList());
                List<DynamicObject> currentRoles = ruRoles.stream().filter(role -> ruRoleIds.contains(role.getLong("id"))).collect(Collectors.toList());
                // 1. 打回角色状态变为已打回
                WorkflowUtils.updateRoleStatus(currentRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                flowParamBo.getRuRoleColl().addAll(currentRoles);
                // 按角色组分组，组内角色按顺序号倒序
                Map<String, List<DynamicObject>> keySetNoValRole = currentRoles.stream()
                        .sorted(Comparator.comparing(role -> role.getInt("turnoversort"), Comparator.nullsLast(Comparator.reverseOrder())))
                        .collect(Collectors.groupingBy(role -> role.getString("setno")));
                for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                    List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                    // 记录已处理的排序号
                    Set<Integer> sortSet = new HashSet<>(16);
                    String setNo = entry.getKey();
                    for (DynamicObject currentRole : rolesGroupBySetNo) {
                        // getInt reads a null turnoversort as 0.
                        int turnSort = currentRole.getInt("turnoversort");
                        // A sort number already seen in this group only needs the role marked as
                        // returned. The rollback search ran on the first role with that number.
                        if (sortSet.contains(turnSort)) {
                            WorkflowUtils.updateStatus(currentRole, "rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
                            flowParamBo.getRuRoleColl().add(currentRole);
                        } else {
                            sortSet.add(turnSort);
                            // 同一排序号的其余角色也置为已打回
                            List<DynamicObject> sameSortRoles = ruRoles.stream()
                                    .filter(role -> HRStringUtils.equals(setNo, role.getString("setno")))
                                    .filter(role -> !flowParamBo.getRuRoleColl().contains(role))
                                    .filter(role -> role.getInt("turnoversort") == currentRole.getInt("turnoversort"))
                                    .collect(Collectors.toList());
                            if (CollectionUtils.isNotEmpty(sameSortRoles)) {
                                WorkflowUtils.updateRoleStatus(sameSortRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                                flowParamBo.getRuRoleColl().addAll(sameSortRoles);
                            }

                            // The search covers all matching-setno roles on the node, not only
                            // this setno group. Among roles with a lower sort number it takes the
                            // highest, e.g. sorts {1,2,4} with current 4 give 2. Every role in
                            // that setno with that number is set back to RUNNING.
                            DynamicObject lessThanCurrentRoleSortAndGetMax = ruRoles.stream().filter(role -> role.getInt("turnoversort") < currentRole.getInt("turnoversort"))
                                    .max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
                            if (null != lessThanCurrentRoleSortAndGetMax) {
                                List<DynamicObject> needRollbackRole = ruRoles.stream()
                                        .filter(role -> HRStringUtils.equals(role.getString("setno"), lessThanCurrentRoleSortAndGetMax.getString("setno")))
                                        .filter(role -> lessThanCurrentRoleSortAndGetMax.getInt("turnoversort") == role.getInt("turnoversort"))
                                        .collect(Collectors.toList());
                                if (!needRollbackRole.isEmpty()) {
                                    // 本节点存在更小顺序号的角色，回退到其中最大顺序号的角色
                                    WorkflowUtils.updateRoleStatus(needRollbackRole, FlowRuRoleStatusEnum.RUNNING.getCode());
                                    flowParamBo.getRuRoleColl().addAll(needRollbackRole);
                                    Set<Long> rollbackRoleIds = needRollbackRole.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                                    // getBackRoleIds gathers the roles that the return sends work
                                    // back to.
                                    flowParamBo.getBackRoleIds().addAll(rollbackRoleIds);
                                }
                            } else {
                                // 本节点没有更小顺序号的角色，回退到上一个节点
                                List<DynamicObject> needGetIndicatorTasks = crossNodeLeftTasks.stream().filter(task -> nodeId == task.getDynamicObject("flowrunode").getLong("id")).collect(Collectors.toList());
                                // The indicators of this node's returned tasks decide which roles
                                // on the previous node get work back.
                                Set<Long> taskIndicatorIds = getRollbackTaskIndicatorIds(needGetIndicatorTasks, nodeId);
                                int preNodeIndex = currentNode.getInt("index") - 1;
                                if (!HRObjectUtils.isEmpty(currentNode.getDynamicObject("flowruproc"))) {
                                    long procId = currentNode.getDynamicObject("flowruproc").getLong("id");
                                    List<DynamicObject> nodes = keyProcValNode.get(procId);
                                    List<DynamicObject> preNodes = nodes.stream().filter(whichNode -> whichNode.getInt("index") == preNodeIndex).collect(Collectors.toList());
                                    for (DynamicObject preNode : preNodes) {
                                        if (!HRObjectUtils.isEmpty(currentNode.getDynamicObject("flowruproc"))) {
                                            List<DynamicObject> preNodeRoles = keyNodeValRole.get(preNode.getLong("id"));
                                            boolean isCrossPreNode = preNode.getBoolean("iscrossnode");
                                            // The previous node is rolled back only when it is a
                                            // cross node. Otherwise nothing is reopened for it.
                                            if (isCrossPreNode) {
                                                Map<String, List<DynamicObject>> preNodeKeySetNoValRole = preNodeRoles.stream().collect(Collectors.groupingBy(role -> role.getString("setno")));
                                                // 每个角色组中最大排序号的角色
                                                List<DynamicObject> allLastRole = new ArrayList<>(10);
                                                List<Long> needRollbackRoleIds = new ArrayList<>(10);
                                                for (Map.Entry<String, List<DynamicObject>> preNodeEntry : preNodeKeySetNoValRole.entrySet()) {
                                                    List<DynamicObject> preNodeRolesGroupBySetNo = preNodeEntry.getValue();
                                                    // For each setno on the previous node, this picks
                                                    // every role that shares the highest turnoversort.
                                                    DynamicObject maxSortRole = preNodeRolesGroupBySetNo.stream().max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
                                                    if (!HRObjectUtils.isEmpty(maxSortRole)) {
                                                        List<DynamicObject> needRollbackRole = preNodeRolesGroupBySetNo.stream()
                                                                .filter(role -> role.getInt("turnoversort") == maxSortRole.getInt("turnoversort"))
                                                                .collect(Collectors.toList());
                                                        allLastRole.addAll(needRollbackRole);
                                                    }
                                                }
                                                List<Long> allLastRoleIds = allLastRole.stream().map(role -> role.getLong("id")).collect(Collectors.toList());
                                                // A last role is reopened only if at least one of
                                                // its tasks covers an indicator of the returned
                                                // tasks. Roles whose status is already RETURNED are
                                                // skipped.
                                                List<DynamicObject> allLastRoleTasks = Arrays.stream(FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByRoleIds(allLastRoleIds)).collect(Collectors.toList());
                                                for (DynamicObject task : allLastRoleTasks) {
                                                    DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
                                                    Set<Long> indicIds = indicatorColl.stream().map(dym -> dym.getLong("indicatorid")).collect(Collectors.toSet());
                                                    for (Long indicId : indicIds) {
                                                        if (taskIndicatorIds.contains(indicId)) {
                                                            needRollbackRoleIds.add(task.getDynamicObject("flowrurole").getLong("id"));
                                                            break;
                                                        }
                                                    }
                                                }
                                                List<DynamicObject> needRollbackRole = allLastRole.stream().filter(role -> !HRStringUtils.equals(FlowRuRoleStatusEnum.RETURNED.getCode(), role.getString("rolestatus")))
                                                        .filter(role -> needRollbackRoleIds.contains(role.getLong("id"))).collect(Collectors.toList());
                                                WorkflowUtils.updateRoleStatus(needRollbackRole, FlowRuRoleStatusEnum.RUNNING.getCode());
                                                flowParamBo.getRuRoleColl().addAll(needRollbackRole);
                                                // 上一节点运行中时，更新流程的当前运行角色
                                                if (HRStringUtils.equals(preNode.getString("nodestatus"), FlowRuNodeStatusEnum.RUNNING.getCode())) {
                                                    List<DynamicObject> setCurrentRoleEntry = preNodeRoles.stream()
                                                            .filter(role -> HRStringUtils.equals(role.getString("rolestatus"), FlowRuNodeStatusEnum.RUNNING.getCode()))
                                                            .collect(Collectors.toList());
                                                    // procId must be in getKeyIdValProc, otherwise a
                                                    // null proc reaches setCurrentRunRole.
                                                    DynamicObject ruProc = flowParamBo.getKeyIdValProc().get(procId);
                                                    WorkflowUtils.setCurrentRunRole(ruProc, setCurrentRoleEntry);
                                                    flowParamBo.getRuProcColl().add(ruProc);
                                                }
                                                Set<Long> rollbackRoleIds = needRollbackRole.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                                                flowParamBo.getBackRoleIds().addAll(rollbackRoleIds);
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }

        // Task statuses are updated only after every role status change has been collected.
        dealTaskStatus(flowParamBo);
    }

    /**
     * 流程待办消息
     */
    private void sendPendingMessage(BatchFlowParamBo flowParamBo) {
        // Messages go only to procs that have a PENDING task in the batch and whose own status is
        // PENDING.
        List<Long> pendingTaskProcIds = flowParamBo.getRuTaskColl().stream().filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PENDING.getCode()))
                .map(task -> task.getLong("flowruproc.id")).distinct().collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(pendingTaskProcIds)) {
            // Only procs already in getRuProcColl are checked, so a proc that was not changed in
            // this batch gets no message.
            List<DynamicObject> pendingProcs = flowParamBo.getRuProcColl().stream().filter(proc -> pendingTaskProcIds.contains(proc.getLong("id")))
                    .filter(proc -> HRStringUtils.equals(FlowRuProcStatusEnum.PENDING.getCode(), proc.getString("procstatus")))
                    .collect(Collectors.toList());
            for (DynamicObject pendingProc : pendingProcs) {
                FLOW_RUSUP_DOMAIN_SERVICE.sendPendingMsg(pendingProc);
            }
        }
    }

    /**
     * 找到待处理占位场景并处理
     */
    private void findPendingTasks(BatchFlowParamBo flowParamBo) {
        FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = new FlowHandlerDomainService();
        List<DynamicObject> waitingTasks = flowParamBo.getRuTaskColl().stream().filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode()))
                .collect(Collectors.toList());
        // checkInvalidUsers picks the waiting tasks that must become PENDING.
        List<DynamicObject> pendingTasks = FLOW_HANDLER_DOMAIN_SERVICE.checkInvalidUsers(waitingTasks);
        if (CollectionUtils.isNotEmpty(pendingTasks)) {
            // Each object is removed and added back after its status update, so it is at the end
            // of the collection, and a missing one is added.
            flowParamBo.getRuTaskColl().removeAll(pendingTasks);
            WorkflowUtils.updateTaskStatus(pendingTasks, FlowRuTaskStatusEnum.PENDING.getCode());
            flowParamBo.getRuTaskColl().addAll(pendingTasks);
            dealPendingProcAndNodeStatus(flowParamBo, pendingTasks);

            List<Long> roleIds = pendingTasks.stream().map(task -> task.getDynamicObject("flowrurole").getLong("id")).distinct().collect(Collectors.toList());
            // Only roles already in getRuRoleColl move to PENDING. A role outside the batch stays
            // as it is.
            List<DynamicObject> pendingRoles = flowParamBo.getRuRoleColl().stream().filter(role -> roleIds.contains(role.getLong("id")))
                    .collect(Collectors.toList());
            flowParamBo.getRuRoleColl().removeAll(pendingRoles);
            WorkflowUtils.updateRoleStatus(pendingRoles, FlowRuRoleStatusEnum.PENDING.getCode());
            flowParamBo.getRuRoleColl().addAll(pendingRoles);
        } else {
            // With no new pending tasks, roles that are already PENDING in the batch still get
            // their proc and node statuses updated.
            List<DynamicObject> pendingRoles = flowParamBo.getRuRoleColl().stream()
                    .filter(role -> HRStringUtils.equals(role.getString("rolestatus"), FlowRuRoleStatusEnum.PENDING.getCode())).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(pendingRoles)) {
                dealPendingProcAndNodeStatus(flowParamBo, pendingRoles);
            }
        }

    }


}
