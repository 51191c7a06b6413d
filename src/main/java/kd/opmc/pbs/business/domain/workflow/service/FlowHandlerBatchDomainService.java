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
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.msg.service.MergeMsgSendService;
import kd.opmc.pbs.business.domain.msg.service.RollbackMsgSendService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskIndEntryService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkFlowOutService;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.CrossTaskHandleVo;
import kd.opmc.pbs.business.external.epa.IEPAActEvalRecordService;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

public class FlowHandlerBatchDomainService extends FlowHandlerDomainService {
    private static final Log LOG = LogFactory.getLog(FlowHandlerBatchDomainService.class);
    private static final String ADD_HANDLER = "addHandler";
    private static final String DEL_HANDLER = "delHandler";
    private static final String DEL_HANDLER_CROSS = "delHandlerCross";
    private static final RollbackMsgSendService ROLLBACK_MSG_SEND_SERVICE = RollbackMsgSendService.getInstance();
    private static final MergeMsgSendService MERGE_MSG_SEND_SERVICE = MergeMsgSendService.getInstance();
    private static final IEPAActevalobjService EPA_ACTEVAOBJ_SERVICE = IEPAActevalobjService.getInstance();
    private static final IEPAActEvalRecordService EPA_ACT_EVAL_RECORD_SERVICE = IEPAActEvalRecordService.getInstance();
    private static final IWorkFlowOutService I_WORK_FLOW_OUT_SERVICE = IWorkFlowOutService.getInstance();
    private static final FlowRuTaskIndEntryService FLOW_RU_TASK_IND_ENTRY_SERVICE = FlowRuTaskIndEntryService.getInstance();
    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();

    /**
     * Evaluation message types. Each action comes in a single (SIN) form and a merged (MUL) form,
     * and the cooperation messages are included as well.
     */
    private static final HashSet<FlowRuMsgMergeEnum> evalMsgs = new HashSet<>(Arrays.asList(
            FlowRuMsgMergeEnum.START_EVALUATE_MUL,
            FlowRuMsgMergeEnum.START_EVALUATE_SIN,
            FlowRuMsgMergeEnum.URG_EVALUATE_MUL,
            FlowRuMsgMergeEnum.URG_EVALUATE_SIN,
            FlowRuMsgMergeEnum.RETURN_EVALUATE_MUL,
            FlowRuMsgMergeEnum.RETURN_EVALUATE_SIN,
            FlowRuMsgMergeEnum.COPY_EVALUATE_MUL,
            FlowRuMsgMergeEnum.COPY_EVALUATE_SIN,
            FlowRuMsgMergeEnum.PBS_EVALUATION_COOP_MUL,
            FlowRuMsgMergeEnum.PBS_EVALUATION_COOP));

    private static final HashSet<FlowRuMsgMergeEnum> formulateMsgs = new HashSet<>(Arrays.asList(
            FlowRuMsgMergeEnum.START_FORMULATE_MUL,
            FlowRuMsgMergeEnum.START_FORMULATE_SIN,
            FlowRuMsgMergeEnum.URG_FORMULATE_MUL,
            FlowRuMsgMergeEnum.URG_FORMULATE_SIN,
            FlowRuMsgMergeEnum.RETURN_FORMULATE_MUL,
            FlowRuMsgMergeEnum.RETURN_FORMULATE_SIN,
            FlowRuMsgMergeEnum.COPY_FORMULATE_MUL,
            FlowRuMsgMergeEnum.COPY_FORMULATE_SIN));


    /**
     * Return-type messages for the formulate, evaluate and interview flows.
     */
    private static final HashSet<FlowRuMsgMergeEnum> rollBackCopyMsgs = new HashSet<>(Arrays.asList(
            FlowRuMsgMergeEnum.RETURN_FORMULATE_MUL,
            FlowRuMsgMergeEnum.RETURN_FORMULATE_SIN,
            FlowRuMsgMergeEnum.RETURN_EVALUATE_MUL,
            FlowRuMsgMergeEnum.RETURN_EVALUATE_SIN,
            FlowRuMsgMergeEnum.RETURN_INTERVIEW_MUL,
            FlowRuMsgMergeEnum.RETURN_INTERVIEW_SIN));

    //跨流程时发送生成/审核指标任务的跨流程节点类型
    private static final HashSet<Long> indicatorWorkflowFlowOutNodeType = new HashSet<>(Arrays.asList(
            NodeTypeConstants.INDICATOR_FORMULATE,
            NodeTypeConstants.INDICATOR_CONFIRM));

