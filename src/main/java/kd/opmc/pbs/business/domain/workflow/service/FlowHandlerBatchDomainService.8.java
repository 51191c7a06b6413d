package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.CrossTaskHandleVo;

/**
 * Batch variant of the handler service: checks each request item against role status and co-task
 * rules, collects failures into the caller's error list, and returns cross-indicator task handles
 * for existing and newly generated tasks.
 */
public class FlowHandlerBatchDomainService extends FlowHandlerDomainService{

    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();

    /**
     * 添加处理人,获取新增的任务id
     * @param roleDtoMap 角色对应参数
     * @param roleIdTaskMap 角色任务Map
     * @param indIdTasksMap 指标对应任务Map
     * @param roleIdMap 角色ID和数据模型映射Map
     * @param roleActevalObjOp 角色评估对象Map
     * @param roleDefOp 角色名称Map
     * @param errorInfos 错误信息
     * @return 处理人任务对象集合
     */
    private List<CrossTaskHandleVo> getAddHandlerCrossTasks(Map<Long, List<AssignHandlerParamDTO>> roleDtoMap,
                                                               Map<Long, List<DynamicObject>> roleIdTaskMap,
                                                               Map<Long, List<DynamicObject>> indIdTasksMap,
                                                               Map<Long, DynamicObject> roleIdMap,
                                                               Map<Long, DynamicObject> roleActevalObjOp,
                                                               Map<Long, String> roleDefOp,
                                                               List<AssignHandlerVO> errorInfos) {
        List<CrossTaskHandleVo> retHandlerTask = new ArrayList<>(10);
        for(Map.Entry<Long,List<AssignHandlerParamDTO>> entry : roleDtoMap.entrySet()){
            DynamicObject currRole = null;
            List<DynamicObject> handleTasks = roleIdTaskMap.get(entry.getKey());
            Map<Long,Set<Long>> indTaskIdSetMap = new HashMap<>(16);//指标和任务id集合键值对
            Set<Long> unionHandlerSet = new HashSet<>(16);//合并各指标的处理人id
            for(AssignHandlerParamDTO dto: entry.getValue()){
                currRole = roleIdMap.get(dto.getRoleId());
                if(null != dto.getTaskId()){
                    // Compares with == on a boxed taskId and a primitive long, so the id is
                    // unboxed and compared by value. A task id with no match in the role's tasks
                    // yields null and falls through to the status check.
                    DynamicObject task = handleTasks.stream().filter(htask-> htask.getLong("id") == dto.getTaskId()).findFirst().orElse(null);
                    // Requests aimed at a co-task are handed to checkCoTask and skip the role
                    // status check, so they never add to the indicator map or the handler union.
                    if(null != task && task.getBoolean("iscotask")){
                        Object[] args = getArgs(roleActevalObjOp, dto);
                        checkCoTask(args, errorInfos, task, dto, null);
                        continue;
                    }
                }
                // A role whose status is outside getCanRoleStatus gets one error per request item.
                // The item is skipped, but the role's existing and new tasks are still processed
                // below with the remaining items.
                if(!getCanRoleStatus().contains(currRole.getString("rolestatus"))){
                    AssignHandlerVO retVo = new AssignHandlerVO();
                    DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
                    Object[] args = new Object[]{
                            ((actEvaObj != null) ? actEvaObj.getString("person_name") : ""),
                            ((actEvaObj != null) ? actEvaObj.getString("person_number") : ""),
                            roleDefOp.get(currRole.getLong("id")),//角色名称获取
                            FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(currRole.getString("rolestatus")).getText()};
                    String errMessage = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("制定对象{0}（工号：{1}）：当前节点下角色“{2}”的状态为“{3}”，不支持添加制定人。",
                            "FlowHandlerBatchDomainService_39", "opmc-pbs-business", args));
                    // Workflow type "2" swaps in the evaluator wording and drops the custom
                    // terminology lookup; any other type keeps the formulation wording.
                    if(HRStringUtils.equals(dto.getWorkFlowType(), "2"))
                        errMessage = ResManager.loadKDString("评估对象{0}（工号：{1}）：当前节点下的角色“{2}”状态为{3}，不支持添加评估人。",
                                "FlowHandlerBatchDomainService_40", "opmc-pbs-business", args);
                    retVo.setId(dto.getId());
                    retVo.setRoleId(dto.getRoleId());
                    retVo.setSucess(Boolean.FALSE);
                    retVo.setErrorMessage(errMessage);
                    retVo.setIndicatorId(dto.getIndicatorId());
                    errorInfos.add(retVo);
                    continue;
                }
                List<DynamicObject> indTasks = indIdTasksMap.get(dto.getIndicatorId());
                // Keyed by indicator, so two items with the same indicator keep only the task id
                // set from the last one. The sets are the same only if indIdTasksMap gives both
                // the same list.
                indTaskIdSetMap.put(dto.getIndicatorId(),
                        indTasks.stream().map(e->e.getLong("rutask_id")).collect(Collectors.toSet()));
                // Handlers from every accepted item are merged, so a handler asked for under
                // several indicators counts once when new tasks are created.
                unionHandlerSet.addAll(dto.getHandlerIds());
            }
            //添加处理人
            retHandlerTask.addAll(addHandlerCrossExistTasks(handleTasks, entry.getValue(), currRole,indTaskIdSetMap, errorInfos));
            //生成新任务，跨指标则去除重复元素
            Set<Long> hasTaskHandlers = handleTasks.stream().map(e-> e.getLong("handler_id")).collect(Collectors.toSet());
            // Only handlers with no task on this role get a new task; handlers who already have
            // one are covered by addHandlerCrossExistTasks. For example, union {1,2,3} with
            // existing handlers {2} creates tasks for 1 and 3.
            List<Long> noTaskHanders = unionHandlerSet.stream().filter(e->!hasTaskHandlers.contains(e)).collect(Collectors.toList());
            // currRole is taken from the last item in the group. For an empty group it stays null.
            List<DynamicObject> newTasks = FLOW_RU_TASK_ENTITY_SERVICE.generateCrossTaskByRuRole(currRole, noTaskHanders, false);
            // Receives every item of the group, including ones rejected above, so a new task's
            // indicator set can include indicators of rejected items with the same handler.
            retHandlerTask.addAll(assembleNewCrossTaskHandleVos(entry.getValue(), newTasks));
        }
        return retHandlerTask;
    }

    /**
    * 为新生成的任务组装需添加的指标id
    * @param dtos 入参
    * @param newTasks 新生成的任务
    * @return 处理人任务对象集合
    */
    private List<CrossTaskHandleVo> assembleNewCrossTaskHandleVos(List<AssignHandlerParamDTO> dtos, List<DynamicObject> newTasks) {
        List<CrossTaskHandleVo> retHandleCrossTaskHandleVos = new ArrayList<>();
        newTasks.stream().forEach(task-> {
            Set<Long> taskNeedAddIndSet = new HashSet<>(16);
            dtos.stream().forEach(dto->{
                // A task is linked to every indicator whose item lists its handler, so one new
                // task can carry several indicators. Existing tasks are read through "handler_id",
                // but new tasks are read through "handler".
                if(dto.getHandlerIds().contains(task.getLong("handler"))) {
                    taskNeedAddIndSet.add(dto.getIndicatorId());
                }
            });
            // The evaluation object comes from the first item only, which assumes the group shares
            // one, and it fails on an empty item list.
            retHandleCrossTaskHandleVos.add(CrossTaskHandleVo.newInstance(task, taskNeedAddIndSet, dtos.get(0).getActevaObj()));
        });
        return retHandleCrossTaskHandleVos;
    }


    /**
     * 构造新任务处理人任务信息
     * @param dtos 入参
     * @param taskDtoMap 任务和入参映射
     * @param roleIdTaskMap 存量的角色任务的组装
     * @param taskIdMap 任务id和任务的映射
     * @param indIdTasksMap 指标和任务集合映射
     * @param roleIdMap 角色数据模型映射
     * @param roleActevalObjOp 角色评估对象
     * @param roleDefOp 角色定义
     * @param errorInfos 校验错误信息
     */
    private List<CrossTaskHandleVo> getModifyHandlerCrossTasks(List<AssignHandlerParamDTO> dtos,
                                                                  Map<Long, List<AssignHandlerParamDTO>> taskDtoMap,
                                                                  Map<Long, List<DynamicObject>> roleIdTaskMap,
                                                                  Map<Long, DynamicObject> taskIdMap,
                                                                  Map<Long, List<DynamicObject>> indIdTasksMap,
                                                                  Map<Long, DynamicObject> roleIdMap,
                                                                  Map<Long, DynamicObject> roleActevalObjOp,
                                                                  Map<Long, String> roleDefOp,
                                                                  List<AssignHandlerVO> errorInfos) {
        List<CrossTaskHandleVo> retHandlerTask = new ArrayList<>(10);
        for(Map.Entry<Long,List<AssignHandlerParamDTO>> entry : taskDtoMap.entrySet()){
            // Groups are keyed by task id, and the role comes from that task's "flowrurole.id". A
            // key missing from taskIdMap fails here.
            DynamicObject currRole = roleIdMap.get(taskIdMap.get(entry.getKey()).getLong("flowrurole.id"));
            Map<Long,Set<Long>> indTaskIdSetMap = new HashMap<>(16);//指标和任务id集合键值对
            Set<Long> unionHandlerSet = new HashSet<>(16);//合并各指标的处理人id
            List<AssignHandlerParamDTO> delTaskDtos = new ArrayList<>();
            for(AssignHandlerParamDTO dto: entry.getValue()){
                DynamicObject task = taskIdMap.get(dto.getTaskId());
                // The co-task check runs before the role status check. Unlike the add path, a
                // rejected co-task item is not put into delTaskDtos.
                if(!(HRObjectUtils.isEmpty(task)) && task.getBoolean("iscotask")){
                    Object[] args = getArgs(roleActevalObjOp,dto);
                    checkCoTask(args, errorInfos, task, dto, null);
                    continue;
                }

                if(!getCanRoleStatus().contains(currRole.getString("rolestatus"))){
                    AssignHandlerVO retVo = new AssignHandlerVO();
                    DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
                    Object[] args = new Object[]{
                        ((actEvaObj != null) ? actEvaObj.getString("person_name") : ""),
                        ((actEvaObj != null) ? actEvaObj.getString("person_number") : ""),
                        roleDefOp.get(currRole.getLong("id")),//角色名称获取
                        FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(currRole.getString("rolestatus")).getText()};
                    String errMessage = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("制定对象{0}（工号：{1}）：当前节点下角色“{2}”的状态为“{3}”，不支持调整制定人。",
                            "FlowHandlerBatchDomainService_30", "opmc-pbs-business", args));
                    if(HRStringUtils.equals(dto.getWorkFlowType(), "2"))
                        errMessage = ResManager.loadKDString("评估对象{0}（工号：{1}）：当前节点下的角色“{2}”状态为{3}，不支持修改评估人。",
                                "FlowHandlerBatchDomainService_31", "opmc-pbs-business", args);
                    retVo.setId(dto.getId());
                    retVo.setRoleId(dto.getRoleId());
                    retVo.setSucess(Boolean.FALSE);
                    retVo.setErrorMessage(errMessage);
                    retVo.setIndicatorId(dto.getIndicatorId());
                    errorInfos.add(retVo);
                    // Items rejected for role status are removed from the caller's dtos list after
                    // the loop. They are kept in entry.getValue(), which is still passed on below.
                    delTaskDtos.add(dto);
                    continue;
                }
                List<DynamicObject> indTasks = indIdTasksMap.get(dto.getIndicatorId());
                indTaskIdSetMap.put(dto.getIndicatorId(),
                        indTasks.stream().map(e->e.getLong("rutask_id")).collect(Collectors.toSet()));
                unionHandlerSet.addAll(dto.getHandlerIds());
            }
            if(!CollectionUtils.isEmpty(delTaskDtos)) {
                // Changes the list the caller passed in, so later steps in the caller see only the
                // items that were not rejected.
                dtos.removeAll(delTaskDtos);
            }
            //修改处理人
            List<DynamicObject> handleTasks = roleIdTaskMap.get(currRole.getLong("id"));
            retHandlerTask.addAll(modifyHandlerCrossExistTasks(handleTasks,entry.getValue(), indTaskIdSetMap, currRole, dtos, errorInfos));
            //生成新任务，跨指标则去除重复元素
            Set<Long> hasTaskHandlers = handleTasks.stream().map(e-> e.getLong("handler_id")).collect(Collectors.toSet());
            List<Long> noTaskHanders = unionHandlerSet.stream().filter(e->!hasTaskHandlers.contains(e)).collect(Collectors.toList());
            List<DynamicObject> newTasks = FLOW_RU_TASK_ENTITY_SERVICE.generateCrossTaskByRuRole(currRole, noTaskHanders, false);
            retHandlerTask.addAll(assembleNewCrossTaskHandleVos(entry.getValue(), newTasks));
        }
        return retHandlerTask;
    }

    /**
     * Reads "person.name" and "person.number", while the role status messages above read
     * "person_name" and "person_number" from the same map.
     */
    private Object[] getArgs(Map<Long, DynamicObject> roleActevalObjOp, AssignHandlerParamDTO dto) {
        DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
        Object[] args = new Object[]{
                ((actEvaObj != null) ? actEvaObj.getString("person.name") : ""),
                ((actEvaObj != null) ? actEvaObj.getString("person.number") : "")
        };
        return args;
    }

    /**
     * 修改处理人时，校验现有任务是否可修改
     * @param tasks 任务
     * @param handlerIdSet 当前处理人ID
     */
    private List<DynamicObject> modifyHandlerExistTasks(List<DynamicObject> tasks, Set<Long> handlerIdSet,
                                                         Map<Long,DynamicObject> roleActevalObjOp,
                                                         Map<Long,String> roleDefOp,
                                                         AssignHandlerParamDTO dto,
                                                         List<AssignHandlerParamDTO> modifyHandlerDtos,
                                                         DynamicObject currRole,
                                                         Map<Long, Map<String, String>> handlerNames,
                                                         List<AssignHandlerVO> errorInfos) {
        List<AssignHandlerParamDTO> delDtos = new ArrayList<>();
        // Each task maps to itself when kept, or to null when dropped, and the nulls are filtered
        // out afterwards. Errors and delDtos are filled as side effects of this stream.
        List<DynamicObject> retHandlerTask = tasks.stream().map(task-> {
            // A handler who is already requested and has an expired or pending task keeps that
            // task silently. Because this branch is tested first, those two statuses never reach
            // the duplicate error below.
            if(handlerIdSet.contains(task.getLong("handler_id")) && (
                    HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode())
                            || HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PENDING.getCode()))) {//处理人已在输入中且任务为过期或待办状态，沿用该任务，不提示
                // The item is removed from modifyHandlerDtos only when it targets this very task,
                // since that handler needs no further change.
                if(dto.getTaskId() == task.getLong("id")) {
                    delDtos.add(dto);
                }
                return task;
            } else if(handlerIdSet.contains(task.getLong("handler_id")) &&
                    getValidTaskStatus().contains(task.getString("taskstatus"))) {//若处理人已经重复且在可处理的状态，提示处理人重复
                AssignHandlerVO retVo = new AssignHandlerVO();
                DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
                Object[] args = new Object[]{
                        ((actEvaObj != null) ? actEvaObj.getString("person.name") : ""),
                        ((actEvaObj != null) ? actEvaObj.getString("person.number") : ""),
                        handlerNames.get(task.getLong("handler_id")).get("name" ),
                        roleDefOp.get(currRole.getLong("id"))};
                String errMessage = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("制定对象{0}（工号：{1}）：制定人“{2}”已是角色“{3}”的处理人，不支持重复设置。",
                        "FlowHandlerBatchDomainService_41", "opmc-pbs-business", args));
                if(HRStringUtils.equals(dto.getWorkFlowType(), "2"))
                    errMessage = ResManager.loadKDString("评估对象{0}（工号：{1}）：“{2}”已是角色“{3}”的评估人，不支持重复设置。",
                            "FlowHandlerBatchDomainService_42", "opmc-pbs-business", args);
                // Type "3" replaces the message with the interview wording; types "2" and "3" both
                // skip the custom terminology lookup.
                if(HRStringUtils.equals(dto.getWorkFlowType(), "3"))
                    errMessage = ResManager.loadKDString("面谈对象{0}（工号：{1}）：“{2}”已是角色“{3}”的处理人，不支持重复设置。",
                            "FlowHandlerBatchDomainService_43", "opmc-pbs-business", args);
                retVo.setRoleId(dto.getRoleId());
                retVo.setHandlerId(task.getLong("handler_id"));
                retVo.setTaskId(dto.getTaskId());
                retVo.setSucess(Boolean.FALSE);
                retVo.setErrorMessage(errMessage);
                errorInfos.add(retVo);
                // The item can be added several times if several tasks hit this branch; removeAll
                // still drops every equal entry.
                delDtos.add(dto);
                return null;
            } else if(dto.getTaskId() == task.getLong("id") &&
                    HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PENDING.getCode())) { //待办,修改处理人ID
                return task;
            } else {
                return null;//非指定ID不修改
            }
        }).filter(Objects::nonNull).collect(Collectors.toList());
        if(delDtos.size() > 0) {
            // Removes the items that were handled here or rejected as duplicates from the caller's
            // list, so they are not processed again.
            modifyHandlerDtos.removeAll(delDtos);
        }
        return retHandlerTask;
    }

}
