package kd.opmc.pbs.business.domain.workflow.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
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
     * 角色任务转换
     * @param handlerTasks   所有候选人任务
     * @param roleIdAllTaskMap 角色id下所有任务
     * @param roles       所有角色
     */
    private void assembleStatus(DynamicObject[] handlerTasks, Map<Long, List<DynamicObject>> roleIdAllTaskMap,
                                DynamicObject[] roles,
                                List<DynamicObject> handleNodes, List<DynamicObject> handleProcs,
                                Map<Long, AssignHandlerParamDTO> handlerParamDTOMap, Map<Long, DynamicObject> roleActevalObjOp,
                                Map<Long, String> roleDefOp, String operation, Map<Long, Map<String, String>> taskHandlerNames,
                                Set<String> workflowType, List<AssignHandlerVO> errorInfos) {
        // Each list holds only the tasks handled in this call, grouped by role; a role with no
        // task in this batch gets no entry, so the lookup for it below returns null.
        Map<Long, List<DynamicObject>> roleIdHandleTaskMap = Arrays.stream(handlerTasks).collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"), Collectors.toList()));
        Map<Long, List<DynamicObject>> nodeIdRoleMap = Arrays.stream(roles).collect(Collectors.groupingBy(r -> r.getLong("flowrunode_id"), Collectors.toList()));
        List<Long> nodeIds = Arrays.stream(roles).map(role -> role.getLong("flowrunode_id")).collect(Collectors.toList());
        Map<Long, Boolean> manualopMap = getManualOpMapByRoles(Arrays.stream(roles).collect(Collectors.toList()));

        DynamicObject[] nodes = FLOW_RU_NODE_ENTITY_SERVICE.queryByRuNodeIds(nodeIds);
        Map<Long, List<DynamicObject>> handleProcNodesMap = Arrays.stream(nodes).collect(Collectors.groupingBy(r -> r.getLong("flowruproc_id"), Collectors.toList()));

        DynamicObject[] nodeRoles = FLOW_RU_ROLE_ENTITY_SERVICE.queryOriginalRolesByNodeIds(nodeIds.stream().toArray(Long[]::new));
        Map<Long, List<DynamicObject>> nodeRoleMap = Arrays.stream(nodeRoles).collect(Collectors.groupingBy(k -> k.getLong("flowrunode.id"), Collectors.toList()));

        List<Long> procIds = Arrays.stream(nodes).map(node -> node.getLong("flowruproc_id")).collect(Collectors.toList());
        DynamicObject[] procs = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(procIds);
        DynamicObject[] procNodes = FLOW_RU_NODE_ENTITY_SERVICE.queryOriginalAllNodeByProcIds(procIds.stream().toArray(Long[]::new));

        Map<Long, List<DynamicObject>> procNodesMap = Arrays.stream(procNodes).collect(Collectors.groupingBy(k -> k.getLong("flowruproc.id"), Collectors.toList()));

        Arrays.stream(procs).forEach(proc -> {
            List<DynamicObject> currProcHandleNodes = handleProcNodesMap.get(proc.getLong("id"));
            currProcHandleNodes.stream().forEach(node -> {
                List<DynamicObject> currNodeHandleRoles = nodeIdRoleMap.get(node.getLong("id"));
                for (DynamicObject currRole : currNodeHandleRoles) {
                    // 角色下本次处理的任务
                    List<DynamicObject> tasks = roleIdHandleTaskMap.get(currRole.getLong("id"));
                    // A task that fails the delete-handler checks is recorded in errorInfos and
                    // skipped with continue, so its role, node and process statuses are never
                    // recalculated for it.
                    for (DynamicObject task : tasks) {
                        // 删除处理人时的校验，未通过的任务不再转换状态
                        if (HRStringUtils.equals("delHandler", operation)) {
                            AssignHandlerParamDTO dto = handlerParamDTOMap.get(task.getLong("id"));
                            String workFlowType = dto.getWorkFlowType();
                            // The checks run only for the delete-handler operation with hand type
                            // 2; any other hand type or operation goes straight to status
                            // conversion.
                            if (dto.getHandType() == 2) {
                                // 联合处理任务
                                if (task.getBoolean("iscotask")) {
                                    // A joint-handling task is checked only by checkCoTask and
                                    // always skipped here, whether or not that check adds an
                                    // error.
                                    Object[] args = getArgs(roleActevalObjOp, dto);
                                    checkCoTask(args, errorInfos, task, dto, null);
                                    continue;
                                } else {
                                    //判断角色里是否还有至少一个任务
                                    Set<Long> roleTaskIds = roleIdAllTaskMap.get(currRole.getLong("id")).stream().filter(e -> !getUnNormalTaskStatus().contains(e.getString("taskstatus"))).collect(Collectors.toSet()).stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
                                    Set<Long> handleTaskIds = tasks.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
                                    //所有任务排除本次批量任务
                                    roleTaskIds.removeAll(handleTaskIds);
                                    // The checks run in a fixed order: role status, then task
                                    // status, then whether this is the last valid handler. Only
                                    // the first failure is reported for each task.
                                    if (!getCanRoleStatus().contains(currRole.getString("rolestatus"))) {
                                        AssignHandlerVO retVo = new AssignHandlerVO();
                                        DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
                                        // When the evaluated object is not found in
                                        // roleActevalObjOp, an empty name and number go into the
                                        // message so it can still be formatted.
                                        Object[] args = new Object[]{actEvaObj != null ? actEvaObj.getString("person.name") : "", actEvaObj != null ? actEvaObj.getString("person.number") : "", roleDefOp.get(currRole.getLong("id")), FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(currRole.getString("rolestatus")).getText()};
                                        // Only the default message goes through the custom
                                        // terminology service; the messages for workflow types 2
                                        // and 3 replace it and are used as loaded.
                                        String errMessage = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("制定对象{0}（工号：{1}）：当前节点下角色“{2}”的状态为“{3}”，不支持删除制定人。", "FlowHandlerBatchDomainService_23", "opmc-pbs-business", args));
                                        if (HRStringUtils.equals(workFlowType, "2")) {
                                            errMessage = ResManager.loadKDString("评估对象{0}（工号：{1}）：当前节点下的角色“{2}”状态为{3}，不支持删除评估人。", "FlowHandlerBatchDomainService_24", "opmc-pbs-business", args);
                                        } else if (HRStringUtils.equals(workFlowType, "3")) {
                                            errMessage = ResManager.loadKDString("面谈对象-{0}（工号：{1}）：当前节点下的角色“{2}”状态为{3}，不可删除处理人。", "FlowHandlerBatchDomainService_46", "opmc-pbs-business", args);
                                        }
                                        retVo.setId(dto.getId());
                                        retVo.setTaskId(task.getLong("id"));
                                        retVo.setRoleId(currRole.getLong("id"));
                                        retVo.setSucess(Boolean.FALSE);
                                        retVo.setErrorMessage(errMessage);
                                        errorInfos.add(retVo);
                                        continue;
                                    } else if (getNotDeleteTaskStatus().contains(task.getString("taskstatus"))) {
                                        AssignHandlerVO retVo = new AssignHandlerVO();
                                        Object[] args = new Object[]{taskHandlerNames.get(task.getLong("handler_id")) != null ? taskHandlerNames.get(task.getLong("handler_id")).get("name") : "", taskHandlerNames.get(task.getLong("handler_id")) != null ? taskHandlerNames.get(task.getLong("handler_id")).get("number") : "", FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus")).getText()};
                                        String errMessage = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("制定人{0}（工号：{1}）：:当前制定任务状态为“{2}”，不支持删除。", "FlowHandlerBatchDomainService_25", "opmc-pbs-business", args));
                                        if (HRStringUtils.equals(workFlowType, "2")) {
                                            errMessage = ResManager.loadKDString("评估人{0}（工号：{1}）：当前评估任务状态为“{2}”，不支持删除评估人。", "FlowHandlerBatchDomainService_26", "opmc-pbs-business", args);
                                        } else if (HRStringUtils.equals(workFlowType, "3")) {
                                            errMessage = ResManager.loadKDString("处理人-{0}（工号：{1}:当前面谈任务状态为“{2}”，不可删除处理人。", "FlowHandlerBatchDomainService_45", "opmc-pbs-business", args);
                                        }
                                        retVo.setId(dto.getId());
                                        retVo.setRoleId(currRole.getLong("id"));
                                        retVo.setHandlerId(task.getLong("handler_id"));
                                        retVo.setTaskId(task.getLong("id"));
                                        retVo.setSucess(Boolean.FALSE);
                                        retVo.setErrorMessage(errMessage);
                                        errorInfos.add(retVo);
                                        continue;
                                    } else if (roleTaskIds.size() < 1) {
                                        AssignHandlerVO retVo = new AssignHandlerVO();
                                        DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
                                        Object[] args = new Object[]{taskHandlerNames.get(task.getLong("handler_id")) != null ? taskHandlerNames.get(task.getLong("handler_id")).get("name") : "", taskHandlerNames.get(task.getLong("handler_id")) != null ? taskHandlerNames.get(task.getLong("handler_id")).get("number") : "", actEvaObj != null ? actEvaObj.getString("person.name") : ""};
                                        String errMessage = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("制定人{0}（工号：{1}）：为{2}当前制定任务的唯一有效处理人，不支持删除。", "FlowHandlerBatchDomainService_28", "opmc-pbs-business", args));
                                        if (HRStringUtils.equals(workFlowType, "2")) {
                                            errMessage = ResManager.loadKDString("评估人{0}（工号：{1}）为{2}当前评估任务的唯一有效处理人，不支持删除评估人。", "FlowHandlerBatchDomainService_29", "opmc-pbs-business", args);
                                        } else if (HRStringUtils.equals(workFlowType, "3")) {
                                            errMessage = ResManager.loadKDString("处理人{0}（工号：{1}）：为{2}当前面谈任务的唯一有效处理人，不支持删除。", "FlowHandlerBatchDomainService_44", "opmc-pbs-business", args);
                                        }
                                        retVo.setId(dto.getId());
                                        retVo.setRoleId(currRole.getLong("id"));
                                        retVo.setHandlerId(task.getLong("handler_id"));
                                        retVo.setTaskId(task.getLong("id"));
                                        retVo.setSucess(Boolean.FALSE);
                                        retVo.setErrorMessage(errMessage);
                                        errorInfos.add(retVo);
                                        continue;
                                    } else {
                                        // A successful check is also added to errorInfos, with
                                        // sucess set to TRUE. Callers must filter on that flag and
                                        // not treat every entry as an error. Unlike the failure
                                        // entries, the role id here comes from the DTO and not
                                        // from the current role.
                                        AssignHandlerVO retVo = new AssignHandlerVO();
                                        retVo.setId(dto.getId());
                                        retVo.setTaskId(task.getLong("id"));
                                        retVo.setRoleId(dto.getRoleId());
                                        retVo.setSucess(Boolean.TRUE);
                                        retVo.setErrorMessage("");
                                        errorInfos.add(retVo);
                                    }
                                }
                            }
                        }
                        // On a cross node, only the original roles sharing the current role's
                        // setno are passed on, so roles in other sets do not affect its status. On
                        // other nodes, all original roles of the node are passed.
                        if (node.getBoolean("iscrossnode")) {
                            Map<String, List<DynamicObject>> setnoRoleMap = nodeRoleMap.get(node.getLong("id")).stream().collect(Collectors.groupingBy(k -> k.getString("setno"), Collectors.toList()));
                            assembleRoleTaskStatus(proc, currRole, setnoRoleMap.get(currRole.getString("setno")), node, task, tasks, roleIdAllTaskMap, null, manualopMap, workflowType, operation);
                        } else {
                            assembleRoleTaskStatus(proc, currRole, nodeRoleMap.get(node.getLong("id")), node, task, tasks, roleIdAllTaskMap, null, manualopMap, workflowType, operation);
                        }
                    }
                }
                // Node status is recalculated only after all its handled roles are updated. The
                // process status below likewise waits for all its nodes, so the updates must stay
                // in this order: tasks, then roles, then nodes, then the process.
                assembleNodeStatus(node, currNodeHandleRoles, nodeRoleMap.get(node.getLong("id")));
            });
            assembleProcStatus(proc, currProcHandleNodes, procNodesMap.get(proc.getLong("id")));
        });

        // The nodes and processes updated in place are returned through these out-lists. Processes
        // that the query found no nodes for are skipped by the null lookup above.
        handleNodes.addAll(Arrays.asList(nodes));
        handleProcs.addAll(Arrays.asList(procs));
    }

}