    /**
     * Keys "1" to "3" map to the start-message pair (single, merged) for formulate, evaluate and
     * interview. The map is filled once in the static block and only read afterwards.
     */
    private static final Map<String, FlowMsgMergeEnumBO> flowMsgEnumBoMap = new HashMap<>();

    static {

        flowMsgEnumBoMap.put(
                "1"
                , new FlowMsgMergeEnumBO(
                        FlowRuMsgMergeEnum.START_FORMULATE_SIN
                        , FlowRuMsgMergeEnum.START_FORMULATE_MUL
                ));

        flowMsgEnumBoMap.put(
                "2"
                , new FlowMsgMergeEnumBO(
                        FlowRuMsgMergeEnum.START_EVALUATE_SIN
                        , FlowRuMsgMergeEnum.START_EVALUATE_MUL
                ));

        flowMsgEnumBoMap.put(
                "3"
                , new FlowMsgMergeEnumBO(
                        FlowRuMsgMergeEnum.START_INTERVIEW_SIN
                        , FlowRuMsgMergeEnum.START_INTERVIEW_MUL
                ));
    }

    public static FlowHandlerBatchDomainService getInstance() {
        return ServiceFactory.getService(FlowHandlerBatchDomainService.class);
    }

    /**
     * 流程启动后加签
     */
    public List<AssignHandlerVO> addHandlerCrossAfterStartProcess(List<AssignHandlerParamDTO> dtos) {
        List<AssignHandlerVO> errorInfos = new ArrayList<>();
        // Roles, evaluation objects and workflow types are each collected into sets, so repeated
        // values across dtos are queried only once.
        Set<Long> roleIds = dtos.stream().map(e -> e.getRoleId()).collect(Collectors.toSet());
        Set<Long> actevaObjs = dtos.stream().map(e -> e.getActevaObj()).collect(Collectors.toSet());
        Set<String> workflowType = dtos.stream().map(e -> e.getWorkFlowType()).collect(Collectors.toSet());
        Map<Long, Map<Long, Long>> evaObjIndMap = EPA_ACTEVAOBJ_SERVICE.queryIndicatorByObjIds(actevaObjs.stream().collect(Collectors.toList()));
        // Dtos are grouped by role so each role's handlers can be matched against all tasks
        // already under that role.
        Map<Long, List<AssignHandlerParamDTO>> roleDtoMap = dtos.stream().collect(Collectors.groupingBy(k -> k.getRoleId(), Collectors.toList()));

        DynamicObject[] roles = queryRolesByIds(roleIds.stream().collect(Collectors.toList()));
        // Collectors.toMap throws IllegalStateException on duplicate keys. The role ids come from
        // a Set, so each queried role id is expected to appear once.
        Map<Long,DynamicObject> roleIdMap = Arrays.stream(roles).collect(Collectors.toMap(k->k.getLong("id"),v->v));
        String properties = "id, taskstatus, updatestatustime, modifier, modifytime, flowrurole_id, " +
                "handler," +
                "entryentity, entryentity.indicatorid, entryentity.arearegid, activity, flowruproc.workflowtype,hosttask.id";
        DynamicObject tasks[] = FLOW_RU_TASK_ENTITY_SERVICE.query(properties,
                new QFilter("flowrurole_id", "in", roleIds).toArray());

        List<Long> taskIds = Arrays.stream(tasks).map(e -> e.getLong("id")).collect(Collectors.toList());


        DynamicObject[] indTasks = FLOW_RU_TASK_IND_ENTRY_SERVICE.queryRuTaskIndEntrysByTaskIds(taskIds);
        // Task-indicator entries are grouped by indicator id so getAddHandlerCrossTasks can find
        // the existing tasks that already hold a given indicator.
        Map<Long,List<DynamicObject>> indIdTasksMap = Arrays.stream(indTasks).collect(Collectors.groupingBy(k->k.getLong("indicator"),Collectors.toList()));

        Map<Long, List<DynamicObject>> roleIdAllTaskMap = Arrays.stream(tasks).collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"), Collectors.toList()));
        // Activity and workflow type are read from the first task only, so all roles in one call
        // are expected to share the same activity and workflow. With no tasks, 0 and "" are passed
        // to getCooperator.
        Long activityId = Arrays.stream(tasks).map(task -> task.getLong("activity")).findFirst().orElse(0L);
        String workflowtype = Arrays.stream(tasks).map(task -> task.getString("flowruproc.workflowtype")).findFirst().orElse("");

        Map<Long, DynamicObject> roleActevalObjOp = getActevalObjByPks(actevaObjs);
        Map<Long, String> roleDefOp = getRoleDefOp(Arrays.asList(roles));


        List<CrossTaskHandleVo> handleCrossTasks = getAddHandlerCrossTasks(
                roleDtoMap, roleIdAllTaskMap, indIdTasksMap,roleIdMap, roleActevalObjOp, roleDefOp, errorInfos
        );
        handleCrossTasks.stream().forEach(crossTask ->{
            // Indicator entries are added only to tasks that are new (id 0) or not in PENDING
            // status. Existing pending tasks keep their current entryentity rows.
            if(crossTask.getTask().getLong("id") == 0L || !HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(), crossTask.getTask().getString("taskstatus"))){
                    DynamicObjectCollection taskIndCollection = crossTask.getTask().getDynamicObjectCollection("entryentity");
                    crossTask.getNeedAddIndSet().stream().forEach(indicator->{
                        // This assumes every evaluation object and indicator in getNeedAddIndSet
                        // was returned by queryIndicatorByObjIds. A missing evaluation object
                        // makes the inner get throw a NullPointerException. A missing indicator
                        // stores a null arearegid.
                        Long areaRegId = evaObjIndMap.get(crossTask.getEvalObj()).get(indicator);
                        DynamicObject taskIndDy = taskIndCollection.addNew();
                        taskIndDy.set("indicatorid", indicator);
                        taskIndDy.set("arearegid", areaRegId);
                    });
                }
            }
        );

