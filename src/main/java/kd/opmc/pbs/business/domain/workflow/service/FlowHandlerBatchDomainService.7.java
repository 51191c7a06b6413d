package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

public class FlowHandlerBatchDomainService extends FlowHandlerDomainService {

    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();

    /**
     * 有效的工作流任务状态
     */
    private HashSet<String> getValidTaskStatus() {
        return new HashSet<>(Arrays.asList(
                FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(),
                FlowRuTaskStatusEnum.WAITING.getCode(),
                FlowRuTaskStatusEnum.PROCESSING.getCode(),
                FlowRuTaskStatusEnum.BE_WAITTING.getCode(),
                FlowRuTaskStatusEnum.PROCESSED.getCode(),
                FlowRuTaskStatusEnum.RETURNED.getCode(),
                FlowRuTaskStatusEnum.REJECTED.getCode()
        ));
    }

    /**
     * 有效的工作流角色状态
     */
    private HashSet<String> getCanRoleStatus() {
        return new HashSet<>(Arrays.asList(
                FlowRuRoleStatusEnum.RUNNING.getCode(),
                FlowRuRoleStatusEnum.PENDING.getCode(),
                FlowRuRoleStatusEnum.NOT_ACTIVE.getCode()
        ));
    }

    /**
     * 已处理和退回任务
     */
    private HashSet<String> getNotDeleteTaskStatus() {
        return new HashSet<>(Arrays.asList(
                FlowRuTaskStatusEnum.PROCESSED.getCode(),
                FlowRuTaskStatusEnum.RETURNED.getCode()
        ));
    }


    /**
     * 已处理、已过期、已拒绝和已退回任务
     */
    private HashSet<String> getNotModifyTaskStatus() {
        return new HashSet<>(Arrays.asList(
                FlowRuTaskStatusEnum.PROCESSED.getCode(),
                FlowRuTaskStatusEnum.EXPIRED.getCode(),
                FlowRuTaskStatusEnum.REJECTED.getCode(),
                FlowRuTaskStatusEnum.RETURNED.getCode()
        ));
    }

    /**
     * 不正常的任务状态
     */
    private HashSet<String> getUnNormalTaskStatus() {
        return new HashSet<>(Arrays.asList(
                FlowRuTaskStatusEnum.EXPIRED.getCode(),
                FlowRuTaskStatusEnum.REJECTED.getCode(),
                FlowRuTaskStatusEnum.PENDING.getCode()
        ));
    }

    /**
     * 不可更新的工作流节点状态
     */
    private HashSet<String> getCanNotRunNodeStatus() {
        return new HashSet<>(Arrays.asList(
                FlowRuNodeStatusEnum.FINISHED.getCode(),
                FlowRuNodeStatusEnum.EXPIRED.getCode()
        ));
    }

    /**
     * 可运行的工作流流程状态
     */
    private HashSet<String> getCanRunProcStatus() {
        return new HashSet<>(Arrays.asList(
                FlowRuProcStatusEnum.RUNNING.getCode(),
                FlowRuProcStatusEnum.PENDING.getCode()
        ));
    }

    /**
     * 运行中的工作流角色状态
     */
    private HashSet<String> getCanRunRoleStatus() {
        return new HashSet<>(Collections.singletonList(FlowRuRoleStatusEnum.RUNNING.getCode()));
    }

