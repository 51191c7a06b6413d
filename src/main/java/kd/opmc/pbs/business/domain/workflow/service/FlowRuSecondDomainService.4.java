package kd.opmc.pbs.business.domain.workflow.service;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.opmc.pbs.business.domain.workflow.model.FlowParamBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.common.enums.FLowOpEnum;

public class FlowRuSecondDomainService {
    private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();
    private static final FlowRuRoleEntityService FLOW_RU_ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
    private static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = FlowRuProcEntityService.getInstance();
    private static final FlowRunSupDomainService FLOW_RUSUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();
    private static final FlowRuOpEntityService FLOW_RU_OP_ENTITY_SERVICE = FlowRuOpEntityService.getInstance();

    public FlowValidateResultBo restoreTask(List<Long> taskIds) {
        DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByIds(taskIds);
        DynamicObjectCollection needRestoreProc = new DynamicObjectCollection();
        DynamicObjectCollection opRecordColl = new DynamicObjectCollection();
        FlowParamBo flowParamBo = new FlowParamBo();
        Map<Long, String> resultMap = new HashMap<>(16);
        // Grouping is by role, so every expired task of one role is restored or refused together
        // and gets the same message.
        Map<Long, List<DynamicObject>> restoreTasksMap = Arrays.stream(tasks)
                .filter(task -> HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), task.getString("taskstatus")))
                .collect(Collectors.groupingBy(task -> task.getDynamicObject("flowrurole").getLong("id")));
        List<DynamicObject> restoreTaskList = Arrays.stream(tasks)
                .filter(task -> HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), task.getString("taskstatus")))
                .collect(Collectors.toList());
        List<Long> ruProcIds = restoreTaskList.stream().map(task ->
                task.getDynamicObject("flowruproc").getLong("id")).distinct().collect(Collectors.toList());
        List<DynamicObject> nodes = restoreTaskList.stream().map(task ->
                task.getDynamicObject("flowrunode")).distinct().collect(Collectors.toList());
        List<Integer> nodeIndexs = nodes.stream().map(node -> node.getInt("index")).distinct().collect(Collectors.toList());
        // Candidate next nodes sit at index + 1 of each restored task's node, looked up across
        // every involved process; an expired task on node index 2 pulls in index 3 nodes of those
        // processes.
        List<Integer> nextIndexs = nodeIndexs.stream().map(index -> index + 1).distinct().collect(Collectors.toList());
        // Only expired tasks take part; when none are expired the next-node lookup is skipped and
        // nothing below changes, so the result code is "1".
        if (CollectionUtils.isNotEmpty(nextIndexs)) {
            List<DynamicObject> nextRuNodes = Arrays.stream(FLOW_RU_NODE_ENTITY_SERVICE.
                    loadRuNodeByProcIdsAndIndexs(ruProcIds, nextIndexs)).collect(Collectors.toList());
            nodes.addAll(nextRuNodes);
        }
        // Duplicates are dropped because the same node can come from both the task's own node and
        // the next-index lookup.
        List<Long> nodeIds = nodes.stream().map(node -> node.getLong("id")).distinct().collect(Collectors.toList());
        DynamicObject[] dynamicObjects = FLOW_RU_ROLE_ENTITY_SERVICE.loadRuRoleByNodeIds(nodeIds);
        Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(dynamicObjects).collect(Collectors
                .groupingBy(role -> role.getDynamicObject("flowrunode").getLong("id")));
        for (Map.Entry<Long, List<DynamicObject>> entry : restoreTasksMap.entrySet()) {
            long ruRoleId = entry.getKey();
            DynamicObject ruRole = FLOW_RU_ROLE_ENTITY_SERVICE.loadSingle(ruRoleId);
            if (!HRObjectUtils.isEmpty(ruRole.getDynamicObject("flowrunode"))) {
                long ruNodeId = ruRole.getDynamicObject("flowrunode").getLong("id");
                FlowRuNodeBo flowRuNodeBo = FLOW_RUSUP_DOMAIN_SERVICE.querySpecifyRoles(ruNodeId,
                        ruRole.getInt("turnoversort") + 1);
                List<FlowRuRoleBo> specifyRoles = flowRuNodeBo.getFlowRuRoleBoList();
                // An empty list means this role was the last one, so nothing later needs to be
                // undone and only this side is reopened.
                if (specifyRoles.isEmpty()) {
                    //no later role on this node: reopen the finished process, node and role
                    if (!HRObjectUtils.isEmpty(ruRole.getDynamicObject("flowruproc"))) {
                        long ruProcId = ruRole.getDynamicObject("flowruproc").getLong("id");
                        DynamicObject ruProc = FLOW_RU_PROC_ENTITY_SERVICE.loadSingle(ruProcId);
                        // The process is reopened only when it is finished; a process still
                        // running keeps its current node.
                        if (HRStringUtils.equals(FlowRuProcStatusEnum.FINISHED.getCode(),
                                ruProc.getString("procstatus"))) {
                            ruProc.set("currentnode", ruNodeId);
                            WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
                            needRestoreProc.add(ruProc);
                            DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
                            opRecord.set("optype", FLowOpEnum.RESTORE.getValue());
                            String message = ResManager.loadKDString("\u6062\u590d\u670d\u52a1",
                                    "FlowRuSecondDomainService_13",
                                    "opmc-pbs-business", new Object[]{});
                            opRecord.set("description", message);
                            opRecordColl.add(opRecord);
                        }
                    }
                    DynamicObject flowRuNode = flowRuNodeBo.getFlowRuNode();
                    if (HRStringUtils.equals(FlowRuNodeStatusEnum.FINISHED.getCode(),
                            flowRuNode.getString("nodestatus"))) {
                        WorkflowUtils.updateStatus(flowRuNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                        flowParamBo.getRuNodeColl().add(flowRuNode);
                    }
                    if (HRStringUtils.equals(FlowRuRoleStatusEnum.FINISHED.getCode(),
                            ruRole.getString("rolestatus"))) {
                        WorkflowUtils.updateStatus(ruRole, "rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
                        flowParamBo.getRuRoleColl().add(ruRole);
                    }
                    List<DynamicObject> restoreTasks = entry.getValue();
                    WorkflowUtils.updateTaskStatus(restoreTasks, FlowRuTaskStatusEnum.WAITING.getCode());
                    flowParamBo.getRuTaskColl().addAll(restoreTasks);
                    // The node-switch step below is skipped, since with no later role there is no
                    // other node to move back from.
                    continue;
                } else {
                    List<FlowRuRoleBo> waitingRoles = specifyRoles.stream().filter(role -> HRStringUtils.equals(
                            FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), role.getFlowRuRole().getString("rolestatus"))
                            || HRStringUtils.equals(FlowRuRoleStatusEnum.BE_WAITTING.getCode(),
                            role.getFlowRuRole().getString("rolestatus"))
                            || HRStringUtils.equals(FlowRuRoleStatusEnum.RETURNED.getCode(),
                            role.getFlowRuRole().getString("rolestatus"))
                    ).collect(Collectors.toList());
                    // When every later role is still not active, waiting or returned, nothing has
                    // advanced past this role and all later roles can be deactivated.
                    if (waitingRoles.size() == specifyRoles.size()) {
                        updateNextRoleAndTasksStatus(flowParamBo, waitingRoles, entry.getValue());
                    } else {
                        //some later roles are already active: restore only if none of their tasks has moved on
                        specifyRoles.removeAll(waitingRoles);
                        // After removeAll this filter keeps the same roles again, so allTasks
                        // holds the tasks of every later role that has become active.
                        List<DynamicObject> allTasks = specifyRoles.stream().filter(role ->
                                !HRStringUtils.equals(FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(),
                                        role.getFlowRuRole().getString("rolestatus"))
                                        && !HRStringUtils.equals(FlowRuRoleStatusEnum.BE_WAITTING.getCode(),
                                        role.getFlowRuRole().getString("rolestatus"))
                                        && !HRStringUtils.equals(FlowRuRoleStatusEnum.RETURNED.getCode(),
                                        role.getFlowRuRole().getString("rolestatus"))).
                                map(FlowRuRoleBo::getFlowRuTaskList).flatMap(Collection::stream).collect(Collectors.toList());
                        // A task in any of these five statuses counts as not yet handled; any
                        // other status means a later handler has acted and the restore is refused.
                        List<DynamicObject> notWaitingTasks = allTasks.stream().filter(task ->
                                !HRStringUtils.equals(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(),
                                        task.getString("taskstatus"))
                                        && !HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(),
                                        task.getString("taskstatus"))
                                        && !HRStringUtils.equals(FlowRuTaskStatusEnum.BE_WAITTING.getCode(),
                                        task.getString("taskstatus"))
                                        && !HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(),
                                        task.getString("taskstatus"))
                                        && !HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(),
                                        task.getString("taskstatus"))).collect(Collectors.toList());
                        // A refusal writes one message per task id of this role and skips both the
                        // status changes and the node switch.
                        if (!notWaitingTasks.isEmpty()) {
                            List<DynamicObject> restoreTasks = entry.getValue();
                            for (DynamicObject task : restoreTasks) {
                                String message = ResManager.loadKDString("\u4e0b\u4e00\u8282\u70b9\u89d2\u8272\u6216\u8282\u70b9\u5904\u7406\u4eba\u4e0d\u662f\u201c\u5f85\u5904\u7406\u201d\u72b6\u6001\uff0c\u4e0d\u652f\u6301\u6062\u590d\u4efb\u52a1\u3002",
                                        "FlowRuSecondDomainService_28",
                                        "opmc-pbs-business", new Object[]{});
                                long taskId = task.getLong("id");
                                resultMap.put(taskId, message);
                            }
                            continue;
                        } else {
                            updateNextRoleAndTasksStatus(flowParamBo, specifyRoles, entry.getValue());
                        }
                    }
                }
                DynamicObject flowRuNode = flowRuNodeBo.getFlowRuNode();
                //the later roles sit on another node: move the process back to the restored node
                if (flowRuNode.getLong("id") != ruNodeId) {
                    if (!HRObjectUtils.isEmpty(ruRole.getDynamicObject("flowruproc"))) {
                        long ruProcId = ruRole.getDynamicObject("flowruproc").getLong("id");
                        DynamicObject ruProc = FLOW_RU_PROC_ENTITY_SERVICE.loadSingle(ruProcId);
                        // Unlike the empty-list branch, the process status is left as is and only
                        // the current node is reset.
                        ruProc.set("currentnode", ruNodeId);
                        needRestoreProc.add(ruProc);
                        DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
                        opRecord.set("optype", FLowOpEnum.RESTORE.getValue());
                        String message = ResManager.loadKDString("\u6062\u590d\u670d\u52a1",
                                "FlowRuSecondDomainService_13",
                                "opmc-pbs-business", new Object[]{});
                        opRecord.set("description", message);
                        opRecordColl.add(opRecord);
                    }
                    // The later node is set to not active before this node is set to running, and
                    // both go into the same node collection saved below.
                    WorkflowUtils.updateStatus(flowRuNode, "nodestatus", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
                    flowParamBo.getRuNodeColl().add(flowRuNode);
                    DynamicObject ruNode = FLOW_RU_NODE_ENTITY_SERVICE.loadSingle(ruNodeId);
                    WorkflowUtils.updateStatus(ruNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                    flowParamBo.getRuNodeColl().add(ruNode);
                    WorkflowUtils.updateStatus(ruRole, "rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
                    flowParamBo.getRuRoleColl().add(ruRole);
                }
            }
        }
        // Saves run only after the whole loop, in process, node, role, task, operation-record
        // order, and only for non-empty collections.
        if (!needRestoreProc.isEmpty()) {
            FLOW_RU_PROC_ENTITY_SERVICE.save(needRestoreProc);
        }
        if (!flowParamBo.getRuNodeColl().isEmpty()) {
            FLOW_RU_NODE_ENTITY_SERVICE.save(flowParamBo.getRuNodeColl());
        }
        if (!flowParamBo.getRuRoleColl().isEmpty()) {
            FLOW_RU_ROLE_ENTITY_SERVICE.save(flowParamBo.getRuRoleColl());
        }
        if (!flowParamBo.getRuTaskColl().isEmpty()) {
            FLOW_RU_TASK_ENTITY_SERVICE.save(flowParamBo.getRuTaskColl());
        }
        if (!opRecordColl.isEmpty()) {
            FLOW_RU_OP_ENTITY_SERVICE.save(opRecordColl);
        }
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        // "-1" means at least one task was refused; the tasks of other roles are still saved.
        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

    //sets the restored tasks to waiting and deactivates the later roles, expiring their tasks
    private void updateNextRoleAndTasksStatus(FlowParamBo flowParamBo, List<FlowRuRoleBo> specifyRoles, List<DynamicObject> restoreTasks) {
        // Restored tasks become waiting again, while the later roles become not active and their
        // tasks become expired, so the handover is undone.
        WorkflowUtils.updateTaskStatus(restoreTasks, FlowRuTaskStatusEnum.WAITING.getCode());
        flowParamBo.getRuTaskColl().addAll(restoreTasks);
        for (FlowRuRoleBo roleBo : specifyRoles) {
            DynamicObject flowRuRole = roleBo.getFlowRuRole();
            WorkflowUtils.updateStatus(flowRuRole, "rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
            flowParamBo.getRuRoleColl().add(flowRuRole);
            List<DynamicObject> flowRuTaskList = roleBo.getFlowRuTaskList();
            WorkflowUtils.updateTaskStatus(flowRuTaskList, FlowRuTaskStatusEnum.EXPIRED.getCode());
            flowParamBo.getRuTaskColl().addAll(flowRuTaskList);
        }
    }

    public FlowValidateResultBo batchRollbackTasks(List<Long> taskIds, String reason) {
        // A null or empty id list returns the "no task to roll back" result before anything is
        // loaded.
        if (CollectionUtils.isEmpty(taskIds)) {
            return getFlowValidateResultBo(ResManager.loadKDString("\u5f53\u524d\u65e0\u53ef\u56de\u9000\u7684\u4efb\u52a1\uff0c\u8bf7\u91cd\u65b0\u786e\u8ba4\u3002",
                    "FlowRuSecondDomainService_7",
                    "opmc-pbs-business", new Object[]{}), "FlowRuSecondDomainService_7");
        }
        BatchFlowParamBo flowParamBo = new BatchFlowParamBo();
        flowParamBo.setReason(WorkflowUtils.getReason(reason));
        List<DynamicObject> wantToRollbackTasks = Arrays.stream(FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByIds(taskIds))
                .collect(Collectors.toList());
        List<Long> procIds = wantToRollbackTasks.stream().map(task ->
                task.getDynamicObject("flowruproc").getLong("id")).distinct().collect(Collectors.toList());
        List<DynamicObject> ruProcs = Arrays.stream(FLOW_RU_PROC_ENTITY_SERVICE.loadRuProcByIds(procIds))
                .collect(Collectors.toList());
        //only running or pending processes can be rolled back
        List<DynamicObject> canNotRollbackRuprocs = ruProcs.stream().filter(proc ->
                !HRStringUtils.equals(proc.getString("procstatus"), FlowRuProcStatusEnum.RUNNING.getCode())
                        && !HRStringUtils.equals(proc.getString("procstatus"), FlowRuProcStatusEnum.PENDING.getCode())
        ).collect(Collectors.toList());
        List<Long> canNotRollbackRuprocIds = canNotRollbackRuprocs.stream().map(proc -> proc.getLong("id"))
                .distinct().collect(Collectors.toList());
        List<DynamicObject> canRollbackTasks = wantToRollbackTasks.stream().filter(task -> !canNotRollbackRuprocIds
                .contains(task.getDynamicObject("flowruproc").getLong("id"))).collect(Collectors.toList());
        // After this removal wantToRollbackTasks holds only the tasks of blocked processes,
        // grouped by process for the messages.
        wantToRollbackTasks.removeAll(canRollbackTasks);
        Map<Long, List<DynamicObject>> keyProcIdValCanNotRollbackTask = wantToRollbackTasks.stream()
                .collect(Collectors.groupingBy(task -> task.getDynamicObject("flowruproc").getLong("id")));
        // From here on ruProcs holds only processes that can be rolled back; keyIdValProc is built
        // from it, so ids must be unique or toMap throws.
        ruProcs.removeAll(canNotRollbackRuprocs);
        flowParamBo.setAllRuProcs(ruProcs);
        List<Long> ruNodeIds = canRollbackTasks.stream().map(task -> task.getDynamicObject("flowrunode")
                .getLong("id")).distinct().collect(Collectors.toList());
        List<Long> currentNodeIds = ruProcs.stream().filter(proc -> !HRObjectUtils
                .isEmpty(proc.getDynamicObject("currentnode")))
                .map(proc -> proc.getDynamicObject("currentnode").getLong("id")).distinct().collect(Collectors.toList());
        //keep only the current nodes that hold tasks to roll back
        currentNodeIds.retainAll(ruNodeIds);
        if (!canRollbackTasks.isEmpty()) {
            //tasks on a process's current node go back to the previous node or role
            List<DynamicObject> backToLastTasks = canRollbackTasks.stream().filter(task -> currentNodeIds
                    .contains(task.getDynamicObject("flowrunode").getLong("id"))).collect(Collectors.toList());
            Map<Long, DynamicObject> keyIdValProc = ruProcs.stream()
                    .collect(Collectors.toMap(key -> key.getLong("id"), value -> value));
            if (!currentNodeIds.isEmpty()) {
                BatchFlowParamBo backToLastParamBo = new BatchFlowParamBo();
                backToLastParamBo.setKeyIdValProc(keyIdValProc);
                // The raw reason is passed here, while the top-level holder keeps the value from
                // WorkflowUtils.getReason.
                backToLastParamBo.setReason(reason);
                if (!backToLastTasks.isEmpty()) {
                    List<Long> backToLastProcIds = backToLastTasks.stream().map(task -> task.getDynamicObject("flowruproc")
                            .getLong("id")).distinct().collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(backToLastProcIds)) {
                        rollbackToLastNodeOrRole(backToLastParamBo, backToLastTasks, backToLastProcIds, currentNodeIds);
                    }
                    integrateBos(flowParamBo, backToLastParamBo);
                }
            }
            //processed tasks on earlier nodes are rolled back to themselves as target
            ruNodeIds.removeAll(currentNodeIds);
            if (!ruNodeIds.isEmpty()) {
                // Tasks already handled as back-to-last are removed so they are not rolled back
                // twice.
                canRollbackTasks.removeAll(backToLastTasks);
                BatchFlowParamBo backToTargetParamBo = new BatchFlowParamBo();
                backToTargetParamBo.setKeyIdValProc(keyIdValProc);
                backToTargetParamBo.setReason(reason);
                List<DynamicObject> backToTargetTasks = canRollbackTasks.stream()
                        .filter(task -> HRStringUtils.equals(task.getString("taskstatus"),
                                FlowRuTaskStatusEnum.PROCESSED.getCode())).collect(Collectors.toList());
                // Non-processed tasks on earlier nodes are not rolled back but passed on for
                // target validation.
                canRollbackTasks.removeAll(backToTargetTasks);
                backToTargetParamBo.getValidateTargetTaskColl().addAll(canRollbackTasks);
                if (!backToTargetTasks.isEmpty()) {
                    List<Long> backToTargetProcIds = backToTargetTasks.stream().map(task -> task.getDynamicObject("flowruproc")
                            .getLong("id")).distinct().collect(Collectors.toList());
                    rollbackToTargetTask(backToTargetParamBo, backToTargetTasks, backToTargetProcIds, ruNodeIds);
                    integrateBos(flowParamBo, backToTargetParamBo);
                    // Once target rollback runs, no task is left for the cross-node step; the list
                    // is cleared only in that case.
                    canRollbackTasks.clear();
                }
            }
            //remaining tasks on a returned cross node
            List<DynamicObject> crossNodeLeftTasks = canRollbackTasks.stream().filter(task ->
                    task.getDynamicObject("flowrunode").getBoolean("iscrossnode")
                            && HRStringUtils.equals(task.getDynamicObject("flowrunode")
                            .getString("nodestatus"), FlowRuNodeStatusEnum.RETURNED.getCode())).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(crossNodeLeftTasks)) {
                BatchFlowParamBo crossNodeLeftParamBo = new BatchFlowParamBo();
                crossNodeLeftParamBo.setKeyIdValProc(keyIdValProc);
                dealCrossNodeLeftSetNoTask(crossNodeLeftTasks, crossNodeLeftParamBo);
                integrateBos(flowParamBo, crossNodeLeftParamBo);
            }
        }
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        // Validation messages are built before the status update, and come from blocked processes
        // and from the collected holder.
        Map<Long, String> resultMap = buildValidateMap(canNotRollbackRuprocs, keyProcIdValCanNotRollbackTask, flowParamBo);
        findPendingTasks(flowParamBo);
        // A non-empty update result stops everything after it: no messages are sent and the error
        // is keyed under id 1.
        String updateResult = updateRollbackTasksStatus(flowParamBo);
        if (HRStringUtils.isNotEmpty(updateResult)) {
            Map<Long, String> errortMap = new HashMap<>(16);
            resultBo.setCode("-1");
            errortMap.put(1L, updateResult);
            resultBo.setValidateMap(errortMap);
            resultBo.setMessage(updateResult);
            return resultBo;
        }
        // Messages and the evaluator indicator status change are only issued after the status
        // update succeeded.
        sendMessageMerge(flowParamBo, "0");
        sendPendingMessage(flowParamBo);
        updateEvaluatorFlowIndicatorEditStatus(flowParamBo);
        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

}
