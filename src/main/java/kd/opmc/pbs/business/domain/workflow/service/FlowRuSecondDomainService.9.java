package kd.opmc.pbs.business.domain.workflow.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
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

/**
 * @Description 工作流运行数据领域服务
 *
 */
public class FlowRuSecondDomainService {

    private static final Log LOG = LogFactory.getLog(FlowRuSecondDomainService.class);

    private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();

    private static final FlowRuRoleEntityService FLOW_RU_ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();

    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();

    private static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = FlowRuProcEntityService.getInstance();

    private static final FlowRuOpEntityService FLOW_RU_OP_ENTITY_SERVICE = FlowRuOpEntityService.getInstance();

    /**
     * 退回到指定节点
     *
     * @param rollbackMap 退回信息
     * @return 返回执行结果
     * @deprecated 方法已过期
     */
    @Deprecated
    public FlowValidateResultBo rollbackToSpecifiedNode(Map<String, Object> rollbackMap) {
        BatchFlowParamBo flowParamBo = new BatchFlowParamBo();
        //退回环节
        Long nodeDefId = (Long) rollbackMap.get("nodeDefId");
        Long activityId = (Long) rollbackMap.get("activityId");
        List<Long> actevalobjIds = (List<Long>) rollbackMap.get("actevalobj");
        //模块
        String workflowType = (String) rollbackMap.get("workflowType");
        //退回原因
        String reason = (String) rollbackMap.get("reason");

        // Zero is rejected like null, so 0 never serves as a real node definition or activity id.
        if (CollectionUtils.isEmpty(actevalobjIds)
                || HRStringUtils.isEmpty(workflowType)
                || nodeDefId == null
                || nodeDefId == 0
                || activityId == null
                || activityId == 0) {

            return getFlowValidateResultBo(
                    ResManager.loadKDString(
                            "退回到指定节点缺少必填参数，请联系管理员确认。",
                            "FlowRuSecondDomainService_20",
                            "opmc-pbs-business",
                            new Object[0]),
                    "FlowRuSecondDomainService_20");
        }

        flowParamBo.setReason(WorkflowUtils.getReason(reason));

        // This logs the number of keys in the input map, not the number of evaluation objects.
        LOG.info("rollbackToSpecifiedNode load loadRuProcByActEvalObjIds :" + rollbackMap.size());
        //获取流程数据
        DynamicObject[] ruProcs = FLOW_RU_PROC_ENTITY_SERVICE.loadRuProcByActEvalObjIds(activityId, actevalobjIds, workflowType);

        List<Long> ruProcIds = Arrays.stream(ruProcs).map(proc -> proc.getLong("id")).collect(Collectors.toList());
        LOG.info("rollbackToSpecifiedNode load loadRuNodeByProcIds :" + ruProcIds.size());
        //获取节点数据
        DynamicObject[] ruNodes = FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByProcIds(ruProcIds);
        //获取当前节点的节点数据
        List<DynamicObject> currentNodes = Arrays.stream(ruNodes).filter(node -> nodeDefId.equals(node.getDynamicObject("flownodedef").getLong("id"))).collect(Collectors.toList());

        // When no node matches nodeDefId, no process or node changes are made, but the
        // pending-task, message and indicator steps below still run on an empty parameter object
        // and report success.
        if (CollectionUtils.isNotEmpty(currentNodes)) {
            List<DynamicObject> newNodes = new ArrayList<>(10);
            DynamicObject currentNode = currentNodes.get(0);
            //当前流程节点顺序
            int nodeIndex = currentNode.getInt("index");
            //获取之后的节点
            List<DynamicObject> lastNodes = Arrays.stream(ruNodes).filter(node -> node.getInt("index") > nodeIndex).collect(Collectors.toList());
            newNodes.addAll(currentNodes);
            newNodes.addAll(lastNodes);

            // Grouping by process lets one call roll back many processes at once: each process
            // gets its own matching node from currentNodes. Several matches in one process all
            // become current in turn, and currentnode ends up as the last of them.
            Map<Long, List<DynamicObject>> keyProcValCurnodes = currentNodes.stream().collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));