    /**
     * 更新已存在的任务处理人。
     */
    private List<DynamicObject> getModifyHandlerTasks(
            Map<Long, AssignHandlerParamDTO> handlerParamDTOMap, List<AssignHandlerParamDTO> modifyHandlerDtos,
            DynamicObject[] handleTasks, Map<Long, DynamicObject> roleIdMap,
            Map<Long, List<DynamicObject>> roleIdAllTaskMap, Map<Long, DynamicObject> roleActevalObjOp,
            Map<Long, String> roleDefOp, Map<Long, Map<String, String>> handlerNames,
            Map<Long, Map<String, String>> taskHandlerNames, List<AssignHandlerVO> errorInfos) {
        // 获取通过taskId确定需要更新的任务、可新增的制定人或者评估人。一个角色下面所有的任务
        List<DynamicObject> retHandlerTask = new ArrayList<>();
        // Collects DTOs whose task was rejected with an error; they are removed from
        // modifyHandlerDtos after the loop, not inside it, so the caller's list is not changed
        // while tasks are still being checked.
        List<AssignHandlerParamDTO> delTaskDtos = new ArrayList<>();
        // Each task is judged by the first rule that matches: co-task, then role status, then task
        // status. Every rejected task adds exactly one entry to errorInfos and one DTO to
        // delTaskDtos.
        for (DynamicObject task : handleTasks) {
            //选择的制定人或者评估人数据
            AssignHandlerParamDTO dto = handlerParamDTOMap.get(task.getLong("id"));
            //工作流类型
            String workFlowType = dto.getWorkFlowType();
            //修改要保留的制定人id
            Set<Long> handlerIdSet = new HashSet<>(dto.getHandlerIds());
            DynamicObject role = roleIdMap.get(dto.getRoleId());
            // Co-tasks are always rejected here, whatever the role or task status, because they
            // are changed through a separate "set co-handler" operation.
            if (task.getBoolean("iscotask")) {
                // This branch looks up the handler by "handler_id", while the task-status branch
                // below uses "handler.id". Both lookups must be present in taskHandlerNames, or
                // get("name") throws.
                Object[] args = new Object[]{taskHandlerNames.get(task.getLong("handler_id")).get("name"),
                        taskHandlerNames.get(task.getLong("handler_id")).get("number"),
                        FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus")).getText()};
                checkCoTask(args, errorInfos, task, dto, delTaskDtos);
                // 角色状态不可调整时不允许更新制定人
            } else if (!getCanRoleStatus().contains(role.getString("rolestatus"))) {
                AssignHandlerVO retVo = new AssignHandlerVO();
                //评估对象
                DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
                // If the evaluated object is not found, the name and number placeholders become
                // empty strings instead of failing the whole batch.
                Object[] args = new Object[]{actEvaObj != null ? actEvaObj.getString("person.name") : "",
                        actEvaObj != null ? actEvaObj.getString("person.number") : "", roleDefOp.get(role.getLong("id")), FlowRuRoleStatusEnum
                        .getFlowRuRoleStatusByCode(role.getString("rolestatus")).getText()};
                // The default message goes through custom terminology. The type "2" and "3"
                // messages replace it with plain resource strings that are not passed through that
                // service.
                String errMessage = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(
                        ResManager.loadKDString("制定对象{0}（工号：{1}）：当前节点下角色“{2}”的状态为“{3}”，不支持调整制定人。", "FlowHandlerBatchDomainService_30", "opmc-pbs-business", args));
                if (HRStringUtils.equals(workFlowType, "2")) {
                    errMessage = ResManager.loadKDString("评估对象{0}（工号：{1}）：当前节点下的角色“{2}”状态为{3}，不支持修改评估人。", "FlowHandlerBatchDomainService_31", "opmc-pbs-business", args);
                }
                if (HRStringUtils.equals(workFlowType, "3")) {
                    errMessage = ResManager.loadKDString("面谈对象{0}（工号：{1}）：当前节点下的角色“{2}”状态为{3}，不支持调整处理人。", "FlowHandlerBatchDomainService_32", "opmc-pbs-business", args);
                }
                retVo.setId(dto.getId());
                retVo.setRoleId(dto.getRoleId());
                retVo.setSucess(Boolean.FALSE);
                retVo.setErrorMessage(errMessage);
                retVo.setTaskId(dto.getTaskId());
                errorInfos.add(retVo);
                delTaskDtos.add(dto);
                // 已过期/已拒绝/已处理/已退回的任务不允许调整制定人
            } else if (getNotModifyTaskStatus().contains(task.getString("taskstatus"))) {
                AssignHandlerVO retVo = new AssignHandlerVO();
                String errMessage = "";
                if (HRStringUtils.equals(FlowRuTaskStatusEnum.REJECTED.getCode(), task.getString("taskstatus"))) {
                    //评估对象
                    DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
                    Object[] args = new Object[]{actEvaObj != null ? actEvaObj.getString("person.name") : "",
                            actEvaObj != null ? actEvaObj.getString("person.number") : "",
                            taskHandlerNames.get(task.getLong("handler.id")).get("name")};
                    errMessage = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(
                            ResManager.loadKDString("{0}（工号：{1}）：{2}任务状态为“已拒绝”，无法调整评估人。", "FlowHandlerBatchDomainService_33", "opmc-pbs-business", args));
                    if (HRStringUtils.equals(workFlowType, "2")) {
                        errMessage = ResManager.loadKDString("{0}（工号：{1}）：{2}任务状态为“已拒绝”，无法调整制定人。", "FlowHandlerBatchDomainService_34", "opmc-pbs-business", args);
                    }
                    if (HRStringUtils.equals(workFlowType, "3")) {
                        errMessage = ResManager.loadKDString("{0}（工号：{1}）：{2}任务状态为“已拒绝”，无法调整处理人。", "FlowHandlerBatchDomainService_35", "opmc-pbs-business", args);
                    }
                } else {
                    Object[] args = new Object[]{taskHandlerNames.get(task.getLong("handler.id")).get("name"),
                            taskHandlerNames.get(task.getLong("handler.id")).get("number"),
                            FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus")).getText()};
                    errMessage = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(
                            ResManager.loadKDString("制定人{0}（工号：{1}）：:当前制定任务状态为“{2}”，不支持调整。",
                                    "FlowHandlerBatchDomainService_36", "opmc-pbs-business", args));
                    if (HRStringUtils.equals(workFlowType, "2")) {
                        errMessage = ResManager.loadKDString("评估人{0}（工号：{1}）：当前评估任务状态为“{2}”，不支持调整评估人。",
                                "FlowHandlerBatchDomainService_37", "opmc-pbs-business", args);
                    }
                    if (HRStringUtils.equals(workFlowType, "3")) {
                        errMessage = ResManager.loadKDString("处理人{0}（工号：{1}）:当前面谈任务状态为{2}，不支持修改处理人。",
                                "FlowHandlerBatchDomainService_38", "opmc-pbs-business", args);
                    }
                }
                retVo.setId(dto.getId());
                retVo.setRoleId(dto.getRoleId());
                retVo.setHandlerId(task.getLong("handler.id"));
                retVo.setTaskId(dto.getTaskId());
                retVo.setSucess(Boolean.FALSE);
                retVo.setErrorMessage(errMessage);
                errorInfos.add(retVo);
                delTaskDtos.add(dto);
            } else {
                // 修改已存在的任务
                List<DynamicObject> aTasks = roleIdAllTaskMap.get(role.getLong("id"));
                // Existing tasks are handled before new ones are generated.
                // modifyHandlerExistTasks also receives modifyHandlerDtos and errorInfos, so it
                // may record more results for the same DTO.
                retHandlerTask.addAll(modifyHandlerExistTasks(aTasks, handlerIdSet, roleActevalObjOp, roleDefOp, dto, modifyHandlerDtos, role, handlerNames, errorInfos));
                // 待生成的任务处理人
                Set<Long> hasTaskHandlers = aTasks.stream().map(e -> e.getLong("handler_id")).collect(Collectors.toSet());
                // Only handlers with no task under this role get a new task. For example, existing
                // handlers {1,2} and requested {2,3} generate a task for 3 only.
                List<Long> noTaskHanders = handlerIdSet.stream().filter(e -> !hasTaskHandlers.contains(e)).collect(Collectors.toList());
                // The third argument is passed as false for every generated task in this class.
                List<DynamicObject> tasks = FLOW_RU_TASK_ENTITY_SERVICE.generateTaskByRuRole(role, noTaskHanders, false);
                // 新增任务
                retHandlerTask.addAll(tasks);
            }
        }
        // removeAll relies on AssignHandlerParamDTO equality, which drops every equal entry, not
        // just one.
        if (!CollectionUtils.isEmpty(delTaskDtos)) {
            modifyHandlerDtos.removeAll(delTaskDtos);
        }
        return retHandlerTask;
    }

    /**
     * 不支持调整协办任务.
     */
    private void checkCoTask(Object[] args, List<AssignHandlerVO> errorInfos, DynamicObject task, AssignHandlerParamDTO dto, List<AssignHandlerParamDTO> delTaskDtos) {
        AssignHandlerVO retVo = new AssignHandlerVO();
        // The message text always says "evaluator", whatever the workflow type of the DTO.
        String errMessage =
                CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString(
                        "评估人-{0} （工号：{1}）：当前评估任务为协办任务，请使用“设置协办人”操作。", "FlowHandlerBatchDomainService_17", "opmc-pbs-business", args));
        retVo.setId(dto.getId());
        retVo.setRoleId(dto.getRoleId());
        retVo.setHandlerId(task.getLong("handler_id"));
        retVo.setTaskId(dto.getTaskId());
        retVo.setSucess(Boolean.FALSE);
        retVo.setErrorMessage(errMessage);
        errorInfos.add(retVo);
        if (delTaskDtos != null) {
            delTaskDtos.add(dto);
        }
    }

    /**
     * 制定时生成制定任务
     */
    private List<DynamicObject> getAddHandlerTasks(Map<Long, AssignHandlerParamDTO> handlerParamDTOMap,
                                                   DynamicObject[] roles, Map<Long, List<DynamicObject>> roleIdTaskMap,
                                                   Map<Long, DynamicObject> roleActevalObjOp,
                                                   Map<Long, String> roleDefOp,
                                                   Map<Long, Map<String, String>> handlerNames,
                                                   List<AssignHandlerVO> errorInfos) {
        List<DynamicObject> retHandlerTask = new ArrayList<>();
        for (DynamicObject role : roles) {
            // Here the DTO map is keyed by role id. A role with no DTO throws a
            // NullPointerException on the next line.
            AssignHandlerParamDTO dto = handlerParamDTOMap.get(role.getLong("id"));
            Set<Long> handlerIdSet = new HashSet<>(dto.getHandlerIds());
            // Uses the same allowed role statuses as the modify path: RUNNING, PENDING and
            // NOT_ACTIVE.
            if (!getCanRoleStatus().contains(role.getString("rolestatus"))) {
                AssignHandlerVO retVo = new AssignHandlerVO();
                //评估对象
                DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
                // These keys use an underscore, "person_name" and "person_number", unlike the
                // dotted keys in the modify path, so the two paths read different fields of the
                // evaluated object.
                Object[] args = new Object[]{actEvaObj != null ? actEvaObj.getString("person_name") : "",
                        actEvaObj != null ? actEvaObj.getString("person_number") : "", roleDefOp.get(role.getLong("id")), FlowRuRoleStatusEnum
                        .getFlowRuRoleStatusByCode(role.getString("rolestatus")).getText()};
                String errMessage = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(
                        ResManager.loadKDString("制定对象{0}（工号：{1}）：当前节点下角色“{2}”的状态为“{3}”，不支持添加制定人。", "FlowHandlerBatchDomainService_39", "opmc-pbs-business", args));
                // Only workflow type "2" has its own add message. Type "3" keeps the default
                // message.
                if (HRStringUtils.equals(dto.getWorkFlowType(), "2")) {
                    errMessage = ResManager.loadKDString("评估对象{0}（工号：{1}）：当前节点下的角色“{2}”状态为{3}，不支持添加评估人。", "FlowHandlerBatchDomainService_40", "opmc-pbs-business", args);
                }
                retVo.setRoleId(dto.getRoleId());
                retVo.setId(dto.getId());
                retVo.setSucess(Boolean.FALSE);
                retVo.setErrorMessage(errMessage);
                errorInfos.add(retVo);
            } else {
                // 添加已存在的制定任务
                List<DynamicObject> aTasks = roleIdTaskMap.get(role.getLong("id"));
                // A role with no tasks, whether the entry is null or empty, gets a task for every
                // requested handler. dto.getHandlerIds() is passed directly here, so duplicate ids
                // are not removed the way handlerIdSet would remove them.
                if (CollectionUtils.isEmpty(aTasks)) {
                    // 角色下没有任务时直接生成制定任务
                    List<DynamicObject> tasks = FLOW_RU_TASK_ENTITY_SERVICE.generateTaskByRuRole(role, dto.getHandlerIds(), false);
                    retHandlerTask.addAll(tasks);
                } else {
                    retHandlerTask.addAll(addHandlerExistTasks(aTasks, handlerIdSet, roleActevalObjOp, roleDefOp, dto, role, handlerNames, errorInfos));
                    //生成新的任务
                    Set<Long> hasTaskHandlers = aTasks.stream().map(e -> e.getLong("handler_id")).collect(Collectors.toSet());
                    // 待生成的任务处理人
                    List<Long> noTaskHanders = handlerIdSet.stream().filter(e -> !hasTaskHandlers.contains(e)).collect(Collectors.toList());
                    List<DynamicObject> tasks = FLOW_RU_TASK_ENTITY_SERVICE.generateTaskByRuRole(role, noTaskHanders, false);
                    // 新增制定任务
                    retHandlerTask.addAll(tasks);
                }
            }
        }
        return retHandlerTask;
    }
}