        //对协同人进行更新
        List<Long> handlerIds = dtos.stream().flatMap(dto -> dto.getHandlerIds().stream()).collect(Collectors.toList());
        Map<Long, List<Long>> coOperatorMap = EPA_ACTEVAOBJ_SERVICE.getCooperator(activityId, handlerIds, workflowtype);

        List<DynamicObject> handlerTask = handleCrossTasks.stream().map(e -> e.getTask()).collect(Collectors.toList());
        dealCoOperatorTasks(handlerTask, coOperatorMap);

        // Only roles that own at least one resulting task are refreshed, updated and run. Roles
        // whose dtos produced no task are left untouched.
        Set<Long> handRoleIds = handlerTask.stream().map(e -> e.getLong("flowrurole_id")).collect(Collectors.toSet());
        DynamicObject[] handRoles = Arrays.stream(roles).filter(e -> handRoleIds.contains(e.getLong("id"))).toArray(DynamicObject[]::new);

        List<DynamicObject> handleNodes = new ArrayList<>();
        List<DynamicObject> handleProcs = new ArrayList<>();
        // ADD_HANDLER selects the add-handler branch of the status assembly. This call fills
        // handleNodes and handleProcs, which start empty and are used for saving and running the
        // process afterwards.
        assembleStatus(
                handlerTask.stream().toArray(DynamicObject[]::new),
                roleIdAllTaskMap,
                handRoles, handleNodes,
                handleProcs,
                null, roleActevalObjOp,
                roleDefOp, ADD_HANDLER, null, workflowType, errorInfos);

        //刷新角色
        FLOW_RU_ROLE_ENTITY_SERVICE.setRoleIsSetHander(handRoles);
        //刷新任务
        FLOW_RU_TASK_ENTITY_SERVICE.setTaskModifyStatus(handlerTask.stream().toArray(DynamicObject[]::new));

        // Saving tasks, roles, nodes and processes runs in one required transaction. Any exception
        // is logged and marks the whole batch for rollback instead of being rethrown, so callers
        // see only errorInfos and the steps after the finally block still run.
        TXHandle required = TX.required();
        try {
            //更新任务
            DynamicObject[] updateTask = handlerTask.stream().filter(e->0L != e.getLong("id")).toArray(DynamicObject[]::new);
            FLOW_RU_TASK_ENTITY_SERVICE.save(updateTask);
            //增加任务
            DynamicObject[] addTask = handlerTask.stream().filter(e->0L == e.getLong("id")).toArray(DynamicObject[]::new);
            FLOW_RU_TASK_ENTITY_SERVICE.save(addTask);
            //更新角色
            FLOW_RU_ROLE_ENTITY_SERVICE.update(handRoles);
            //更新节点
            FLOW_RU_NODE_ENTITY_SERVICE.update(handleNodes.stream().toArray(DynamicObject[]::new));
            //更新流程
            FLOW_RU_PROC_ENTITY_SERVICE.update(handleProcs.stream().toArray(DynamicObject[]::new));
        } catch (Exception e) {
            LOG.error("addHandlerAfterStartProcess 1 fail:", e);
            required.markRollback();
        } finally {
            required.close();
        }
        //发送消息，走流程
        sendMessageAfterHandler(handlerTask, handleProcs);
        runProcessAfterHandler(handleProcs, handleNodes, Arrays.stream(handRoles).collect(Collectors.toList()));
        return errorInfos;
    }

}
