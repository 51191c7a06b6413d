package kd.opmc.pbs.business.domain.workflow.service;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.ais.util.CollectionUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

public class FlowHandlerBatchDomainService extends FlowHandlerDomainService {

    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();

    /**
     * Walks the handled tasks by process, then node, then role, and records one AssignHandlerVO
     * per task and DTO in errorInfos, successes included. Only the "delHandlerCross" operation
     * checks anything per task; node and process status are still re-assembled for any other
     * operation.
     */
    private void assembleStatus(DynamicObject[] handlerTasks, Map<Long, DynamicObject> indicatorMap, Map<Long, List<DynamicObject>> roleIdAllTaskMap
            , DynamicObject[] roles, List<DynamicObject> handleNodes, List<DynamicObject> handleProcs, Map<Long, List<AssignHandlerParamDTO>> handlerParamDTOMap
            , Map<Long, List<DynamicObject>> taskIdIndicatorMap, Map<Long, Map<Long, List<DynamicObject>>> roleIdIndicatorIndTaskMap, Map<Long, DynamicObject> roleActevalObjOp
            , Map<Long, String> roleDefOp, String operation, Map<Long, Map<String, String>> taskHandlerNames, Set<String> workflowType, List<AssignHandlerVO> errorInfos) {
        // Groups the tasks by owning role. A role with no handled task gives null here and fails
        // at the task loop.
        Map<Long, List<DynamicObject>> roleIdHandleTaskMap = Arrays.stream(handlerTasks).collect(Collectors
                .groupingBy(k -> k.getLong("flowrurole_id"), Collectors.toList()));
        Map<Long, List<DynamicObject>> nodeIdRoleMap = Arrays.stream(roles).collect(Collectors
                .groupingBy(r -> r.getLong("flowrunode_id"), Collectors.toList()));
        List<Long> nodeIds = Arrays.stream(roles).map(role -> role.getLong("flowrunode_id")).collect(Collectors.toList());
        Map<Long, Boolean> manualopMap = getManualOpMapByRoles(Arrays.stream(roles).collect(Collectors.toList()));
        // Only nodes that own a passed role are loaded. Their processes bound the outer loop, so a
        // process is visited only if one of its nodes holds a handled role.
        DynamicObject[] nodes = FLOW_RU_NODE_ENTITY_SERVICE.queryByRuNodeIds(nodeIds);
        Map<Long, List<DynamicObject>> handleProcNodesMap = Arrays.stream(nodes).collect(Collectors
                .groupingBy(r -> r.getLong("flowruproc_id"), Collectors.toList()));
        // Loads every role of those nodes, not just the handled ones, so node status and the
        // cross-node set grouping see the whole node.
        DynamicObject[] nodeRoles = FLOW_RU_ROLE_ENTITY_SERVICE.queryRolesByNodeIds(nodeIds.stream().toArray(Long[]::new));
        Map<Long, List<DynamicObject>> nodeRoleMap = Arrays.stream(nodeRoles).collect(Collectors
                .groupingBy(k -> k.getLong("flowrunode_id"), Collectors.toList()));
        List<Long> procIds = Arrays.stream(nodes).map(node -> node.getLong("flowruproc_id")).collect(Collectors.toList());
        DynamicObject[] procs = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(procIds);
        // Loads all nodes of each process so the process status can be judged against nodes
        // outside this batch.
        DynamicObject[] procNodes = FLOW_RU_NODE_ENTITY_SERVICE.queryAllNodeByProcIds(procIds.stream().toArray(Long[]::new));
        Map<Long, List<DynamicObject>> procNodesMap = Arrays.stream(procNodes).collect(Collectors.groupingBy(k -> k.getLong("flowruproc_id"), Collectors.toList()));
        Arrays.stream(procs).forEach(proc -> {
            String workFlowType = proc.getString("workflowtype");
            List<DynamicObject> currProcHandleNodes = handleProcNodesMap.get(proc.getLong("id"));
            currProcHandleNodes.stream().forEach(node -> {
                List<DynamicObject> currNodeHandleRoles = nodeIdRoleMap.get(node.getLong("id"));
                for (DynamicObject currRole : currNodeHandleRoles) {
                    List<DynamicObject> tasks = roleIdHandleTaskMap.get(currRole.getLong("id"));
                    // Computed once per role, before its tasks are changed, so every task of the
                    // role is checked against the same set of tasks already due to expire.
                    Set<Long> needExpriedTaskIdSet = getNeedExpriedTaskSet(tasks, handlerParamDTOMap, taskIdIndicatorMap);
                    for (DynamicObject task : tasks) {
                        if (HRStringUtils.equals("delHandlerCross", operation)) {
                            List<AssignHandlerParamDTO> taskIndDtos = handlerParamDTOMap.get(task.getLong("id"));
                            for (AssignHandlerParamDTO dto : taskIndDtos) {
                                // Hand type 2 is the only kind that runs the role status, task
                                // status and last-handler checks; every other hand type is
                                // recorded as a success at once.
                                if (dto.getHandType() == 2) {
                                    Map<Long, List<DynamicObject>> indDtoMap = roleIdIndicatorIndTaskMap.get(currRole.getLong("id"));
                                    // Stays empty when the role has no indicator-task map. A size
                                    // of 0 then equals the count of 0, so the last-handler check
                                    // below rejects the deletion.
                                    Set<Long> currRoleIndTaskSet = CollectionUtil.newSet(16);
                                    int needExpriedCount = 0;
                                    if (indDtoMap != null) {
                                        // All tasks of this role on the same indicator. If the
                                        // DTO's indicator has no entry here, get returns null and
                                        // the stream throws.
                                        currRoleIndTaskSet = indDtoMap.get(dto.getIndicatorId()).stream().map(e -> e.getLong("rutask_id"))
                                                .collect(Collectors.toSet());
                                        // Counts how many of the role's tasks on this indicator
                                        // are already due to expire. If it equals the total,
                                        // deleting this handler would leave the indicator with no
                                        // valid handler.
                                        for (Long indTask : currRoleIndTaskSet) {
                                            if (needExpriedTaskIdSet.contains(indTask)) {
                                                needExpriedCount++;
                                            }
                                        }
                                    }
                                    // Co-tasks are validated only by checkCoTask, which takes care
                                    // of recording the result. The continue moves on to the next
                                    // DTO and skips the role/task status assembly below.
                                    if (task.getBoolean("iscotask")) {
                                        Object[] args = getArgs(roleActevalObjOp, dto);
                                        checkCoTask(args, errorInfos, task, dto, null);
                                        continue;
                                    } else {//检查角色状态
                                        // The role must be in one of the allowed statuses before
                                        // any handler under it can be removed.
                                        if (!getCanRoleStatus().contains(currRole.getString("rolestatus"))) {
                                            DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
                                            Object[] args = {actEvaObj != null ? actEvaObj.getString("person.name") : "",
                                                    actEvaObj != null ? actEvaObj.getString("person.number") : "",
                                                    (roleDefOp.get(currRole.getLong("id"))), FlowRuRoleStatusEnum
                                                    .getFlowRuRoleStatusByCode(currRole.getString("rolestatus"))
                                                    .getText()};
                                            // The text passes through the custom terminology
                                            // service, but the workflow type "2" branch replaces
                                            // it with a text that does not. This check reads the
                                            // DTO's workflow type, not the process's.
                                            String errMessage = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("制定对象{0}（工号：{1}）：当前节点下角色“{2}”的状态为“{3}”，不支持删除制定人。", "FlowHandlerBatchDomainService_23", "opmc-pbs-business", args));
                                            if (HRStringUtils.equals(dto.getWorkFlowType(), "2")) {
                                                errMessage = ResManager.loadKDString("评估对象{0}（工号：{1}）：当前节点下的角色“{2}”状态为{3}，不支持删除评估人。", "FlowHandlerBatchDomainService_24", "opmc-pbs-business", args);
                                            }
                                            AssignHandlerVO retVo = new AssignHandlerVO();
                                            retVo.setId(dto.getId());
                                            retVo.setTaskId(task.getLong("id"));
                                            retVo.setRoleId(currRole.getLong("id"));
                                            retVo.setIndicatorId(dto.getIndicatorId());
                                            retVo.setSucess(Boolean.FALSE);
                                            retVo.setErrorMessage(errMessage);
                                            errorInfos.add(retVo);
                                            continue;
                                        }
                                        // Tasks in a protected status cannot be deleted, whatever
                                        // happens to the other handlers.
                                        if (getNotDeleteTaskStatus().contains(task.getString("taskstatus"))) {
                                            Object[] args = {(taskHandlerNames.get(task.getLong("handler_id")) != null ? taskHandlerNames.get(task.getLong("handler_id")).get("name") : ""),
                                                    (taskHandlerNames.get(task.getLong("handler_id")) != null ? taskHandlerNames.get(task.getLong("handler_id")).get("number") : ""),
                                                    FlowRuTaskStatusEnum
                                                            .getFlowRuTaskStatusByCode(task.getString("taskstatus"))
                                                            .getText()};
                                            String errMessage = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("制定人{0}（工号：{1}）：:当前制定任务状态为“{2}”，不支持删除。", "FlowHandlerBatchDomainService_25", "opmc-pbs-business", args));
                                            if (HRStringUtils.equals(dto.getWorkFlowType(), "2")) {
                                                errMessage = ResManager.loadKDString("评估人{0}（工号：{1}）：当前评估任务状态为“{2}”，不支持删除评估人。", "FlowHandlerBatchDomainService_26", "opmc-pbs-business", args);
                                            }
                                            AssignHandlerVO retVo = new AssignHandlerVO();
                                            retVo.setId(dto.getId());
                                            retVo.setIndicatorId(dto.getIndicatorId());
                                            retVo.setRoleId(currRole.getLong("id"));
                                            retVo.setHandlerId(task.getLong("handler_id"));
                                            retVo.setTaskId(task.getLong("id"));
                                            retVo.setSucess(Boolean.FALSE);
                                            retVo.setErrorMessage(errMessage);
                                            errorInfos.add(retVo);
                                            continue;
                                        }
                                        // Rejects the deletion if it would leave the indicator in
                                        // this role without a valid handler. Either every task on
                                        // it is already expiring, or nothing is expiring and this
                                        // is the only task. && binds tighter than ||, so the
                                        // second half reads (nothing expiring AND only one task).
                                        if (needExpriedCount == currRoleIndTaskSet.size() || needExpriedTaskIdSet.size() == 0 && currRoleIndTaskSet.size() == 1) {
                                            String errMessage = "";
                                            DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
                                            Object[] args = {(taskHandlerNames.get(task.getLong("handler_id")) != null ? taskHandlerNames.get(task.getLong("handler_id")).get("name") : ""),
                                                    (taskHandlerNames.get(task.getLong("handler_id")) != null ? taskHandlerNames.get(task.getLong("handler_id")).get("number") : ""),
                                                    actEvaObj != null ? actEvaObj.getString("person.name") : "",
                                                    indicatorMap.get(dto.getIndicatorId()) != null ? indicatorMap.get(dto.getIndicatorId()).getString("indctrname") : "",
                                                    roleDefOp.get(currRole.getLong("id"))};
                                            // This message uses the process's workflow type,
                                            // unlike the two checks above. For any type other than
                                            // "1" or "2" the message stays empty.
                                            if (HRStringUtils.equals(workFlowType, "1")) {
                                                errMessage = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("制定人-{0} {1}：为{2}指标【{3}】在角色【{4}】对应制定任务的唯一有效处理人，不可删除", "FlowHandlerBatchDomainService_4", "opmc-pbs-business", args));
                                            }
                                            if (HRStringUtils.equals(workFlowType, "2")) {
                                                errMessage = ResManager.loadKDString("评估人{0}（工号：{1}）是{2}“{3}”指标在角色“{4}”下唯一有效的处理人，不支持删除评估人。", "FlowHandlerBatchDomainService_27", "opmc-pbs-business", args);
                                            }
                                            AssignHandlerVO retVo = new AssignHandlerVO();
                                            retVo.setId(dto.getId());
                                            retVo.setIndicatorId(dto.getIndicatorId());
                                            retVo.setRoleId(currRole.getLong("id"));
                                            retVo.setHandlerId(task.getLong("handler_id"));
                                            retVo.setTaskId(task.getLong("id"));
                                            retVo.setSucess(Boolean.FALSE);
                                            retVo.setErrorMessage(errMessage);
                                            errorInfos.add(retVo);
                                            continue;
                                        }
                                        AssignHandlerVO retVo = new AssignHandlerVO();
                                        retVo.setId(dto.getId());
                                        retVo.setIndicatorId(dto.getIndicatorId());
                                        retVo.setTaskId(task.getLong("id"));
                                        // Takes the role id from the first DTO of the task, not
                                        // from currRole, so all DTOs of one task should share a
                                        // role.
                                        retVo.setRoleId(handlerParamDTOMap.get(task.getLong("id")).get(0).getRoleId());
                                        retVo.setSucess(Boolean.TRUE);
                                        retVo.setErrorMessage("");
                                        errorInfos.add(retVo);
                                    }
                                } else {
                                    AssignHandlerVO retVo = new AssignHandlerVO();
                                    retVo.setId(dto.getId());
                                    retVo.setIndicatorId(dto.getIndicatorId());
                                    retVo.setTaskId(task.getLong("id"));
                                    retVo.setRoleId(handlerParamDTOMap.get(task.getLong("id")).get(0).getRoleId());
                                    retVo.setSucess(Boolean.TRUE);
                                    retVo.setErrorMessage("");
                                    errorInfos.add(retVo);
                                }
                                // Runs for every DTO that is not skipped, success or not hand type
                                // 2, so a task with several DTOs is assembled once per DTO.
                                if (node.getBoolean("iscrossnode")) {
                                    // On a cross node, only roles in the same set number as the
                                    // current role count toward the status. Roles in other sets on
                                    // the node are left out.
                                    Map<String, List<DynamicObject>> setnoRoleMap = nodeRoleMap.get(node.getLong("id")).stream().collect(Collectors.
                                            groupingBy(k -> k.getString("setno"), Collectors.toList()));
                                    assembleRoleTaskStatus(proc, currRole, setnoRoleMap
                                            .get(currRole.getString("setno")), node, task, tasks, roleIdAllTaskMap, needExpriedTaskIdSet, manualopMap, workflowType, operation);
                                } else {
                                    assembleRoleTaskStatus(proc, currRole, nodeRoleMap.get(node.getLong("id")), node, task, tasks, roleIdAllTaskMap, needExpriedTaskIdSet, manualopMap, workflowType, operation);
                                }
                            }
                        }
                    }
                }
                // Runs after all roles of the node are processed, so node status sees every task
                // change made above.
                assembleNodeStatus(node, currNodeHandleRoles, nodeRoleMap.get(node.getLong("id")));
            });
            // Runs after all of the process's handled nodes are updated, and is judged against all
            // of its nodes.
            assembleProcStatus(proc, currProcHandleNodes, procNodesMap.get(proc.getLong("id")));
        });
        handleNodes.addAll(Arrays.asList(nodes));
        handleProcs.addAll(Arrays.asList(procs));
    }
}
