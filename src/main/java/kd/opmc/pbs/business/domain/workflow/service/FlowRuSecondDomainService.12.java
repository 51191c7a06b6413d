package kd.opmc.pbs.business.domain.workflow.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.common.enums.FLowOpEnum;

public class FlowRuSecondDomainService {
    private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();

    private static final FlowRuRoleEntityService FLOW_RU_ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();

    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();

    private static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = FlowRuProcEntityService.getInstance();

    private static final FlowRuOpEntityService FLOW_RU_OP_ENTITY_SERVICE = FlowRuOpEntityService.getInstance();

    /**
     * 回退至指定任务
     *
     * @param rollbackParamBos
     */
    public FlowValidateResultBo rollbackToSpecifiedTask(List<RollbackParamBo> rollbackParamBos) {
        BatchFlowParamBo flowParamBo = new BatchFlowParamBo();
        // Groups the batch by rollback type. Only the keys "1", "2" and "3" are handled below, so
        // entries of any other type are silently ignored. Because a missing key yields null, each
        // branch is guarded by isNotEmpty.
        Map<String, List<RollbackParamBo>> boByType = rollbackParamBos.stream().collect(Collectors.groupingBy(RollbackParamBo::getRollbackType));
        List<RollbackParamBo> indicatorRollbackTasks = boByType.get("1");
        if (CollectionUtils.isNotEmpty(indicatorRollbackTasks)) {
            BatchFlowParamBo indicatorFlowParamBo = new BatchFlowParamBo();
            List<Long> taskIds = indicatorRollbackTasks.stream().filter(bo -> (null != bo.getRuTaskId() && 0L != bo.getRuTaskId())).map(RollbackParamBo::getRuTaskId).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(taskIds)) {
                // Each type group is validated on its own. A later group with no usable task ids
                // aborts the whole batch, even though earlier groups have already been staged in
                // flowParamBo; nothing has been persisted at that point.
                return getFlowValidateResultBo(ResManager.loadKDString("当前无可回退的任务，请重新确认。", "FlowRuSecondDomainService_7", "opmc-pbs-business", new Object[0]), "FlowRuSecondDomainService_7");
            }
            // The "procId" reason map is set first because
            // interviewOrIndicatorRollbackToSpecifiedTask reads getTaskAndReason() by process id
            // to fill each op record's description. The map is replaced with the task-id keyed one
            // only after that call returns.
            Map<Long, String> keyProcValReason = getReasonMap(indicatorRollbackTasks, "procId");
            indicatorFlowParamBo.setTaskAndReason(keyProcValReason);
            interviewOrIndicatorRollbackToSpecifiedTask(taskIds, indicatorFlowParamBo);
            Map<Long, String> taskAndReason = getReasonMap(indicatorRollbackTasks, "taskId");
            indicatorFlowParamBo.setTaskAndReason(taskAndReason);
            integrateBos(flowParamBo, indicatorFlowParamBo);
        }
        List<RollbackParamBo> interviewRollbackTasks = boByType.get("3");
        if (CollectionUtils.isNotEmpty(interviewRollbackTasks)) {
            BatchFlowParamBo interviewFlowParamBo = new BatchFlowParamBo();
            List<Long> taskIds = interviewRollbackTasks.stream().filter(bo -> (null != bo.getRuTaskId() && 0L != bo.getRuTaskId())).map(RollbackParamBo::getRuTaskId).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(taskIds)) {
                return getFlowValidateResultBo(ResManager.loadKDString("当前无可回退的任务，请重新确认。", "FlowRuSecondDomainService_7", "opmc-pbs-business", new Object[0]), "FlowRuSecondDomainService_7");
            }
            Map<Long, String> keyProcValReason = getReasonMap(interviewRollbackTasks, "procId");
            interviewFlowParamBo.setTaskAndReason(keyProcValReason);
            interviewOrIndicatorRollbackToSpecifiedTask(taskIds, interviewFlowParamBo);
            Map<Long, String> taskAndReason = getReasonMap(interviewRollbackTasks, "taskId");
            interviewFlowParamBo.setTaskAndReason(taskAndReason);
            integrateBos(flowParamBo, interviewFlowParamBo);
        }
        List<RollbackParamBo> evaluatorRollbackTasks = boByType.get("2");
        if (CollectionUtils.isNotEmpty(evaluatorRollbackTasks)) {
            BatchFlowParamBo evaluatorFlowParamBo = new BatchFlowParamBo();
            List<Long> taskIds = evaluatorRollbackTasks.stream().filter(bo -> (null != bo.getRuTaskId() && 0L != bo.getRuTaskId())).map(RollbackParamBo::getRuTaskId).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(taskIds)) {
                return getFlowValidateResultBo(ResManager.loadKDString("当前无可回退的任务，请重新确认。", "FlowRuSecondDomainService_7", "opmc-pbs-business", new Object[0]), "FlowRuSecondDomainService_7");
            }
            // Duplicate ruTaskIds in the evaluator batch throw IllegalStateException, since no
            // merge function is given. A null or empty indicator list is replaced by an empty
            // list, so the value side is never null.
            Map<Long, List<Long>> taskMap = evaluatorRollbackTasks.stream().collect(Collectors.toMap(RollbackParamBo::getRuTaskId, bo -> {
                List<Long> indicatorIds = bo.getIndicatorIds();
                if (CollectionUtils.isEmpty(indicatorIds)){
                    indicatorIds = new ArrayList<>(10);
                }
                return indicatorIds;
            }));
            Map<Long, String> keyProcValReason = getReasonMap(evaluatorRollbackTasks, "procId");
            evaluatorFlowParamBo.setTaskAndReason(keyProcValReason);
            evaluatorRollbackToSpecifiedTask(taskMap, evaluatorFlowParamBo);
            Map<Long, String> taskAndReason = getReasonMap(evaluatorRollbackTasks, "taskId");
            evaluatorFlowParamBo.setTaskAndReason(taskAndReason);
            integrateBos(flowParamBo, evaluatorFlowParamBo);
        }
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        Map<Long, String> resultMap = new HashMap<>(16);
        // Order matters here. Pending tasks are collected before the status update, and messages
        // are sent only if the update returns no error text.
        findPendingTasks(flowParamBo);
        String updateResult = updateRollbackTasksStatus(flowParamBo);
        if (HRStringUtils.isNotEmpty(updateResult)) {
            Map<Long, String> errortMap = new HashMap<>(16);
            resultBo.setCode("-1");
            // The update error is stored under the fixed key 1L, because there is no per-task key
            // for it.
            errortMap.put(1L, updateResult);
            resultBo.setValidateMap(errortMap);
            resultBo.setMessage(updateResult);
            return resultBo;
        }
        // 发送新的待办消息
        sendMessageMerge(flowParamBo, "2");
        // 处理系统待办
        sendPendingMessage(flowParamBo);
        updateEvaluatorFlowIndicatorEditStatus(flowParamBo);
        // resultMap is never filled in this method, so a run that reaches this line always reports
        // "1".
        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

    /**
     * Builds a reason map keyed by task id, process id, or, for any other type, node id. Each
     * value is the entry's reason passed through WorkflowUtils.getReason.
     */
    private Map<Long, String> getReasonMap(List<RollbackParamBo> rollbackTasks, String type) {
        Map<Long, String> reasonMap = new HashMap<>(16);
        if (HRStringUtils.equals("taskId", type)) {
            reasonMap = rollbackTasks.stream().collect(Collectors.toMap(RollbackParamBo::getRuTaskId, bo -> WorkflowUtils.getReason(bo.getReason()), (oldValue, newValue) -> newValue));
        } else if (HRStringUtils.equals("procId", type)) {
            // A null process id on any element makes Collectors.toMap throw, because toMap rejects
            // null keys as well as null values. When two entries share a key, the later entry's
            // reason wins.
            reasonMap = rollbackTasks.stream().collect(Collectors.toMap(RollbackParamBo::getRuProcId, bo -> WorkflowUtils.getReason(bo.getReason()), (oldValue, newValue) -> newValue));
        } else {
            reasonMap = rollbackTasks.stream().collect(Collectors.toMap(RollbackParamBo::getRuNodeId, bo -> WorkflowUtils.getReason(bo.getReason()), (oldValue, newValue) -> newValue));
        }
        return reasonMap;
    }

    private FlowValidateResultBo getFlowValidateResultBo(String description, String resourceID) {
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        resultBo.setCode("-1");
        // The description passed in has already been localized by the caller and is looked up
        // again under the same resource id.
        String message = ResManager.loadKDString(description, resourceID, "opmc-pbs-business", new Object[0]);
        resultBo.setMessage(message);
        return resultBo;
    }

    /**
     * 工作流回退至指定任务
     *
     * @param taskIds
     */
    private void interviewOrIndicatorRollbackToSpecifiedTask(List<Long> taskIds, BatchFlowParamBo flowParamBo) {
        // 根据当前任务ID获取任务实体
        DynamicObject[] queryRuTasksByIds = FLOW_RU_TASK_ENTITY_SERVICE.queryRuTasksByIds(taskIds);
        List<DynamicObject> ruTasks = Arrays.stream(queryRuTasksByIds).collect(Collectors.toList());
        // 获取当前任务关联的流程实例
        List<Long> ruProcIds = ruTasks.stream().map(task -> task.getLong("flowruproc.id")).distinct().collect(Collectors.toList());
        // 获取当前任务关联的当前节点
        List<Long> currentNodeIds = ruTasks.stream().map(task -> task.getLong("flowrunode.id")).distinct().collect(Collectors.toList());
        //查询当前任务的人员角色
        List<Long> currentRoleIds = ruTasks.stream().map(task -> task.getLong("flowrurole.id")).distinct().collect(Collectors.toList());
        // 获取流程实例
        DynamicObject[] ruProcs = FLOW_RU_PROC_ENTITY_SERVICE.queryRuProcByIds(ruProcIds);
        flowParamBo.setAllRuProcs(Arrays.asList(ruProcs));
        // 获取流程节点
        DynamicObject[] ruNodes = FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByProcIds(ruProcIds);
        // 筛选出当前节点的DO
        List<DynamicObject> currentNodes = Arrays.stream(ruNodes).filter(node -> currentNodeIds.contains(node.getLong("id"))).collect(Collectors.toList());
        // This toMap assumes at most one current node per process instance. Two selected tasks
        // whose nodes differ but share a process make toMap throw on the duplicate key.
        Map<Long, DynamicObject> keyProcValCurrentNode = currentNodes.stream().collect(Collectors.toMap(nodeX -> nodeX.getLong("flowruproc.id"), nodeY -> nodeY));
        Map<Long, List<DynamicObject>> keyProcValNodes = Arrays.stream(ruNodes).collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));
        // 后续节点
        List<DynamicObject> newNodes = new ArrayList<>(10);
        List<DynamicObject> lastNodes = new ArrayList<>(10);
        for (Long ruProcId : ruProcIds) {
            List<DynamicObject> nodes = keyProcValNodes.get(ruProcId);
            DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);
            // A process whose current node was not loaded is skipped here. It is still iterated in
            // the ruProcs loop further down, where currentNode.getLong would fail on null.
            if (HRObjectUtils.isEmpty(currentNode)) {
                continue;
            }
            // "Later" means a strictly greater index within the same process. Nodes with an equal
            // index are neither reset nor returned.
            List<DynamicObject> nextNodes = nodes.stream().filter(node -> node.getInt("index") > currentNode.getInt("index")).collect(Collectors.toList());
            lastNodes.addAll(nextNodes);
        }
        //更新节点的状态为运行中
        WorkflowUtils.updateNodeStatus(currentNodes, FlowRuNodeStatusEnum.RUNNING.getCode());
        flowParamBo.getRuNodeColl().addAll(currentNodes);
        // 更新后续的节点的状态为被退回
        for (DynamicObject followNode : lastNodes) {
            // Nodes already in the returned state are not re-added to getRuNodeColl, which avoids
            // saving them twice.
            if (HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), followNode.getString("nodestatus"))) {
                continue;
            }
            // 已退回
            WorkflowUtils.updateStatus(followNode, "nodestatus", FlowRuNodeStatusEnum.RETURNED.getCode());
            flowParamBo.getRuNodeColl().add(followNode);
        }
        //更新任务的状态为待处理
        WorkflowUtils.updateTaskStatus(ruTasks, FlowRuTaskStatusEnum.WAITING.getCode());
        flowParamBo.getRuTaskColl().addAll(ruTasks);
        newNodes.addAll(currentNodes);
        newNodes.addAll(lastNodes);
        List<Long> ruNodeIds = newNodes.stream().map(node -> node.getLong("id")).collect(Collectors.toList());
        // 获取流程角色
        DynamicObject[] ruRoles = FLOW_RU_ROLE_ENTITY_SERVICE.queryRuRoleByNodeIds(ruNodeIds);
        Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(ruRoles).collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));
        // Only roles that belong to the selected tasks become current roles. Roles of other
        // assignees on the same node are left untouched, except those after them in turnover
        // order.
        Map<Long, List<DynamicObject>> keyNodeValCurrentRoles = Arrays.stream(ruRoles).filter(role -> currentRoleIds.contains(role.getLong("id"))).collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));
        // 获取流程任务
        List<Long> ruRoleIds = Arrays.stream(ruRoles).map(role -> role.getLong("id")).collect(Collectors.toList());
        DynamicObject[] allRuTasks = FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByRoleIds(ruRoleIds);
        Map<Long, List<DynamicObject>> keyRoleValTasks = Arrays.stream(allRuTasks).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));
        for (DynamicObject ruProc : ruProcs) {
            long ruProcId = ruProc.getLong("id");
            DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);
            //新增操作记录
            DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
            //操作类型为：流程回退
            opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
            // The description is looked up by process id, which relies on the "procId" reason map
            // being set before this call.
            opRecord.set("description", flowParamBo.getTaskAndReason().get(ruProcId));
            flowParamBo.getOpRecordColl().add(opRecord);
            // The current node is assigned, and the op record is queued, even when the node has no
            // matching current roles and the loop continues.
            ruProc.set("currentnode", currentNode);
            long curNodeId = currentNode.getLong("id");
            List<DynamicObject> roles = keyNodeValRoles.get(curNodeId);
            List<DynamicObject> currentRoles = keyNodeValCurrentRoles.get(curNodeId);
            if (CollectionUtils.isEmpty(currentRoles)) {
                continue;
            }
            //更新当前角色的状态为运行中
            WorkflowUtils.updateRoleStatus(currentRoles, FlowRuRoleStatusEnum.RUNNING.getCode());
            flowParamBo.getRuRoleColl().addAll(currentRoles);
            //更新当前流程实例的当前执行角色
            WorkflowUtils.setCurrentRunRole(ruProc, currentRoles);
            for (DynamicObject currentRole : currentRoles) {
                // Roles with a higher turnoversort than the current role on the same node are
                // handed to dealRoleAndTaskStatus. They come after the current role in turnover
                // order.
                List<DynamicObject> sortRoles = roles.stream().filter(role -> role.getInt("turnoversort") > currentRole.getInt("turnoversort")).collect(Collectors.toList());
                dealRoleAndTaskStatus(flowParamBo, currentRole, keyRoleValTasks, sortRoles);
            }
            // 流程状态：运行中
            WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
            flowParamBo.getRuProcColl().add(ruProc);
        }
        // The roles and tasks of every later node are marked returned. This applies to later nodes
        // that were already in the returned state as well, because the skip above only affected
        // the node rows themselves.
        if (CollectionUtils.isNotEmpty(lastNodes)) {
            for (DynamicObject lastNode : lastNodes) {
                long lastNodeId = lastNode.getLong("id");
                List<DynamicObject> lastRoles = keyNodeValRoles.get(lastNodeId);
                if (CollectionUtils.isEmpty(lastRoles)) {
                    continue;
                }
                //更新后续节点角色的状态为已退回
                WorkflowUtils.updateRoleStatus(lastRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                flowParamBo.getRuRoleColl().addAll(lastRoles);
                for (DynamicObject role : lastRoles) {
                    long roleId = role.getLong("id");
                    List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                    if (CollectionUtils.isEmpty(tasks)) {
                        continue;
                    }
                    WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                    flowParamBo.getRuTaskColl().addAll(tasks);
                }
            }
        }
    }

}
