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

    public FlowValidateResultBo rollbackToSpecifiedRole(Map<String, Object> rollbackMap) {
        BatchFlowParamBo flowParamBo = new BatchFlowParamBo();
        Long nodeDefId = (Long) rollbackMap.get("nodeDefId");
        Long activityId = (Long) rollbackMap.get("activityId");
        List<Long> actevalobjIds = (List<Long>) rollbackMap.get("actevalobj");
        String workflowType = (String) rollbackMap.get("workflowType");
        String reason = (String) rollbackMap.get("reason");
        flowParamBo.setReason(reason);
        DynamicObject[] ruProcs = FLOW_RU_PROC_ENTITY_SERVICE.loadRuProcByActEvalObjIds(activityId, actevalobjIds, workflowType);
        List<Long> ruProcIds = Arrays.stream(ruProcs).map(proc -> proc.getLong("id")).collect(Collectors.toList());
        DynamicObject[] ruNodes = FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByProcIds(ruProcIds);
        // 筛选指定节点定义的运行态节点
        List<DynamicObject> currentNodes =
            Arrays.stream(ruNodes).filter(node -> nodeDefId.equals(node.getDynamicObject("flownodedef").getLong("id")))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(currentNodes)) {
            // 处理节点数据
            List<DynamicObject> newNodes = new ArrayList<>(10);
            // Only the first matching node's index is used as the cut-off for all procs.
            DynamicObject currentNode = currentNodes.get(0);
            int nodeIndex = currentNode.getInt("index");
            // The index filter runs across all nodes of all procs, not per proc. Every proc needs
            // matching indexes for the target node definition, otherwise nodes of another proc are
            // returned.
            List<DynamicObject> lastNodes =
                Arrays.stream(ruNodes).filter(node -> node.getInt("index") > nodeIndex).collect(Collectors.toList());
            // 合并当前节点和后续节点
            newNodes.addAll(currentNodes);
            newNodes.addAll(lastNodes);
            // 按照单据ID分组
            Map<Long, List<DynamicObject>> keyProcValCurnodes =
                currentNodes.stream().collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));
            // 获取所有节点的角色数据
            List<Long> ruNodeIds = newNodes.stream().map(node -> node.getLong("id")).collect(Collectors.toList());
            DynamicObject[] ruRoles = FLOW_RU_ROLE_ENTITY_SERVICE.loadRuRoleByNodeIds(ruNodeIds);
            Map<Long, List<DynamicObject>> keyNodeValRoles =
                Arrays.stream(ruRoles).collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));
            // 获取所有角色的任务数据
            List<Long> ruRoleIds = Arrays.stream(ruRoles).map(role -> role.getLong("id")).collect(Collectors.toList());
            DynamicObject[] ruTasks = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByRoleIds(ruRoleIds);
            Map<Long, List<DynamicObject>> keyRoleValTasks =
                Arrays.stream(ruTasks).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));

            // 更新单据状态
            WorkflowUtils.updateProcStatus(ruProcs, FlowRuProcStatusEnum.RUNNING.getCode());
            flowParamBo.getRuProcColl().addAll(Arrays.asList(ruProcs));
            // 更新当前节点状态
            WorkflowUtils.updateNodeStatus(currentNodes, FlowRuNodeStatusEnum.RUNNING.getCode());
            flowParamBo.getRuNodeColl().addAll(currentNodes);
            // 更新后续节点状态
            WorkflowUtils.updateNodeStatus(lastNodes, FlowRuNodeStatusEnum.RETURNED.getCode());
            flowParamBo.getRuNodeColl().addAll(lastNodes);
            // 生成单据操作记录
            for (DynamicObject ruProc : ruProcs) {
                DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
                opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
                opRecord.set("description", reason);
                flowParamBo.getOpRecordColl().add(opRecord);
                long procId = ruProc.getLong("id");
                List<DynamicObject> curNodes = keyProcValCurnodes.get(procId);
                // curNodes is null for a proc that has no node of nodeDefId, and iterating it
                // throws NullPointerException. Every loaded proc must contain the target node
                // definition.
                for (DynamicObject curNode : curNodes) {
                    // When a proc has several nodes of the same definition, the last one looped
                    // over stays as currentnode.
                    ruProc.set("currentnode", curNode);
                    long curNodeId = curNode.getLong("id");
                    // 处理当前节点的角色和任务
                    List<DynamicObject> roles = keyNodeValRoles.get(curNodeId);
                    List<DynamicObject> curRoles = new ArrayList<>(10);
                    boolean isCrossNode = curNode.getBoolean("iscrossnode");
                    // A cross node holds parallel sub-flows keyed by setno. The lowest-sort roles
                    // are reactivated per sub-flow, not once for the whole node.
                    if (isCrossNode) {
                        // 按子流程分组
                        Map<String, List<DynamicObject>> keySetNoValRole =
                            roles.stream().collect(Collectors.groupingBy(role -> role.getString("setno")));
                        // 处理当前角色任务的状态
                        for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                            List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                            dealMinSortRolesStatus(ruProc, flowParamBo, rolesGroupBySetNo, curRoles);
                        }
                    } else {
                        // 非跨节点流程
                        dealMinSortRolesStatus(ruProc, flowParamBo, roles, curRoles);
                    }
                    // 重新激活当前角色处理当前角色下的任务
                    for (DynamicObject curRole : curRoles) {
                        long curRoleId = curRole.getLong("id");
                        List<DynamicObject> curTasks = keyRoleValTasks.get(curRoleId);
                        // curTasks or tasks may be null when a role has no tasks. The result of
                        // addAll on null then depends on the caller having tasks for every role.
                        WorkflowUtils.updateTaskStatus(curTasks, FlowRuTaskStatusEnum.WAITING.getCode());
                        flowParamBo.getRuTaskColl().addAll(curTasks);
                    }
                    // 更新后续角色的状态
                    roles.removeAll(curRoles);
                    for (DynamicObject role : roles) {
                        long roleId = role.getLong("id");
                        List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                        WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                        flowParamBo.getRuTaskColl().addAll(tasks);
                    }
                }
                // 更新后续节点的所有角色的任务的状态
                for (DynamicObject lastNode : lastNodes) {
                    long lastNodeId = lastNode.getLong("id");
                    List<DynamicObject> roles = keyNodeValRoles.get(lastNodeId);
                    WorkflowUtils.updateRoleStatus(roles, FlowRuRoleStatusEnum.RETURNED.getCode());
                    flowParamBo.getRuRoleColl().addAll(roles);
                    for (DynamicObject role : roles) {
                        long roleId = role.getLong("id");
                        List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                        WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                        flowParamBo.getRuTaskColl().addAll(tasks);
                    }
                }
            }
        }
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        Map<Long, String> resultMap = new HashMap<>(16);
        // 设置发送待办的任务数据
        this.findPendingTasks(flowParamBo);
        // 设置驳回任务的数据
        String updateResult = this.updateRollbackTasksStatus(flowParamBo);
        // A non-empty message from the task update stops the flow before any message is sent. The
        // message goes into the validate map under key 1.
        if (HRStringUtils.isNotEmpty(updateResult)) {
            Map<Long, String> errortMap = new HashMap<>(16);
            resultBo.setCode("-1");
            errortMap.put(1L, updateResult);
            resultBo.setValidateMap(errortMap);
            resultBo.setMessage(updateResult);
            return resultBo;
        }
        // 发送消息
        this.sendMessageMerge(flowParamBo, "0");
        this.sendPendingMessage(flowParamBo);
        // resultMap is never filled in this method, so the code is always "1" once the update
        // succeeds.
        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

    // 评估器驳回单据至上一节点
    public FlowValidateResultBo rollbackToLastNodeOrRole(List<RollbackParamBo> rollbackParamBos) {
        BatchFlowParamBo flowParamBo = new BatchFlowParamBo();
        Map<String, List<RollbackParamBo>> boByType =
            rollbackParamBos.stream().collect(Collectors.groupingBy(RollbackParamBo::getRollbackType));
        // 评估器驳回任务至上一环节
        List<RollbackParamBo> evaluatorRollbackTasks = boByType.get("2");
        if (CollectionUtils.isNotEmpty(evaluatorRollbackTasks)) {
            BatchFlowParamBo evaluatorFlowParamBo = new BatchFlowParamBo();
            // 获取任务id
            List<Long> taskIds = getTaskIds(evaluatorRollbackTasks);
            // A request list that carries neither a task id nor merged task ids is rejected before
            // anything loads.
            if (CollectionUtils.isEmpty(taskIds)) {
                return getFlowValidateResultBo(
                    ResManager.loadKDString("当前无可回退的任务，请重新确认。", "FlowRuSecondDomainService_7",
                        "opmc-pbs-business"), "FlowRuSecondDomainService_7");
            }
            // 按单据id获取驳回原因
            Map<Long, String> keyProcValReason = getReasonMap(evaluatorRollbackTasks, "procId");
            evaluatorFlowParamBo.setTaskAndReason(keyProcValReason);
            // 评估器驳回任务至上一环节
            this.evaluatorRollbackToLastNodeOrRole(evaluatorRollbackTasks, evaluatorFlowParamBo);
            if (CollectionUtils.isNotEmpty(keyProcValReason.values())) {
                // One proc's reason is used as the batch reason. Per-proc reasons are kept in
                // taskAndReason for the op records.
                String reason = keyProcValReason.values().stream().findFirst()
                    .orElseGet(() -> WorkflowUtils.getReason(""));
                flowParamBo.setReason(reason);
            }
            this.integrateBos(flowParamBo, evaluatorFlowParamBo);
            // 设置驳回类型
            flowParamBo.setRollbackType("1");
            flowParamBo.setKeyProcValTask(evaluatorFlowParamBo.getKeyProcValTask());
        }

        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        Map<Long, String> resultMap = new HashMap<>(16);
        // 设置发送待办的任务数据
        this.findPendingTasks(flowParamBo);
        // 设置驳回任务的数据
        String updateResult = this.updateRollbackTasksStatus(flowParamBo);
        if (HRStringUtils.isNotEmpty(updateResult)) {
            Map<Long, String> errortMap = new HashMap<>(16);
            resultBo.setCode("-1");
            errortMap.put(1L, updateResult);
            resultBo.setValidateMap(errortMap);
            resultBo.setMessage(updateResult);
            return resultBo;
        }
        // 发送消息
        this.sendMessageMerge(flowParamBo, "0");
        this.sendPendingMessage(flowParamBo);
        // 评估器发送待办，评估指标可编辑
        this.updateEvaluatorFlowIndicatorEditStatus(flowParamBo);
        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

    /**
     * 获取任务id
     */
    private List<Long> getTaskIds(List<RollbackParamBo> evaluatorRollbackTasks) {
        // A task id of 0 counts as absent, the same as null.
        List<Long> taskIds =
            evaluatorRollbackTasks.stream().filter(bo -> null != bo.getRuTaskId() && 0 != bo.getRuTaskId())
                .map(RollbackParamBo::getRuTaskId).collect(Collectors.toList());
        // Merged task ids are appended without deduplication, so an id given both ways appears
        // twice.
        taskIds.addAll(evaluatorRollbackTasks.stream().filter(bo -> CollectionUtils.isNotEmpty(bo.getMergeTaskIds()))
            .flatMap(bo -> bo.getMergeTaskIds().stream()).collect(Collectors.toList()));
        return taskIds;
    }

    /**
     * 评估器驳回任务至上一环节
     */
    private void evaluatorRollbackToLastNodeOrRole(List<RollbackParamBo> evaluatorRollbackTasks,
        BatchFlowParamBo flowParamBo) {
        // 取运行态单据id
        List<Long> ruProcIds =
            evaluatorRollbackTasks.stream().filter(bo -> null != bo.getRuProcId() && 0 != bo.getRuProcId())
                .map(RollbackParamBo::getRuProcId).distinct().collect(Collectors.toList());
        // 取当前的运行态节点
        List<Long> currentNodeIds = evaluatorRollbackTasks.stream()
            .filter(bo -> null != bo.getRuNodeId() && 0 != bo.getRuNodeId()).map(RollbackParamBo::getRuNodeId)
            .distinct().collect(Collectors.toList());
        // 获取单据下的运行态节点数据
        DynamicObject[] ruProcs = FLOW_RU_PROC_ENTITY_SERVICE.loadRuProcByIds(ruProcIds);
        // All procs are recorded even when no task is processed later.
        flowParamBo.setAllRuProcs(Arrays.asList(ruProcs));
        List<DynamicObject> ruNodes =
            Arrays.stream(FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByProcIds(ruProcIds)).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> keyProcValNodes =
            ruNodes.stream().collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));
        List<DynamicObject> currentNodes =
            ruNodes.stream().filter(node -> currentNodeIds.contains(node.getLong("id"))).collect(Collectors.toList());
        Map<Long, DynamicObject> keyProcValCurrentNode =
            currentNodes.stream().collect(Collectors.toMap(nodeX -> nodeX.getLong("flowruproc.id"), nodeY -> nodeY));
        // 单据下回推节点
        List<DynamicObject> newNodes = new ArrayList<>(10);
        // 上一个节点
        List<DynamicObject> preNodes = new ArrayList<>(10);
        // 上一个节点至最后一个激活的节点
        List<DynamicObject> preNodeToLastActiveNodes = new ArrayList<>(10);
        for (Long ruProcId : ruProcIds) {
            List<DynamicObject> nodes = keyProcValNodes.get(ruProcId);
            DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);
            // Procs with no requested current node are skipped here but are still in ruProcs
            // below.
            if (!HRObjectUtils.isEmpty(currentNode)) {
                // 上个节点
                List<DynamicObject> preNodeList = nodes.stream()
                    .filter(node -> node.getInt("index") == currentNode.getInt("index") - 1)
                    .collect(Collectors.toList());
                preNodes.addAll(preNodeList);
                // Covers the previous node and everything after it, e.g. current index 3 gives
                // indexes 2, 3, 4 and so on. Later nodes are included so their roles and tasks are
                // loaded.
                List<DynamicObject> preNodeToLastActiveNodeList = nodes.stream()
                    .filter(node -> node.getInt("index") >= currentNode.getInt("index") - 1)
                    .collect(Collectors.toList());
                preNodeToLastActiveNodes.addAll(preNodeToLastActiveNodeList);
            }
        }
        // 合并当前节点和上一个节点
        newNodes.addAll(currentNodes);
        newNodes.addAll(preNodes);

        List<Long> preNodeToLastActiveNodeIds =
            preNodeToLastActiveNodes.stream().map(node -> node.getLong("id")).distinct().collect(Collectors.toList());
        // 获取所有节点的角色数据
        List<Long> allRuNodeIds = newNodes.stream().map(node -> node.getLong("id")).distinct().collect(Collectors.toList());
        // Roles are loaded for every node from the previous node onward, but keyNodeValRoles below
        // keeps only the current and previous nodes. ruRoleIds still covers all loaded roles, so
        // tasks of later nodes are loaded too.
        DynamicObject[] allRuRoles = FLOW_RU_ROLE_ENTITY_SERVICE.queryRuRolesByNodeIds(preNodeToLastActiveNodeIds);
        // 只取当前节点和上一节点中未驳回的角色
        Map<Long, List<DynamicObject>> keyNodeValRoles =
            Arrays.stream(allRuRoles).filter(role -> allRuNodeIds.contains(role.getLong("flowrunode.id")))
                .filter(
                    role -> !HRStringUtils.equals(FlowRuRoleStatusEnum.RETURNED.getCode(), role.getString("rolestatus")))
                .collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));
        List<Long> ruRoleIds = Arrays.stream(allRuRoles).map(role -> role.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> ruTasks =
            Arrays.stream(FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByRoleIds(ruRoleIds)).collect(Collectors.toList());
        // 用户回退需要的任务，移除已经驳回的任务
        List<DynamicObject> rollbackedTasks = ruTasks.stream()
            .filter(task -> HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), task.getString("taskstatus")))
            .collect(Collectors.toList());
        Map<Long, List<DynamicObject>> keyProcValTasks =
            rollbackedTasks.stream().collect(Collectors.groupingBy(task -> task.getLong("flowruproc.id")));
        flowParamBo.setKeyProcValTask(keyProcValTasks);

        // removeAll runs after the returned tasks are grouped. keyProcValTasks therefore holds
        // only tasks that were already returned, and the maps below only tasks that were not.
        ruTasks.removeAll(rollbackedTasks);
        // 获取所有待执行任务
        Map<Long, List<DynamicObject>> keyNodeValTasks =
            ruTasks.stream().collect(Collectors.groupingBy(task -> task.getLong("flowrunode.id")));
        Map<Long, List<DynamicObject>> keyRoleValTasks =
            ruTasks.stream().collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));
        // When every loaded task is already returned, nothing is set on the batch parameters. The
        // procs then get no op record and no status change.
        if (CollectionUtils.isNotEmpty(ruTasks)) {
            flowParamBo.setKeyProcValNode(keyProcValNodes);
            flowParamBo.setKeyNodeValRole(keyNodeValRoles);
            flowParamBo.setKeyRoleValTask(keyRoleValTasks);
            flowParamBo.setKeyNodeValTask(keyNodeValTasks);
            for (DynamicObject ruProc : ruProcs) {
                long ruProcId = ruProc.getLong("id");
                DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);
                // Assumes every loaded proc has a current node. A proc whose request carried no
                // matching ruNodeId makes currentNode null here.
                String nodeStatus = currentNode.getString("nodestatus");
                // 操作记录
                DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
                opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
                opRecord.set("description", flowParamBo.getTaskAndReason().get(ruProcId));
                flowParamBo.getOpRecordColl().add(opRecord);
                // 当前节点未驳回时，设为单据的当前节点
                if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), nodeStatus)) {
                    ruProc.set("currentnode", currentNode);
                }

                // Only a proc that is not already RUNNING is marked, so procs already running are
                // left untouched.
                if (!HRStringUtils.equals(ruProc.getString("procstatus"), FlowRuProcStatusEnum.RUNNING.getCode())) {
                    WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
                }
                // 按是否合并任务分组，合并任务和常规任务
                long currentNodeId = currentNode.getLong("id");
                // The match uses ==, so getRuNodeId must return a primitive long or it
                // auto-unboxes here. A bo with a null node id then throws NullPointerException.
                List<RollbackParamBo> paramBos = evaluatorRollbackTasks.stream()
                    .filter(bo -> bo.getRuNodeId() == currentNodeId).collect(Collectors.toList());
                Map<Boolean, List<RollbackParamBo>> groupTasks =
                    paramBos.stream().collect(Collectors.groupingBy(RollbackParamBo::getMergeTask));
                List<RollbackParamBo> mergeTasksBos = groupTasks.get(Boolean.TRUE);
                List<RollbackParamBo> normalTasksBos = groupTasks.get(Boolean.FALSE);

                //合并节点处理
                if (CollectionUtils.isNotEmpty(mergeTasksBos)) {
                    this.dealMergeTaskPreNodeOrRole(flowParamBo, ruProc, currentNode, mergeTasksBos);
                } else if (CollectionUtils.isNotEmpty(normalTasksBos)) {
                    // 处理常规任务
                    this.dealNormalTaskPreNodeOrRole(flowParamBo, ruProc, currentNode, normalTasksBos);
                }
                // 设置当前执行人
                DynamicObject realCurrentNode = ruProc.getDynamicObject("currentnode");
                // The current executor is refreshed only when the resulting node is not returned.
                // Only its PENDING or RUNNING roles are passed on.
                if (!HRObjectUtils.isEmpty(realCurrentNode) && !HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(),
                    realCurrentNode.getString("nodestatus"))) {
                    List<DynamicObject> realCurrentNodeRoles = keyNodeValRoles.get(realCurrentNode.getLong("id"));
                    if (CollectionUtils.isNotEmpty(realCurrentNodeRoles)) {
                        List<DynamicObject> setCurrentRoleEntry = realCurrentNodeRoles.stream().filter(
                                role -> HRStringUtils.equals(FlowRuRoleStatusEnum.PENDING.getCode(),
                                    role.getString("rolestatus")) || HRStringUtils.equals(
                                    FlowRuRoleStatusEnum.RUNNING.getCode(), role.getString("rolestatus")))
                            .collect(Collectors.toList());
                        WorkflowUtils.setCurrentRunRole(ruProc, setCurrentRoleEntry);
                    }
                }
                flowParamBo.getRuProcColl().add(ruProc);
            }
        }
    }

}
