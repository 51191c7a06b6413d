package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskIndEntryService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.CrossTaskHandleVo;
import kd.opmc.pbs.business.external.epa.IEPAActEvalRecordService;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;

public class FlowHandlerBatchDomainService extends FlowHandlerDomainService {

    private static final Log LOG = LogFactory.getLog(FlowHandlerBatchDomainService.class);

    private static final IEPAActevalobjService EPA_ACTEVAOBJ_SERVICE = IEPAActevalobjService.getInstance();

    private static final IEPAActEvalRecordService EPA_ACT_EVAL_RECORD_SERVICE = IEPAActEvalRecordService.getInstance();

    private static final FlowRuTaskIndEntryService FLOW_RU_TASK_IND_ENTRY_SERVICE = FlowRuTaskIndEntryService.getInstance();

    /**
     * Removes the given indicators from tasks after the process has started, updating roles, nodes
     * and procedures through assembleStatus. Each dto is one task-indicator pair.
     */
    public List<AssignHandlerVO> deleteHandlerCrossAfterStartProcess(List<AssignHandlerParamDTO> dtos) {
        //暂存流程中需要变更的ru_proc,ru_role, ru_node
        List<AssignHandlerVO> errorInfos = new ArrayList<>();

        // Several dtos may share one task, one per indicator; grouping by task keeps every
        // indicator that is to be removed from that task.
        Map<Long, List<AssignHandlerParamDTO>> handlerParamDTOMap =dtos.stream().collect(Collectors.groupingBy(e -> e.getTaskId(), Collectors.toList()));
        Set<Long> taskIds= dtos.stream().map(e -> e.getTaskId()).collect(Collectors.toSet());

        List<Long> indicators = dtos.stream().map(e -> e.getIndicatorId()).collect(Collectors.toSet()).stream().collect(Collectors.toList());

        Set<String> workflowType = dtos.stream().map(e -> e.getWorkFlowType()).collect(Collectors.toSet());

        // The same indicator list is passed as both arguments to the query.
        Map<Long, DynamicObject> indicatorMap = IEPAActevalobjService.getInstance().queryObjIndicatorAreaEntry(indicators, indicators);

        DynamicObject[] handleTasks = FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByIds(taskIds.stream().collect(Collectors.toList()));
        Set<Long> handRoleIds = Arrays.stream(handleTasks).map(e -> e.getLong("flowrurole_id")).collect(Collectors.toSet());

        DynamicObject[] roles = FLOW_RU_ROLE_ENTITY_SERVICE.queryByRuRoleIds(handRoleIds.stream().collect(Collectors.toList()));

        List<DynamicObject> handleNodes = new ArrayList<>();
        List<DynamicObject> handleProcs = new ArrayList<>();
        //考核对象-组织
        Map<Long, DynamicObject> roleActevalObjOp = this.getActevalObjByPks(dtos.stream().map(e -> e.getActevaObj()).collect(Collectors.toSet()));
        Map<Long, String> roleDefOp = this.getRoleDefOp(Arrays.asList(roles));

        Map<Long, Map<String, String>> taskHandlerNames = getTaskHandlerNames(Arrays.stream(handleTasks).map(e ->e.getLong("handler_id")).collect(Collectors.toSet()));
        DynamicObject[] roleTasks = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalSpecifyTaskByRoleIds(handRoleIds.stream().collect(Collectors.toList()));

        //查询指标已经完成的指标Id信息;
        FLOW_RU_TASK_IND_ENTRY_SERVICE.queryRuTaskIndEntrysByTaskIds(Arrays.stream(roleTasks).filter(e-> !HRStringUtils.equals(e.getString("taskstatus"), FlowRuTaskStatusEnum.PENDING.getCode())).collect(Collectors.toList()).stream().map(k -> k.getLong("id")).collect(Collectors.toList()));

        //查询评价待办指标
        DynamicObject[] indAllTasks = FLOW_RU_TASK_IND_ENTRY_SERVICE.queryRuTaskIndEntrysByTaskIds(Arrays.stream(roleTasks).map(k -> k.getLong("id")).collect(Collectors.toList()));
        Map<Long, List<DynamicObject>> roleIdIndTasksMap = Arrays.stream(indAllTasks).collect(Collectors.groupingBy(e -> e.getLong("rutask.flowrurole.id"), Collectors.toList()));

        Map<Long, Map<Long, List<DynamicObject>>> roleIdIndicatorIndTaskMap = new HashMap<>(roleIdIndTasksMap.size());
        roleIdIndTasksMap.forEach((K, V) -> {
            roleIdIndicatorIndTaskMap.put(K, V.stream().collect(Collectors.groupingBy(k -> k.getLong("indicator"), Collectors.toList())));
        });

        //构建待办-指标
        Map<Long, List<DynamicObject>> taskIdIndicatorMap = Arrays.stream(indAllTasks).collect(Collectors.groupingBy(k -> k.getLong("rutask_id"), Collectors.toList()));


        //查询所有待办
        Map<Long, List<DynamicObject>> roleIdAllTaskMap = Arrays.stream(roleTasks).collect(Collectors.groupingBy(k -> k.getLong("flowrurole.id"), Collectors.toList()));
        this.assembleStatus(handleTasks, indicatorMap, roleIdAllTaskMap, roles, handleNodes, handleProcs,
                handlerParamDTOMap, taskIdIndicatorMap, roleIdIndicatorIndTaskMap, roleActevalObjOp,
                roleDefOp, "delHandlerCross", taskHandlerNames, workflowType, errorInfos);


        // Only tasks that assembleStatus reported as successful have their indicator entries
        // removed; failed tasks keep their entries and appear in errorInfos with isSucess false.
        Set<Long> handleTaskIds = errorInfos.stream().filter(e -> e.isSucess()).collect(Collectors.toList()).stream().map(e -> e.getTaskId()).collect(Collectors.toSet());
        Map<Long, List<Long>> handleTaskIndEntryMap = new HashMap<>(16);
        handlerParamDTOMap.forEach((K, V) -> {
            if (handleTaskIds.contains(K)) {
                handleTaskIndEntryMap.put(K, V.stream().map(e -> e.getIndicatorId()).collect(Collectors.toList()));
            }
        });
        //设置同一待办操作标记
        FLOW_RU_TASK_ENTITY_SERVICE.setTaskModifyStatus(handleTasks);

        // Only handled tasks already in EXPIRED status count as hosts here; their co-tasks are
        // then forced to EXPIRED too, so that co-tasks do not stay open after their host has
        // closed.
        List<Long> hostTaskIds = Arrays.stream(handleTasks)
                .filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode()))
                .map(task -> task.getLong("id"))
                .collect(Collectors.toList());
        DynamicObject[] coTasks = FLOW_RU_TASK_ENTITY_SERVICE.queryCoTasksByIds(hostTaskIds);

        WorkflowUtils.updateTaskStatus(coTasks, FlowRuTaskStatusEnum.EXPIRED.getCode());
        // Co-tasks take over the indicator list of their host task, so their indicator entries are
        // deleted along with the host's below. If the host task was not marked successful by
        // assembleStatus, the co-task is mapped to null.
        Arrays.stream(coTasks)
                .forEach(task -> {
                    long hostTaskId = task.getLong("hosttask.id");
                    List<Long> hostTaskIndicatorIds = handleTaskIndEntryMap.get(hostTaskId);
                    handleTaskIndEntryMap.put(task.getLong("id"), hostTaskIndicatorIds);
                });

        // Persistence runs in one required transaction; any exception is logged and the whole
        // batch rolled back, but the method still goes on to runProcessAfterHandler and returns
        // errorInfos, so callers get the per-task results even when nothing was saved.
        TXHandle required = TX.required();
        try{
            FLOW_RU_TASK_ENTITY_SERVICE.save(handleTasks);
            FLOW_RU_TASK_ENTITY_SERVICE.save(coTasks);

            handleTaskIndEntryMap.forEach((k, v) -> {
                FLOW_RU_TASK_IND_ENTRY_SERVICE.deleteRuTaskIndEntryByTaskAndIndicator(k, v);
            });

            EPA_ACT_EVAL_RECORD_SERVICE.updateEvalRecordForAdjustEvalPer(handleTaskIndEntryMap);

            FLOW_RU_ROLE_ENTITY_SERVICE.update(roles);

            FLOW_RU_NODE_ENTITY_SERVICE.update(handleNodes.stream().toArray(DynamicObject[]::new));
            FLOW_RU_PROC_ENTITY_SERVICE.update(handleProcs.stream().toArray(DynamicObject[]::new));

        }catch (Exception e){
            LOG.error("deleteHandlerAfterStartProcess 1 fail:", e);
            required.markRollback();
        } finally {
            required.close();
        }

        // Runs after the transaction is closed, so downstream processing sees the committed node,
        // procedure and role state.
        runProcessAfterHandler(handleProcs, handleNodes, Arrays.stream(roles).collect(Collectors.toList()));
        return errorInfos;
    }



    /**
     * Moves indicators to new handlers across tasks. New or updated tasks are built and saved with
     * their indicator entries, then the moved indicators are removed from the original tasks
     * through deleteHandlerCrossAfterStartProcess.
     */
    public List<AssignHandlerVO> modifyHandlerCrossAfterStartProcess(List<AssignHandlerParamDTO> dtos) {
        //待办里面含有指标  指标对应人员全部在更新人员信息。
        List<AssignHandlerVO> errorInfos = new ArrayList<>();

        Set<Long> taskIds = dtos.stream().map(e -> e.getTaskId()).collect(Collectors.toSet());
        DynamicObject[] handleTasks = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalTasksByIds(taskIds.stream().collect(Collectors.toList()));
        // toMap throws on duplicate keys; the ids come from a set, so each queried task appears
        // only once.
        Map<Long, DynamicObject> taskIdMap = Arrays.stream(handleTasks).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        Set<Long> handRoleIds = Arrays.stream(handleTasks).map(e -> e.getLong("flowrurole.id")).collect(Collectors.toSet());

        Set<Long> actevaObjs = dtos.stream().map(e -> e.getActevaObj()).collect(Collectors.toSet());

        Set<String> workflowType = dtos.stream().map(e -> e.getWorkFlowType()).collect(Collectors.toSet());

        List<Long> indicators = dtos.stream().map(e -> e.getIndicatorId()).collect(Collectors.toSet()).stream().collect(Collectors.toList());
        Map<Long, Map<Long, Long>> evaObjIndMap = EPA_ACTEVAOBJ_SERVICE.queryIndicatorByObjIds(actevaObjs.stream().collect(Collectors.toList()));

        Map<Long, List<AssignHandlerParamDTO>> taskDtoMap = dtos.stream().collect(Collectors.groupingBy(k -> k.getTaskId(), Collectors.toList()));

        DynamicObject[] roles = queryRolesByIds(handRoleIds.stream().collect(Collectors.toList()));
        // Likewise keyed by role id; the role ids were collected into a set before the query.
        Map<Long, DynamicObject> roleIdMap = Arrays.stream(roles).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        //查询所有待办
        String properties = "id, taskstatus, updatestatustime, modifier, modifytime, flowrurole_id, handler,entryentity, entryentity.indicatorid, entryentity.arearegid, activity, flowruproc.workflowtype,hosttask.id";
        DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.query(properties,
                new QFilter("flowrurole_id", "in", handRoleIds).toArray());

        // 查询所有指标待办
        DynamicObject[] indTasks = FLOW_RU_TASK_IND_ENTRY_SERVICE.queryRuTaskIndEntrysByTaskIds(Arrays.stream(tasks).map(e -> e.getLong("id")).collect(Collectors.toList()));
        Map<Long, List<DynamicObject>> indIdTasksMap = Arrays.stream(indTasks).collect(Collectors.groupingBy(k -> k.getLong("indicator"), Collectors.toList()));

        // 构建人员-所有待办
        Map<Long, List<DynamicObject>> roleIdAllTaskMap = Arrays.stream(tasks).collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"), Collectors.toList()));

        //流程活动id
        Long activityId = Arrays.stream(tasks).map(task -> task.getLong("activity")).findFirst().orElse(0L);
        //流程类型
        String workflowtype = Arrays.stream(tasks).map(task -> task.getString("flowruproc.workflowtype")).findFirst().orElse("");
        //考核对象-组织
        Map<Long, DynamicObject> roleActevalObjOp = this.getActevalObjByPks(actevaObjs);
        Map<Long, String> roleDefOp = this.getRoleDefOp(Arrays.asList(roles));

        List<CrossTaskHandleVo> handleCrossTasks = getModifyHandlerCrossTasks(dtos, taskDtoMap, roleIdAllTaskMap, taskIdMap, indIdTasksMap, roleIdMap,
                roleActevalObjOp, roleDefOp, errorInfos);

        handleCrossTasks.stream().forEach(crossTask -> {

            // Indicator entries are added only to new tasks (id 0) or tasks no longer pending. A
            // pending task is assumed to keep its existing entries.
            if (crossTask.getTask().getLong("id") == 0 || !HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(), crossTask.getTask().getString("taskstatus"))) {
                DynamicObjectCollection taskIndCollection = crossTask.getTask().getDynamicObjectCollection("entryentity");

                crossTask.getNeedAddIndSet().stream().forEach(indicator -> {
                    // evaObjIndMap maps evaluation object to indicator to area registration id. A
                    // crossTask whose evaluation object is absent from it will throw here.
                    Long areaRegId = evaObjIndMap.get(crossTask.getEvalObj()).get(indicator);
                    DynamicObject taskIndDy = taskIndCollection.addNew();
                    taskIndDy.set("indicatorid", indicator);
                    taskIndDy.set("arearegid", areaRegId);
                });
            }

        });
        //构建配合评价人员
        List<Long> handlerIds = dtos.stream().flatMap(dto -> dto.getHandlerIds().stream()).collect(Collectors.toList());
        Map<Long, List<Long>> coOperatorMap = EPA_ACTEVAOBJ_SERVICE.getCooperator(activityId, handlerIds, workflowtype);

        List<DynamicObject> handlerTask = handleCrossTasks.stream().map(e -> e.getTask()).collect(Collectors.toList());
        //设置配合待办处理人
        dealCoOperatorTasks(handlerTask, coOperatorMap);

        Set<Long> handleRoleIds = handlerTask.stream().map(e -> e.getLong("flowrurole_id")).collect(Collectors.toSet());
        // Only roles that still own a handled task are updated and passed on, so roles left
        // untouched by this batch are not written back.
        DynamicObject[] handRoles = Arrays.stream(roles).filter(e -> handleRoleIds.contains(e.getLong("id"))).toArray(DynamicObject[]::new);

        List<DynamicObject> handleNodes = new ArrayList<>();
        List<DynamicObject> handleProcs = new ArrayList<>();
        assembleStatus(handlerTask.stream().toArray(DynamicObject[]::new), roleIdAllTaskMap,
                handRoles, handleNodes, handleProcs, null, roleActevalObjOp, roleDefOp, "addHandler", null, workflowType, errorInfos);

        // Roles that received a handler are flagged before they are saved in the transaction
        // below.
        FLOW_RU_ROLE_ENTITY_SERVICE.setRoleIsSetHander(handRoles);

        // The same modify-status marker is set on every handled task so they are treated as one
        // operation.
        FLOW_RU_TASK_ENTITY_SERVICE.setTaskModifyStatus(handlerTask.stream().toArray(DynamicObject[]::new));
        TXHandle required = TX.required();
        try {
            // Existing tasks (non-zero id) are saved before new ones (id 0), each group in its own
            // save call.
            DynamicObject[] updateTask = handlerTask.stream().filter(e -> 0 != e.getLong("id")).toArray(DynamicObject[]::new);
            FLOW_RU_TASK_ENTITY_SERVICE.save(updateTask);
            DynamicObject[] addTask = handlerTask.stream().filter(e -> 0 == e.getLong("id")).toArray(DynamicObject[]::new);
            FLOW_RU_TASK_ENTITY_SERVICE.save(addTask);

            FLOW_RU_ROLE_ENTITY_SERVICE.update(handRoles);

            FLOW_RU_NODE_ENTITY_SERVICE.update(handleNodes.stream().toArray(DynamicObject[]::new));
            FLOW_RU_PROC_ENTITY_SERVICE.update(handleProcs.stream().toArray(DynamicObject[]::new));

        }catch (Exception e){
            LOG.error("addHandlerAfterStartProcess 1 fail:", e);
            required.markRollback();
        } finally {
            required.close();
        }

        // After the new handlers are saved, the same dtos are passed through the delete path so
        // the old handler loses the moved indicators. That call opens its own transaction, so a
        // rollback there does not undo the save above.
        deleteHandlerCrossAfterStartProcess(dtos);
        // Any dto that produced no entry in errorInfos, whether from getModifyHandlerCrossTasks,
        // assembleStatus or the delete pass, is reported as a success with an empty message.
        Set<Long> hasErrorInfoSet = errorInfos.stream().map(e -> e.getId()).collect(Collectors.toSet());
        dtos.stream().forEach(dto -> {
            if (!hasErrorInfoSet.contains(dto.getId())) {
                AssignHandlerVO retVo = new AssignHandlerVO();
                retVo.setId(dto.getId());
                retVo.setIndicatorId(dto.getIndicatorId());
                retVo.setErrorMessage("");
                retVo.setTaskId(dto.getTaskId());
                retVo.setSucess(Boolean.TRUE);
                retVo.setRoleId(dto.getRoleId());
                errorInfos.add(retVo);
            }
        });
        sendMessageAfterHandler(handlerTask, handleProcs);

        runProcessAfterHandler(handleProcs, handleNodes, Arrays.stream(handRoles).collect(Collectors.toList()));
        return errorInfos;
    }

    /**
     * Returns ids of tasks whose indicator entries would all be removed by the dtos for that task.
     * For example, a task with indicators {1, 2} and dtos for {1, 2} is returned; with dtos for
     * {1} only, it is not. Tasks with no indicator entries are skipped, and a task with entries
     * but no dtos throws a NullPointerException.
     */
    private Set<Long> getNeedExpriedTaskSet(List<DynamicObject> tasks, Map<Long, List<AssignHandlerParamDTO>> handlerParamDTOMap,
                                            Map<Long, List<DynamicObject>> taskIdIndicatorMap) {
        Set<Long> expriedTaskIdSet=new HashSet<>();
        for (DynamicObject task : tasks) {
            List<DynamicObject> taskIndEntry = taskIdIndicatorMap.get(task.getLong("id"));
            if(taskIndEntry!=null){
                Set<Long> taskHasIndicator = taskIndEntry.stream().map(e -> e.getLong("indicator")).collect(Collectors.toSet());
                List<AssignHandlerParamDTO> dtos = handlerParamDTOMap.get(task.getLong("id"));
                Set<Long> taskDtoIndicator = dtos.stream().map(e -> e.getIndicatorId()).collect(Collectors.toSet());
                taskHasIndicator.removeAll(taskDtoIndicator);
                if(taskHasIndicator.size()==0){
                    expriedTaskIdSet.add(task.getLong("id"));
                }
            }
        }
        return expriedTaskIdSet;
    }



}