            List<Long> ruNodeIds = newNodes.stream().map(node -> node.getLong("id")).collect(Collectors.toList());
            LOG.info("rollbackToSpecifiedNode load loadRuRoleByNodeIds :" + ruNodeIds.size());
            DynamicObject[] ruRoles = FLOW_RU_ROLE_ENTITY_SERVICE.loadRuRoleByNodeIds(ruNodeIds);
            Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(ruRoles).collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));

            List<Long> ruRoleIds = Arrays.stream(ruRoles).map(role -> role.getLong("id")).collect(Collectors.toList());
            // This logs the node count, not the role count.
            LOG.info("rollbackToSpecifiedNode load loadTasksByRoleIds :" + ruNodeIds.size());
            DynamicObject[] ruTasks = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByRoleIds(ruRoleIds);
            Map<Long, List<DynamicObject>> keyRoleValTasks = Arrays.stream(ruTasks).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));

            //流程改为运行中
            WorkflowUtils.updateProcStatus(ruProcs, FlowRuProcStatusEnum.RUNNING.getCode());
            flowParamBo.getRuProcColl().addAll(Arrays.asList(ruProcs));
            flowParamBo.setAllRuProcs(Arrays.asList(ruProcs));

            //当前节点改为运行中
            WorkflowUtils.updateNodeStatus(currentNodes, FlowRuNodeStatusEnum.RUNNING.getCode());
            flowParamBo.getRuNodeColl().addAll(currentNodes);

            //后面的节点改成退回
            WorkflowUtils.updateNodeStatus(lastNodes, FlowRuNodeStatusEnum.RETURNED.getCode());
            flowParamBo.getRuNodeColl().addAll(lastNodes);

            for (DynamicObject ruProc : ruProcs) {
                //生成操作记录
                DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
                opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
                opRecord.set("description", reason);
                flowParamBo.getOpRecordColl().add(opRecord);

                //当前流程
                long procId = ruProc.getLong("id");
                //当前流程当前节点
                List<DynamicObject> curNodes = keyProcValCurnodes.get(procId);
                // Every process loaded for the activity and evaluation objects is expected to have
                // a node matching nodeDefId, since keyProcValCurnodes only holds processes that
                // do; a process without one gives null here and the loop fails.
                for (DynamicObject curNode : curNodes) {
                    ruProc.set("currentnode", curNode);
                    //当前节点
                    long curNodeId = curNode.getLong("id");
                    //当前节点的角色
                    List<DynamicObject> roles = keyNodeValRoles.get(curNodeId);
                    List<DynamicObject> curRoles = new ArrayList<>(10);
                    boolean isCrossNode = curNode.getBoolean("iscrossnode");
                    if (isCrossNode) {
                        //跨角色节点处理
                        Map<String, List<DynamicObject>> keySetNoValRole = roles.stream().collect(Collectors.groupingBy(role -> role.getString("setno")));

                        for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                            List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                            dealMinSortRolesStatus(ruProc, flowParamBo, rolesGroupBySetNo, curRoles);
                        }

                        WorkflowUtils.setCurrentRunRole(ruProc, curRoles);
                    } else {
                        //角色改为运行中
                        dealMinSortRolesStatus(ruProc, flowParamBo, roles, curRoles);
                        //设置为当前运行角色
                        WorkflowUtils.setCurrentRunRole(ruProc, curRoles);
                    }

                    for (DynamicObject curRole : curRoles) {
                        //当前处理角色任务处理
                        long curRoleId = curRole.getLong("id");
                        List<DynamicObject> curTasks = keyRoleValTasks.get(curRoleId);
                        //任务改为等待操作
                        WorkflowUtils.updateTaskStatus(curTasks, FlowRuTaskStatusEnum.WAITING.getCode());
                        flowParamBo.getRuTaskColl().addAll(curTasks);
                    }

                    //其他角色的任务改为退回
                    roles.removeAll(curRoles);
                    for (DynamicObject role : roles) {
                        long roleId = role.getLong("id");
                        // Unlike later nodes, roles of the current node that are not running are
                        // not checked for missing tasks; a null list here reaches addAll.
                        List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                        WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                        flowParamBo.getRuTaskColl().addAll(tasks);
                    }
                }

                //后续节点
                for (DynamicObject lastNode : lastNodes) {
                    long lastNodeId = lastNode.getLong("id");
                    List<DynamicObject> roles = keyNodeValRoles.get(lastNodeId);
                    if (CollectionUtils.isEmpty(roles)) {
                        continue;
                    }
                    //角色改为退回
                    WorkflowUtils.updateRoleStatus(roles, FlowRuRoleStatusEnum.RETURNED.getCode());
                    flowParamBo.getRuRoleColl().addAll(roles);
                    for (DynamicObject role : roles) {
                        long roleId = role.getLong("id");
                        List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                        //任务改为退回
                        WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                        flowParamBo.getRuTaskColl().addAll(tasks);
                    }
                }
            }
        }

        //初始化返回集合
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        Map<Long, String> resultMap = new HashMap<>(16);

        //查询未完成待办任务
        LOG.info("rollbackToSpecifiedNode findPendingTasks ");
        findPendingTasks(flowParamBo);
        //撤销未完成任务
        LOG.info("rollbackToSpecifiedNode updateRollbackTasksStatus ");
        String updateResult = updateRollbackTasksStatus(flowParamBo);

        // Any non-empty text from the task update aborts before messages go out. The message goes
        // in the map under key 1 and also into the result message.
        if (HRStringUtils.isNotEmpty(updateResult)) {
            Map<Long, String> errortMap = new HashMap<>(16);
            resultBo.setCode("-1");
            errortMap.put(1L, updateResult);
            resultBo.setValidateMap(errortMap);
            resultBo.setMessage(updateResult);
            return resultBo;
        }

        //发送审批消息
        LOG.info("rollbackToSpecifiedNode sendMessageMerge ");
        // "0" and "1" distinguish the map-based call from the list-based one when merged approval
        // messages are sent.
        sendMessageMerge(flowParamBo, "0");
        //发送待办消息
        LOG.info("rollbackToSpecifiedNode sendPendingMessage ");
        sendPendingMessage(flowParamBo);
        //更新评价指标
        LOG.info("rollbackToSpecifiedNode updateEvaluatorFlowIndicatorEditStatus ");
        updateEvaluatorFlowIndicatorEditStatus(flowParamBo);
        LOG.info("rollbackToSpecifiedNode updateEvaluatorFlowIndicatorEditStatus end");
        //返回
        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

    /**
     * 退回到指定节点
     *
     * @param rollbackParamBos 退回信息
     * @return 返回执行结果
     */
    public FlowValidateResultBo rollbackToSpecifiedNode(List<RollbackParamBo> rollbackParamBos) {
        BatchFlowParamBo flowParamBo = new BatchFlowParamBo();
        //以流程id为key，退回意见为value
        Map<Long, String> keyProcValReason = getReasonMap(rollbackParamBos, "procId");
        Map<Long, String> taskAndReason = getReasonMap(rollbackParamBos, "nodeId");
        flowParamBo.setTaskAndReason(taskAndReason);

        //获取流程id
        List<Long> ruProcIds = rollbackParamBos.stream().map(RollbackParamBo::getRuProcId).collect(Collectors.toList());
        //获取节点id
        List<Long> ruNodeIds = rollbackParamBos.stream().map(RollbackParamBo::getRuNodeId).collect(Collectors.toList());
        //获取流程数据
        List<DynamicObject> ruProcs = Arrays.stream(FLOW_RU_PROC_ENTITY_SERVICE.loadRuProcByIds(ruProcIds)).collect(Collectors.toList());
        //节点数据
        DynamicObject[] ruNodes = FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByProcIds(ruProcIds);
        //当前节点
        List<DynamicObject> currentNodes = Arrays.stream(ruNodes).filter(node -> ruNodeIds.contains(node.getLong("id"))).collect(Collectors.toList());
        //以流程id为key，节点数据为value
        Map<Long, List<DynamicObject>> keyProcValNodes = Arrays.stream(ruNodes).collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));

        List<DynamicObject> newNodes = new ArrayList<>(10);
        //流程退回节点之后的节点
        List<DynamicObject> lastNodes = new ArrayList<>(10);
        for (RollbackParamBo paramBo : rollbackParamBos) {
            List<DynamicObject> nodes = keyProcValNodes.get(paramBo.getRuProcId());
            // The == compares a boxed id with a primitive long, so the id is unboxed. A
            // RollbackParamBo with a null node id fails here. Its process must also have nodes
            // loaded, or nodes is null.
            Optional<DynamicObject> first = nodes.stream().filter(node -> paramBo.getRuNodeId() == node.getLong("id")).findFirst();
            if (first.isPresent()) {
                DynamicObject currentNode = first.get();
                // The later nodes are taken only from this process's own nodes. Unlike the
                // map-based method, the rollback touches nothing outside the requested process.
                List<DynamicObject> nextNodes = nodes.stream().filter(node -> node.getInt("index") > currentNode.getInt("index")).collect(Collectors.toList());
                lastNodes.addAll(nextNodes);
            }
        }

        //以流程id为key，当前节点为value
        Map<Long, DynamicObject> keyProcValCurrentNode = currentNodes.stream().collect(Collectors.toMap(nodeX -> nodeX.getLong("flowruproc.id"), nodeY -> nodeY));
        //以流程id为key，之后的节点为value
        Map<Long, List<DynamicObject>> keyProcValLastNodes = lastNodes.stream().collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));

        //流程改为运行中
        WorkflowUtils.updateProcStatus(ruProcs, FlowRuProcStatusEnum.RUNNING.getCode());
        // Processes are set in full before the loop, while getRuProcColl is filled one at a time
        // inside it.
        flowParamBo.setAllRuProcs(ruProcs);

        //当前节点改为运行中
        WorkflowUtils.updateNodeStatus(currentNodes, FlowRuNodeStatusEnum.RUNNING.getCode());
        flowParamBo.getRuNodeColl().addAll(currentNodes);

        //后面的节点改成退回
        WorkflowUtils.updateNodeStatus(lastNodes, FlowRuNodeStatusEnum.RETURNED.getCode());
        flowParamBo.getRuNodeColl().addAll(lastNodes);

        newNodes.addAll(currentNodes);
        newNodes.addAll(lastNodes);

        //新的节点
        List<Long> allNodeIds = newNodes.stream().map(node -> node.getLong("id")).collect(Collectors.toList());
        //查询角色
        DynamicObject[] ruRoles = FLOW_RU_ROLE_ENTITY_SERVICE.loadRuRoleByNodeIds(allNodeIds);
        Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(ruRoles).collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));

        List<Long> ruRoleIds = Arrays.stream(ruRoles).map(role -> role.getLong("id")).collect(Collectors.toList());
        //查询当前任务
        DynamicObject[] ruTasks = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByRoleIds(ruRoleIds);
        Map<Long, List<DynamicObject>> keyRoleValTasks = Arrays.stream(ruTasks).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));

        for (DynamicObject ruProc : ruProcs) {
            long procId = ruProc.getLong("id");
            //生成操作记录
            DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
            opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
            opRecord.set("description", keyProcValReason.get(procId));
            flowParamBo.getOpRecordColl().add(opRecord);

            //当前流程当前节点
            DynamicObject curNode = keyProcValCurrentNode.get(procId);
            ruProc.set("currentnode", curNode);

            //当前节点
            long curNodeId = curNode.getLong("id");
            //当前节点的角色
            List<DynamicObject> roles = keyNodeValRoles.get(curNodeId);
            List<DynamicObject> curRoles = new ArrayList<>(10);
            boolean isCrossNode = curNode.getBoolean("iscrossnode");
            if (isCrossNode) {
                //跨角色节点处理
                Map<String, List<DynamicObject>> keySetNoValRole = roles.stream().collect(Collectors.groupingBy(role -> role.getString("setno")));

                for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                    List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                    dealMinSortRolesStatus(ruProc, flowParamBo, rolesGroupBySetNo, curRoles);
                }
                //设置为当前运行角色
                WorkflowUtils.setCurrentRunRole(ruProc, curRoles);
            } else {
                //角色改为运行中
                dealMinSortRolesStatus(ruProc, flowParamBo, roles, curRoles);
                //设置为当前运行角色
                WorkflowUtils.setCurrentRunRole(ruProc, curRoles);
            }

            for (DynamicObject curRole : curRoles) {
                //当前处理角色任务处理
                long curRoleId = curRole.getLong("id");
                List<DynamicObject> curTasks = keyRoleValTasks.get(curRoleId);
                //任务改为等待操作
                WorkflowUtils.updateTaskStatus(curTasks, FlowRuTaskStatusEnum.WAITING.getCode());
                flowParamBo.getRuTaskColl().addAll(curTasks);
            }

            //其他角色的任务改为退回
            roles.removeAll(curRoles);
            for (DynamicObject role : roles) {
                long roleId = role.getLong("id");
                List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                flowParamBo.getRuTaskColl().addAll(tasks);
            }

            //后续节点
            List<DynamicObject> nextNodes = keyProcValLastNodes.get(procId);
            // A process rolled back to its last node has no later nodes and no entry here, hence
            // the check.
            if (CollectionUtils.isNotEmpty(nextNodes)) {
                for (DynamicObject lastNode : nextNodes) {
                    long lastNodeId = lastNode.getLong("id");
                    List<DynamicObject> lastNodeRoles = keyNodeValRoles.get(lastNodeId);
                    if (CollectionUtils.isEmpty(lastNodeRoles)) {
                        continue;
                    }
                    //角色改为退回
                    WorkflowUtils.updateRoleStatus(lastNodeRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                    flowParamBo.getRuRoleColl().addAll(lastNodeRoles);
                    for (DynamicObject role : lastNodeRoles) {
                        long roleId = role.getLong("id");
                        List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                        // Later-node roles without tasks are skipped, so a returned role needs no
                        // tasks.
                        if (CollectionUtils.isEmpty(tasks)) {
                            continue;
                        }
                        //任务改为退回
                        WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                        flowParamBo.getRuTaskColl().addAll(tasks);
                    }
                }
            }
            // A process is added only after all of its nodes, roles and tasks are marked. If any
            // step above fails, the call ends before this point.
            flowParamBo.getRuProcColl().add(ruProc);
        }

        //初始化返回集合
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        Map<Long, String> resultMap = new HashMap<>(16);

        //查询未完成待办任务
        findPendingTasks(flowParamBo);
        //撤销未完成任务
        String updateResult = updateRollbackTasksStatus(flowParamBo);

        if (HRStringUtils.isNotEmpty(updateResult)) {
            Map<Long, String> errortMap = new HashMap<>(16);
            resultBo.setCode("-1");
            errortMap.put(1L, updateResult);
            resultBo.setValidateMap(errortMap);
            resultBo.setMessage(updateResult);
            return resultBo;
        }

        //发送审批消息
        sendMessageMerge(flowParamBo, "1");
        //发送待办消息
        sendPendingMessage(flowParamBo);
        //更新评价指标
        updateEvaluatorFlowIndicatorEditStatus(flowParamBo);
        //返回
        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

}
