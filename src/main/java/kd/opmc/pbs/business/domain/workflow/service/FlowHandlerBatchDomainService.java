/*
 * Changes the handlers of workflow runs that have already started, working on run-time task, role,
 * node and process records. Each public entry point loads the affected roles, their tasks and the
 * evaluated objects, writes a result for each checked request item into one shared list, and
 * reuses or generates tasks, plus co-tasks for cooperators. assembleStatus then recomputes task,
 * role, node and process status in memory before the records are saved in a required transaction.
 * Add and modify paths then message waiting tasks, and every path calls runProcessAfterHandler to
 * advance running roles. Cross variants work per indicator and carry the indicator ids to attach
 * in CrossTaskHandleVo. Both modify variants run the add logic first and then call the matching
 * delete method with the dto list that the add step has trimmed.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import com.google.common.collect.Maps;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.extplugin.PluginFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.msg.service.MergeMsgSendService;
import kd.opmc.pbs.business.domain.msg.service.RollbackMsgSendService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskIndEntryService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowDefRoleOutEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkFlowOutService;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.CrossTaskHandleVo;
import kd.opmc.pbs.business.external.epa.IEPAActEvalRecordService;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * Batch form of the handler service: add, delete and modify handlers on a workflow that has
 * already started, saving tasks, roles, nodes and processes in one transaction per call.
 *
 * Batch variant of the handler service: checks each request item against role status and co-task
 * rules, collects failures into the caller's error list, and returns cross-indicator task handles
 * for existing and newly generated tasks.
 *
 * @desc 流程引擎处理人服务
 */
public class FlowHandlerBatchDomainService extends FlowHandlerDomainService {
    /**
     * Logger shared by the transaction failure handlers, the process-run and message-send catch
     * blocks, and SortByCreatetime.
     */
    private static final Log LOG = LogFactory.getLog(FlowHandlerBatchDomainService.class);
    /**
     * Operation code that addHandlerCrossAfterStartProcess passes to assembleStatus. The other add
     * and modify paths pass the literal "addHandler", and assembleRoleTaskStatus tests that same
     * literal, so this value has to stay equal to it.
     */
    private static final String ADD_HANDLER = "addHandler";
    /**
     * Code for deleting a whole handler task. The status code compares against the literal
     * "delHandler", so this value and those literals have to agree.
     */
    private static final String DEL_HANDLER = "delHandler";
    /**
     * Code for deleting single indicators from cross tasks. deleteHandlerCrossAfterStartProcess
     * passes the literal "delHandlerCross", and both assembleStatus overloads and
     * assembleRoleTaskStatus branch on that string.
     */
    private static final String DEL_HANDLER_CROSS = "delHandlerCross";
    /**
     * Singleton collaborators fetched once when the class loads. They are the two message senders
     * used by the send logic, the evaluation-object and evaluation-record services, the outside
     * workflow service wrapped by sendMessageMerge, the indicator-entry service for task indicator
     * rows, and the terminology service that rewrites error texts.
     */
    private static final RollbackMsgSendService ROLLBACK_MSG_SEND_SERVICE = RollbackMsgSendService.getInstance();
    private static final MergeMsgSendService MERGE_MSG_SEND_SERVICE = MergeMsgSendService.getInstance();
    private static final IEPAActevalobjService EPA_ACTEVAOBJ_SERVICE = IEPAActevalobjService.getInstance();
    private static final IEPAActEvalRecordService EPA_ACT_EVAL_RECORD_SERVICE = IEPAActEvalRecordService.getInstance();
    private static final IWorkFlowOutService I_WORK_FLOW_OUT_SERVICE = IWorkFlowOutService.getInstance();
    private static final FlowRuTaskIndEntryService FLOW_RU_TASK_IND_ENTRY_SERVICE = FlowRuTaskIndEntryService.getInstance();
    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();

    /**
     * Message kinds for which getMessageFormId picks an evaluation form, with the node type
     * choosing among three forms. A kind that is in neither this set nor formulateMsgs keeps the
     * default form id.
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

    /**
     * Message kinds that getMessageFormId maps to "epa_indicatormsg". This set shares no member
     * with evalMsgs, so the order of the two checks there does not change the result.
     */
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
     * Message kinds sent through ROLLBACK_MSG_SEND_SERVICE against the process record, with the
     * reason and the current user's name added to the URL parameters. Other kinds go through
     * MERGE_MSG_SEND_SERVICE against the evaluated object.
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
     * Maps a workflow type code to its single/multiple message pair. It is filled once in the
     * static block below and only read afterwards. sendMessageAfterHandler picks the pair by type,
     * and the send logic picks the single or the multiple kind for each handler group.
     */
    private static final Map<String, FlowMsgMergeEnumBO> flowMsgEnumBoMap = new HashMap<>();

    static {

        // "1" maps to the START_FORMULATE pair, "2" to the START_EVALUATE pair and "3" to the
        // START_INTERVIEW pair. sendMessageAfterHandler falls back to "1" when the type is unknown
        // or missing.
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

    /**
     * Obtains the service through ServiceFactory instead of a constructor.
     */
    public static FlowHandlerBatchDomainService getInstance() {
        return ServiceFactory.getService(FlowHandlerBatchDomainService.class);
    }

    /**
     * 流程启动后加签
     */
    public List<AssignHandlerVO> addHandlerCrossAfterStartProcess(List<AssignHandlerParamDTO> dtos) {
        // Outcomes for each dto, successes as well as refusals, collect in this list, and the list
        // is what the method returns. The helpers below append to it.
        List<AssignHandlerVO> errorInfos = new ArrayList<>();
        // Distinct process role ids. Several dtos, one per indicator, may target the same role.
        Set<Long> roleIds = dtos.stream().map(e -> e.getRoleId()).collect(Collectors.toSet());
        Set<Long> actevaObjs = dtos.stream().map(e -> e.getActevaObj()).collect(Collectors.toSet());
        // Workflow type codes of the batch. assembleStatus only asks whether the set contains "2",
        // which switches off the indicator-audit skip handling for added tasks.
        Set<String> workflowType = dtos.stream().map(e -> e.getWorkFlowType()).collect(Collectors.toSet());
        // Maps evaluation object id to a map of indicator id to area registration id. The
        // attachment loop below reads it for each indicator added to a task, so each dto's
        // evaluation object must appear here or the outer lookup returns null and the call throws.
        Map<Long, Map<Long, Long>> evaObjIndMap = EPA_ACTEVAOBJ_SERVICE.queryIndicatorByObjIds(actevaObjs.stream().collect(Collectors.toList()));
        // Groups the dtos by role, because getAddHandlerCrossTasks works role by role and merges
        // the handlers requested for several indicators of one role.
        Map<Long, List<AssignHandlerParamDTO>> roleDtoMap = dtos.stream().collect(Collectors.groupingBy(k -> k.getRoleId(), Collectors.toList()));

        DynamicObject[] roles = queryRolesByIds(roleIds.stream().collect(Collectors.toList()));
        // Role id to role record. toMap throws IllegalStateException if the query returns one id
        // twice.
        Map<Long,DynamicObject> roleIdMap = Arrays.stream(roles).collect(Collectors.toMap(k->k.getLong("id"),v->v));
        // Field list for the role tasks. entryentity and its two fields are loaded so that
        // indicator rows can be appended to existing tasks and saved with them.
        String properties = "id, taskstatus, updatestatustime, modifier, modifytime, flowrurole_id, " +
                "handler," +
                "entryentity, entryentity.indicatorid, entryentity.arearegid, activity, flowruproc.workflowtype,hosttask.id";
        // Every task of the affected roles, whatever its status. These are both the candidates for
        // reuse and the baseline for the role status checks.
        DynamicObject tasks[] = FLOW_RU_TASK_ENTITY_SERVICE.query(properties,
                new QFilter("flowrurole_id", "in", roleIds).toArray());

        List<Long> taskIds = Arrays.stream(tasks).map(e -> e.getLong("id")).collect(Collectors.toList());


        // Indicator entry rows of those tasks, read to learn which task already carries which
        // indicator.
        DynamicObject[] indTasks = FLOW_RU_TASK_IND_ENTRY_SERVICE.queryRuTaskIndEntrysByTaskIds(taskIds);
        // Indicator id to its entry rows. getAddHandlerCrossTasks turns each list into the set of
        // task ids holding that indicator and streams it without a null check, so each indicator
        // requested by an accepted dto must already have rows here.
        Map<Long,List<DynamicObject>> indIdTasksMap = Arrays.stream(indTasks).collect(Collectors.groupingBy(k->k.getLong("indicator"),Collectors.toList()));

        // Role id to all of its tasks. This map is used for duplicate checks, for finding handlers
        // that still need a task, and by assembleStatus to decide role status.
        Map<Long, List<DynamicObject>> roleIdAllTaskMap = Arrays.stream(tasks).collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"), Collectors.toList()));
        // Activity and workflow type are read from the first loaded task only, so one batch is
        // expected to belong to one activity and one type. With no tasks they fall back to 0 and
        // the empty string.
        Long activityId = Arrays.stream(tasks).map(task -> task.getLong("activity")).findFirst().orElse(0L);
        String workflowtype = Arrays.stream(tasks).map(task -> task.getString("flowruproc.workflowtype")).findFirst().orElse("");

        // Evaluation object id to record. It is used only to put the person's name and number into
        // error messages.
        Map<Long, DynamicObject> roleActevalObjOp = getActevalObjByPks(actevaObjs);
        // Role id to role definition name, also used only in error messages.
        Map<Long, String> roleDefOp = getRoleDefOp(Arrays.asList(roles));


        // Returns one CrossTaskHandleVo per reused or new task, each carrying the indicator ids
        // still to be attached and the evaluation object. Refusals, and requests already satisfied
        // by an existing task, go into errorInfos instead.
        List<CrossTaskHandleVo> handleCrossTasks = getAddHandlerCrossTasks(
                roleDtoMap, roleIdAllTaskMap, indIdTasksMap,roleIdMap, roleActevalObjOp, roleDefOp, errorInfos
        );
        handleCrossTasks.stream().forEach(crossTask ->{
            // Attaches indicator rows to new tasks (id 0) and to existing tasks whose status is
            // not pending. An existing pending task is passed on without new rows.
            if(crossTask.getTask().getLong("id") == 0L || !HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(), crossTask.getTask().getString("taskstatus"))){
                    DynamicObjectCollection taskIndCollection = crossTask.getTask().getDynamicObjectCollection("entryentity");
                    crossTask.getNeedAddIndSet().stream().forEach(indicator->{
                        // The area registration for the row comes from the object's indicator map.
                        // An indicator missing from that inner map gives a null area id rather
                        // than an error.
                        Long areaRegId = evaObjIndMap.get(crossTask.getEvalObj()).get(indicator);
                        // addNew appends a row to the task's own collection, so the row is
                        // persisted by the task save below.
                        DynamicObject taskIndDy = taskIndCollection.addNew();
                        taskIndDy.set("indicatorid", indicator);
                        taskIndDy.set("arearegid", areaRegId);
                    });
                }
            }
        );

        //对协同人进行更新
        List<Long> handlerIds = dtos.stream().flatMap(dto -> dto.getHandlerIds().stream()).collect(Collectors.toList());
        // Maps each handler id to the ids of cooperating users for the activity and workflow type
        // found above. dealCoOperatorTasks creates co-tasks from this map.
        Map<Long, List<Long>> coOperatorMap = EPA_ACTEVAOBJ_SERVICE.getCooperator(activityId, handlerIds, workflowtype);

        // Unwraps the tasks. From here on this list is what gets saved, messaged and advanced.
        List<DynamicObject> handlerTask = handleCrossTasks.stream().map(e -> e.getTask()).collect(Collectors.toList());
        // Mutates handlerTask in place. When the query finds records, existing tasks are replaced
        // by the reloaded host and co-task records, and new co-tasks are appended for cooperators
        // that have no task in the list.
        dealCoOperatorTasks(handlerTask, coOperatorMap);

        // Only roles that ended up with a task in this batch are updated, so roles whose dtos were
        // all refused keep their stored state.
        Set<Long> handRoleIds = handlerTask.stream().map(e -> e.getLong("flowrurole_id")).collect(Collectors.toSet());
        DynamicObject[] handRoles = Arrays.stream(roles).filter(e -> handRoleIds.contains(e.getLong("id"))).toArray(DynamicObject[]::new);

        // These lists receive the loaded nodes and processes after assembleStatus has recomputed
        // their status. Both are then saved and used to run the process.
        List<DynamicObject> handleNodes = new ArrayList<>();
        List<DynamicObject> handleProcs = new ArrayList<>();
        // Uses the overload without indicator maps. The dto map and the handler names are passed
        // as null, which that overload tolerates because it reads them only for the "delHandler"
        // operation.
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
        // is logged and marks the whole batch for rollback; each dto is then reported as failed,
        // and no messages are sent and no process is run for tasks that were not saved.
        Exception saveError = null;
        // Opens a required transaction handle around the five saves below, so they commit or roll
        // back together.
        TXHandle required = TX.required();
        try {
            //更新任务
            DynamicObject[] updateTask = handlerTask.stream().filter(e->0L != e.getLong("id")).toArray(DynamicObject[]::new);
            // Existing tasks are saved first and new tasks second. The split uses the id because
            // generated task objects still carry id 0 until they are stored.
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
            // Marks the handle for rollback. Closing it in finally ends the transaction whether or
            // not the saves succeeded.
            required.markRollback();
            saveError = e;
        } finally {
            required.close();
        }
        if (saveError != null) {
            // Each dto without an entry yet is reported as failed with the exception text, and the
            // method returns before any message is sent or process run.
            return addSaveErrorInfos(dtos, errorInfos, saveError.getMessage());
        }
        //发送消息，走流程
        sendMessageAfterHandler(handlerTask, handleProcs);
        // Runs after the messages, with the handled roles whose status was just saved. Roles
        // outside handRoles are not advanced here.
        runProcessAfterHandler(handleProcs, handleNodes, Arrays.stream(handRoles).collect(Collectors.toList()));
        return errorInfos;
    }

    /**
     * Removes indicators from a handler's task rather than removing the whole task. A task expires
     * only when the batch names every indicator it carries. Dtos may repeat a task id, one dto per
     * indicator to drop.
     */
    public List<AssignHandlerVO> deleteHandlerCrossAfterStartProcess(List<AssignHandlerParamDTO> dtos) {
        //暂存流程中需要变更的ru_proc,ru_role, ru_node
        List<AssignHandlerVO> errorInfos = new ArrayList<>();

        // Task id to its dtos. Each dto names one indicator to take off that task.
        Map<Long, List<AssignHandlerParamDTO>> handlerParamDTOMap =dtos.stream().collect(Collectors.groupingBy(e -> e.getTaskId(), Collectors.toList()));
        Set<Long> taskIds= dtos.stream().map(e -> e.getTaskId()).collect(Collectors.toSet());

        // Distinct indicator ids of the batch.
        List<Long> indicators = dtos.stream().map(e -> e.getIndicatorId()).collect(Collectors.toSet()).stream().collect(Collectors.toList());

        Set<String> workflowType = dtos.stream().map(e -> e.getWorkFlowType()).collect(Collectors.toSet());

        // Indicator id to record. It is read only for the indicator name in the sole-handler
        // refusal message.
        Map<Long, DynamicObject> indicatorMap = IEPAActevalobjService.getInstance().queryObjIndicatorAreaEntry(indicators, indicators);

        // The tasks to change. Their roles, and the other tasks of those roles, are loaded next.
        DynamicObject[] handleTasks = FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByIds(taskIds.stream().collect(Collectors.toList()));
        Set<Long> handRoleIds = Arrays.stream(handleTasks).map(e -> e.getLong("flowrurole_id")).collect(Collectors.toSet());

        // Current role records. assembleStatus updates their status in place before they are
        // saved.
        DynamicObject[] roles = FLOW_RU_ROLE_ENTITY_SERVICE.queryByRuRoleIds(handRoleIds.stream().collect(Collectors.toList()));

        List<DynamicObject> handleNodes = new ArrayList<>();
        List<DynamicObject> handleProcs = new ArrayList<>();
        //考核对象-组织
        Map<Long, DynamicObject> roleActevalObjOp = this.getActevalObjByPks(dtos.stream().map(e -> e.getActevaObj()).collect(Collectors.toSet()));
        Map<Long, String> roleDefOp = this.getRoleDefOp(Arrays.asList(roles));

        // Handler id to name and number for the tasks being changed, used in refusal messages.
        Map<Long, Map<String, String>> taskHandlerNames = getTaskHandlerNames(Arrays.stream(handleTasks).map(e ->e.getLong("handler_id")).collect(Collectors.toSet()));
        // All original tasks of the affected roles. They are the baseline for role status and for
        // which tasks hold an indicator.
        DynamicObject[] roleTasks = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalSpecifyTaskByRoleIds(handRoleIds.stream().collect(Collectors.toList()));

        //查询指标已经完成的指标Id信息;
        FLOW_RU_TASK_IND_ENTRY_SERVICE.queryRuTaskIndEntrysByTaskIds(Arrays.stream(roleTasks).filter(e-> !HRStringUtils.equals(e.getString("taskstatus"), FlowRuTaskStatusEnum.PENDING.getCode())).collect(Collectors.toList()).stream().map(k -> k.getLong("id")).collect(Collectors.toList()));

        //查询评价待办指标
        DynamicObject[] indAllTasks = FLOW_RU_TASK_IND_ENTRY_SERVICE.queryRuTaskIndEntrysByTaskIds(Arrays.stream(roleTasks).map(k -> k.getLong("id")).collect(Collectors.toList()));
        // Indicator entry rows of every task of those roles, grouped by the owning role.
        Map<Long, List<DynamicObject>> roleIdIndTasksMap = Arrays.stream(indAllTasks).collect(Collectors.groupingBy(e -> e.getLong("rutask.flowrurole.id"), Collectors.toList()));

        // Maps role id, then indicator id, to the rows. assembleStatus uses it to count how many
        // of a role's tasks hold an indicator and how many of them will expire.
        Map<Long, Map<Long, List<DynamicObject>>> roleIdIndicatorIndTaskMap = new HashMap<>(roleIdIndTasksMap.size());
        roleIdIndTasksMap.forEach((K, V) -> {
            roleIdIndicatorIndTaskMap.put(K, V.stream().collect(Collectors.groupingBy(k -> k.getLong("indicator"), Collectors.toList())));
        });

        //构建待办-指标
        Map<Long, List<DynamicObject>> taskIdIndicatorMap = Arrays.stream(indAllTasks).collect(Collectors.groupingBy(k -> k.getLong("rutask_id"), Collectors.toList()));


        //查询所有待办
        Map<Long, List<DynamicObject>> roleIdAllTaskMap = Arrays.stream(roleTasks).collect(Collectors.groupingBy(k -> k.getLong("flowrurole.id"), Collectors.toList()));
        // Checks each dto, decides which tasks expire, and recomputes role, node and process
        // status. Results, successes included, land in errorInfos.
        this.assembleStatus(handleTasks, indicatorMap, roleIdAllTaskMap, roles, handleNodes, handleProcs,
                handlerParamDTOMap, taskIdIndicatorMap, roleIdIndicatorIndTaskMap, roleActevalObjOp,
                roleDefOp, "delHandlerCross", taskHandlerNames, workflowType, errorInfos);


        // Ids of tasks with at least one successful dto. Only these tasks have indicator rows
        // deleted below.
        Set<Long> handleTaskIds = errorInfos.stream().filter(e -> e.isSucess()).collect(Collectors.toList()).stream().map(e -> e.getTaskId()).collect(Collectors.toSet());
        Map<Long, List<Long>> handleTaskIndEntryMap = new HashMap<>(16);
        // A task with a successful dto maps to the indicator ids of all dtos sent for that task.
        handlerParamDTOMap.forEach((K, V) -> {
            if (handleTaskIds.contains(K)) {
                handleTaskIndEntryMap.put(K, V.stream().map(e -> e.getIndicatorId()).collect(Collectors.toList()));
            }
        });
        //设置同一待办操作标记
        FLOW_RU_TASK_ENTITY_SERVICE.setTaskModifyStatus(handleTasks);

        // Handled tasks that are now expired, whether assembleStatus expired them or they were
        // already expired.
        List<Long> hostTaskIds = Arrays.stream(handleTasks)
                .filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode()))
                .map(task -> task.getLong("id"))
                .collect(Collectors.toList());
        // Co-tasks hosted by those tasks. They are set to expired as well.
        DynamicObject[] coTasks = FLOW_RU_TASK_ENTITY_SERVICE.queryCoTasksByIds(hostTaskIds);

        WorkflowUtils.updateTaskStatus(coTasks, FlowRuTaskStatusEnum.EXPIRED.getCode());
        // Each co-task inherits its host's indicator list, so the same indicator rows are deleted
        // from it. A host missing from the map gives the co-task a null list.
        Arrays.stream(coTasks)
                .forEach(task -> {
                    long hostTaskId = task.getLong("hosttask.id");
                    List<Long> hostTaskIndicatorIds = handleTaskIndEntryMap.get(hostTaskId);
                    handleTaskIndEntryMap.put(task.getLong("id"), hostTaskIndicatorIds);
                });

        // One required transaction covers the task saves, the indicator row deletion, the
        // evaluation record update, and the role, node and process updates.
        TXHandle required = TX.required();
        try{
            FLOW_RU_TASK_ENTITY_SERVICE.save(handleTasks);
            FLOW_RU_TASK_ENTITY_SERVICE.save(coTasks);

            // Deletes, for each task, the rows whose indicator is in that task's list.
            handleTaskIndEntryMap.forEach((k, v) -> {
                FLOW_RU_TASK_IND_ENTRY_SERVICE.deleteRuTaskIndEntryByTaskAndIndicator(k, v);
            });

            // Passes the same task-to-indicators map to the evaluation record service.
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

        // Advances processes with every loaded role, not only the roles whose tasks changed.
        runProcessAfterHandler(handleProcs, handleNodes, Arrays.stream(roles).collect(Collectors.toList()));
        // Holds success entries from assembleStatus as well as refusals.
        return errorInfos;
    }

    /**
     * Moves indicators from one handler to others. New handlers are added with the cross add
     * logic, then the remaining dtos run through deleteHandlerCrossAfterStartProcess to take the
     * indicators off the old task.
     */
    public List<AssignHandlerVO> modifyHandlerCrossAfterStartProcess(List<AssignHandlerParamDTO> dtos) {
        //待办里面含有指标  指标对应人员全部在更新人员信息。
        List<AssignHandlerVO> errorInfos = new ArrayList<>();

        // Distinct task ids named by the dtos. Several dtos for different indicators may share one
        // task.
        Set<Long> taskIds = dtos.stream().map(e -> e.getTaskId()).collect(Collectors.toSet());
        // Loads the named tasks in their original form, where the role is a reference read as
        // "flowrurole.id".
        DynamicObject[] handleTasks = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalTasksByIds(taskIds.stream().collect(Collectors.toList()));
        Map<Long, DynamicObject> taskIdMap = Arrays.stream(handleTasks).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        Set<Long> handRoleIds = Arrays.stream(handleTasks).map(e -> e.getLong("flowrurole.id")).collect(Collectors.toSet());

        Set<Long> actevaObjs = dtos.stream().map(e -> e.getActevaObj()).collect(Collectors.toSet());

        Set<String> workflowType = dtos.stream().map(e -> e.getWorkFlowType()).collect(Collectors.toSet());

        List<Long> indicators = dtos.stream().map(e -> e.getIndicatorId()).collect(Collectors.toSet()).stream().collect(Collectors.toList());
        // Evaluation object id to a map of indicator id to area registration id, read when
        // indicator rows are attached below.
        Map<Long, Map<Long, Long>> evaObjIndMap = EPA_ACTEVAOBJ_SERVICE.queryIndicatorByObjIds(actevaObjs.stream().collect(Collectors.toList()));

        // Task id to dtos, so each existing task is handled once with every indicator requested
        // for it.
        Map<Long, List<AssignHandlerParamDTO>> taskDtoMap = dtos.stream().collect(Collectors.groupingBy(k -> k.getTaskId(), Collectors.toList()));

        DynamicObject[] roles = queryRolesByIds(handRoleIds.stream().collect(Collectors.toList()));
        Map<Long, DynamicObject> roleIdMap = Arrays.stream(roles).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        //查询所有待办
        String properties = "id, taskstatus, updatestatustime, modifier, modifytime, flowrurole_id, handler,entryentity, entryentity.indicatorid, entryentity.arearegid, activity, flowruproc.workflowtype,hosttask.id";
        // All tasks of the affected roles, with the fields needed to attach indicator rows.
        DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.query(properties,
                new QFilter("flowrurole_id", "in", handRoleIds).toArray());

        // 查询所有指标待办
        DynamicObject[] indTasks = FLOW_RU_TASK_IND_ENTRY_SERVICE.queryRuTaskIndEntrysByTaskIds(Arrays.stream(tasks).map(e -> e.getLong("id")).collect(Collectors.toList()));
        // Indicator id to its entry rows among those tasks. getModifyHandlerCrossTasks streams the
        // rows for each accepted dto's indicator, so those rows must exist.
        Map<Long, List<DynamicObject>> indIdTasksMap = Arrays.stream(indTasks).collect(Collectors.groupingBy(k -> k.getLong("indicator"), Collectors.toList()));

        // 构建人员-所有待办
        Map<Long, List<DynamicObject>> roleIdAllTaskMap = Arrays.stream(tasks).collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"), Collectors.toList()));

        //流程活动id
        Long activityId = Arrays.stream(tasks).map(task -> task.getLong("activity")).findFirst().orElse(0L);
        //流程类型
        String workflowtype = Arrays.stream(tasks).map(task -> task.getString("flowruproc.workflowtype")).findFirst().orElse("");
        //考核对象-组织
        Map<Long, DynamicObject> roleActevalObjOp = this.getActevalObjByPks(actevaObjs);
        // Role id to role definition name for the refusal messages.
        Map<Long, String> roleDefOp = this.getRoleDefOp(Arrays.asList(roles));

        // Removes refused dtos from dtos inside this call, and also removes dtos satisfied by an
        // existing task, so the delete pass below sees only the rest.
        List<CrossTaskHandleVo> handleCrossTasks = getModifyHandlerCrossTasks(dtos, taskDtoMap, roleIdAllTaskMap, taskIdMap, indIdTasksMap, roleIdMap,
                roleActevalObjOp, roleDefOp, errorInfos);

        // Same attachment step as in the add path. Indicator rows go on new tasks and on existing
        // tasks that are not pending.
        handleCrossTasks.stream().forEach(crossTask -> {

            if (crossTask.getTask().getLong("id") == 0 || !HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(), crossTask.getTask().getString("taskstatus"))) {
                DynamicObjectCollection taskIndCollection = crossTask.getTask().getDynamicObjectCollection("entryentity");

                crossTask.getNeedAddIndSet().stream().forEach(indicator -> {
                    Long areaRegId = evaObjIndMap.get(crossTask.getEvalObj()).get(indicator);
                    DynamicObject taskIndDy = taskIndCollection.addNew();
                    taskIndDy.set("indicatorid", indicator);
                    taskIndDy.set("arearegid", areaRegId);
                });
            }

        });
        //构建配合评价人员
        List<Long> handlerIds = dtos.stream().flatMap(dto -> dto.getHandlerIds().stream()).collect(Collectors.toList());
        // Cooperators of the requested handlers for this activity and workflow type.
        Map<Long, List<Long>> coOperatorMap = EPA_ACTEVAOBJ_SERVICE.getCooperator(activityId, handlerIds, workflowtype);

        // Tasks to save. dealCoOperatorTasks below may swap in reloaded records and append
        // co-tasks.
        List<DynamicObject> handlerTask = handleCrossTasks.stream().map(e -> e.getTask()).collect(Collectors.toList());
        //设置配合待办处理人
        dealCoOperatorTasks(handlerTask, coOperatorMap);

        // Only roles that own a task in the list are updated.
        Set<Long> handleRoleIds = handlerTask.stream().map(e -> e.getLong("flowrurole_id")).collect(Collectors.toSet());
        DynamicObject[] handRoles = Arrays.stream(roles).filter(e -> handleRoleIds.contains(e.getLong("id"))).toArray(DynamicObject[]::new);

        List<DynamicObject> handleNodes = new ArrayList<>();
        List<DynamicObject> handleProcs = new ArrayList<>();
        // Status is recomputed as for an add. The old handlers' tasks are left to the delete pass.
        assembleStatus(handlerTask.stream().toArray(DynamicObject[]::new), roleIdAllTaskMap,
                handRoles, handleNodes, handleProcs, null, roleActevalObjOp, roleDefOp, "addHandler", null, workflowType, errorInfos);

        FLOW_RU_ROLE_ENTITY_SERVICE.setRoleIsSetHander(handRoles);

        FLOW_RU_TASK_ENTITY_SERVICE.setTaskModifyStatus(handlerTask.stream().toArray(DynamicObject[]::new));
        Exception saveError = null;
        // Same transaction pattern as the add path. A failure keeps the exception for the early
        // return below.
        TXHandle required = TX.required();
        try {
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
            saveError = e;
        } finally {
            required.close();
        }
        // A failed save leaves the old handlers as they are: no delete pass, messages or process run.
        if (saveError != null) {
            // Each dto not yet reported is marked failed with the exception text.
            return addSaveErrorInfos(dtos, errorInfos, saveError.getMessage());
        }

        // After the new handlers are saved, the same dtos are passed through the delete path so
        // the old handler loses the moved indicators. That call opens its own transaction, so a
        // rollback there does not undo the save above. Its refusals are added for dtos that have
        // no error yet.
        Set<Long> addErrorIds = errorInfos.stream().map(e -> e.getId()).collect(Collectors.toSet());
        // Runs the delete for the remaining dtos in its own call. Only its refusals are kept, and
        // only for dtos that the add step did not already report.
        deleteHandlerCrossAfterStartProcess(dtos).stream().filter(e -> !e.isSucess() && !addErrorIds.contains(e.getId())).forEach(errorInfos::add);
        // Ids that already have an entry, success or refusal, from either step.
        Set<Long> hasErrorInfoSet = errorInfos.stream().map(e -> e.getId()).collect(Collectors.toSet());
        // Each other dto gets a success entry carrying its indicator, task and role ids.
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
        // Messages and the process run use the add step's tasks and processes, with the statuses
        // computed before the delete pass.
        sendMessageAfterHandler(handlerTask, handleProcs);

        runProcessAfterHandler(handleProcs, handleNodes, Arrays.stream(handRoles).collect(Collectors.toList()));
        return errorInfos;
    }

    /**
     * Returns the ids of tasks that are left with no indicator once the batch's indicators are
     * taken away; these tasks expire. Example: a task holding indicators {A, B} with dtos naming
     * only A keeps B and is not returned, and with dtos naming A and B it is returned. A task
     * without indicator rows is never returned.
     */
    private Set<Long> getNeedExpriedTaskSet(List<DynamicObject> tasks, Map<Long, List<AssignHandlerParamDTO>> handlerParamDTOMap,
                                            Map<Long, List<DynamicObject>> taskIdIndicatorMap) {
        Set<Long> expriedTaskIdSet=new HashSet<>();
        for (DynamicObject task : tasks) {
            List<DynamicObject> taskIndEntry = taskIdIndicatorMap.get(task.getLong("id"));
            if(taskIndEntry!=null){
                Set<Long> taskHasIndicator = taskIndEntry.stream().map(e -> e.getLong("indicator")).collect(Collectors.toSet());
                // A task holding rows must have dtos in the map, since the stream below reads the
                // list without a null check.
                List<AssignHandlerParamDTO> dtos = handlerParamDTOMap.get(task.getLong("id"));
                Set<Long> taskDtoIndicator = dtos.stream().map(e -> e.getIndicatorId()).collect(Collectors.toSet());
                taskHasIndicator.removeAll(taskDtoIndicator);
                // An empty remainder means the task would carry no indicator after the delete.
                if(taskHasIndicator.size()==0){
                    expriedTaskIdSet.add(task.getLong("id"));
                }
            }
        }
        return expriedTaskIdSet;
    }

    /**
     * Status assembly for the per-indicator delete. It walks process, handled node, handled role
     * and handled task, and checks each dto of the task. Task and role status are updated only for
     * the "delHandlerCross" operation, while node and process status are recomputed for every
     * handled node and process. The loaded nodes and processes are appended to the output lists.
     */
    private void assembleStatus(DynamicObject[] handlerTasks, Map<Long, DynamicObject> indicatorMap, Map<Long, List<DynamicObject>> roleIdAllTaskMap
            , DynamicObject[] roles, List<DynamicObject> handleNodes, List<DynamicObject> handleProcs, Map<Long, List<AssignHandlerParamDTO>> handlerParamDTOMap
            , Map<Long, List<DynamicObject>> taskIdIndicatorMap, Map<Long, Map<Long, List<DynamicObject>>> roleIdIndicatorIndTaskMap, Map<Long, DynamicObject> roleActevalObjOp
            , Map<Long, String> roleDefOp, String operation, Map<Long, Map<String, String>> taskHandlerNames, Set<String> workflowType, List<AssignHandlerVO> errorInfos) {
        // Handled tasks grouped by their role, so each role sees only the tasks of this batch.
        Map<Long, List<DynamicObject>> roleIdHandleTaskMap = Arrays.stream(handlerTasks).collect(Collectors
                .groupingBy(k -> k.getLong("flowrurole_id"), Collectors.toList()));
        // Groups roles by their node, so each node processes only its handled roles.
        Map<Long, List<DynamicObject>> nodeIdRoleMap = Arrays.stream(roles).collect(Collectors
                .groupingBy(r -> r.getLong("flowrunode_id"), Collectors.toList()));
        List<Long> nodeIds = Arrays.stream(roles).map(role -> role.getLong("flowrunode_id")).collect(Collectors.toList());
        // Node id to whether the node is handled manually, computed by the parent class from the
        // roles. assembleRoleTaskStatus reads it for added tasks.
        Map<Long, Boolean> manualopMap = getManualOpMapByRoles(Arrays.stream(roles).collect(Collectors.toList()));
        DynamicObject[] nodes = FLOW_RU_NODE_ENTITY_SERVICE.queryByRuNodeIds(nodeIds);
        Map<Long, List<DynamicObject>> handleProcNodesMap = Arrays.stream(nodes).collect(Collectors
                .groupingBy(r -> r.getLong("flowruproc_id"), Collectors.toList()));
        // All roles of the handled nodes. They are needed to judge node status and, for cross
        // nodes, to find roles of the same set.
        DynamicObject[] nodeRoles = FLOW_RU_ROLE_ENTITY_SERVICE.queryRolesByNodeIds(nodeIds.stream().toArray(Long[]::new));
        Map<Long, List<DynamicObject>> nodeRoleMap = Arrays.stream(nodeRoles).collect(Collectors
                .groupingBy(k -> k.getLong("flowrunode_id"), Collectors.toList()));
        List<Long> procIds = Arrays.stream(nodes).map(node -> node.getLong("flowruproc_id")).collect(Collectors.toList());
        DynamicObject[] procs = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(procIds);
        // All nodes of the handled processes, against which process status is judged.
        DynamicObject[] procNodes = FLOW_RU_NODE_ENTITY_SERVICE.queryAllNodeByProcIds(procIds.stream().toArray(Long[]::new));
        Map<Long, List<DynamicObject>> procNodesMap = Arrays.stream(procNodes).collect(Collectors.groupingBy(k -> k.getLong("flowruproc_id"), Collectors.toList()));
        Arrays.stream(procs).forEach(proc -> {
            // The workflow type read from the process selects the text of the sole-handler
            // refusal.
            String workFlowType = proc.getString("workflowtype");
            List<DynamicObject> currProcHandleNodes = handleProcNodesMap.get(proc.getLong("id"));
            currProcHandleNodes.stream().forEach(node -> {
                List<DynamicObject> currNodeHandleRoles = nodeIdRoleMap.get(node.getLong("id"));
                for (DynamicObject currRole : currNodeHandleRoles) {
                    // The role came from a handled task, so this list is present.
                    List<DynamicObject> tasks = roleIdHandleTaskMap.get(currRole.getLong("id"));
                    // Computed once per role from the role's handled tasks and reused for each
                    // dto.
                    Set<Long> needExpriedTaskIdSet = getNeedExpriedTaskSet(tasks, handlerParamDTOMap, taskIdIndicatorMap);
                    for (DynamicObject task : tasks) {
                        // Any other operation skips task and role status assembly in this
                        // overload.
                        if (HRStringUtils.equals("delHandlerCross", operation)) {
                            List<AssignHandlerParamDTO> taskIndDtos = handlerParamDTOMap.get(task.getLong("id"));
                            for (AssignHandlerParamDTO dto : taskIndDtos) {
                                // Hand type 2 runs the checks below. Any other hand type is
                                // accepted without them.
                                if (dto.getHandType() == 2) {
                                    // Counts how many tasks of the role that hold this indicator
                                    // are about to expire. Example: with indicator X on tasks t1
                                    // and t2 and only t1 expiring, the count is 1 of 2 and the
                                    // delete is allowed. With both expiring it is 2 of 2 and the
                                    // delete is refused below.
                                    Map<Long, List<DynamicObject>> indDtoMap = roleIdIndicatorIndTaskMap.get(currRole.getLong("id"));
                                    Set<Long> currRoleIndTaskSet = CollectionUtil.newSet(16);
                                    int needExpriedCount = 0;
                                    if (indDtoMap != null) {
                                        currRoleIndTaskSet = indDtoMap.get(dto.getIndicatorId()).stream().map(e -> e.getLong("rutask_id"))
                                                .collect(Collectors.toSet());
                                        for (Long indTask : currRoleIndTaskSet) {
                                            if (needExpriedTaskIdSet.contains(indTask)) {
                                                needExpriedCount++;
                                            }
                                        }
                                    }
                                    // A co-task is refused. continue moves to the next dto and
                                    // skips status assembly for this one.
                                    if (task.getBoolean("iscotask")) {
                                        Object[] args = getArgs(roleActevalObjOp, dto);
                                        checkCoTask(args, errorInfos, task, dto, null);
                                        continue;
                                    } else {//检查角色状态
                                        // A role in a status other than running, pending or not
                                        // active refuses the delete.
                                        if (!getCanRoleStatus().contains(currRole.getString("rolestatus"))) {
                                            DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
                                            Object[] args = {actEvaObj != null ? actEvaObj.getString("person.name") : "",
                                                    actEvaObj != null ? actEvaObj.getString("person.number") : "",
                                                    (roleDefOp.get(currRole.getLong("id"))), FlowRuRoleStatusEnum
                                                    .getFlowRuRoleStatusByCode(currRole.getString("rolestatus"))
                                                    .getText()};
                                            String errMessage = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("制定对象{0}（工号：{1}）：当前节点下角色“{2}”的状态为“{3}”，不支持删除制定人。", "FlowHandlerBatchDomainService_23", "opmc-pbs-business", args));
                                            // For type "2" the evaluation text replaces the
                                            // terminology-adjusted text.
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
                                        // Processed or returned tasks cannot lose an indicator.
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
                                        // && binds before ||, so the dto is refused in two cases:
                                        // when every task holding the indicator expires, or when
                                        // no handled task of the role expires and exactly one task
                                        // holds the indicator. With no rows for the role both
                                        // counts are 0, so the first test holds.
                                        if (needExpriedCount == currRoleIndTaskSet.size() || needExpriedTaskIdSet.size() == 0 && currRoleIndTaskSet.size() == 1) {
                                            String errMessage = "";
                                            DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
                                            Object[] args = {(taskHandlerNames.get(task.getLong("handler_id")) != null ? taskHandlerNames.get(task.getLong("handler_id")).get("name") : ""),
                                                    (taskHandlerNames.get(task.getLong("handler_id")) != null ? taskHandlerNames.get(task.getLong("handler_id")).get("number") : ""),
                                                    actEvaObj != null ? actEvaObj.getString("person.name") : "",
                                                    indicatorMap.get(dto.getIndicatorId()) != null ? indicatorMap.get(dto.getIndicatorId()).getString("indctrname") : "",
                                                    roleDefOp.get(currRole.getLong("id"))};
                                            // The text depends on the process's workflow type. For
                                            // a type other than "1" or "2" the message stays
                                            // empty.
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
                                        // Success entry. The role id is taken from the first dto
                                        // of this task.
                                        AssignHandlerVO retVo = new AssignHandlerVO();
                                        retVo.setId(dto.getId());
                                        retVo.setIndicatorId(dto.getIndicatorId());
                                        retVo.setTaskId(task.getLong("id"));
                                        retVo.setRoleId(handlerParamDTOMap.get(task.getLong("id")).get(0).getRoleId());
                                        retVo.setSucess(Boolean.TRUE);
                                        retVo.setErrorMessage("");
                                        errorInfos.add(retVo);
                                    }
                                } else {
                                    // Dtos of other hand types are reported as successful without
                                    // checks.
                                    AssignHandlerVO retVo = new AssignHandlerVO();
                                    retVo.setId(dto.getId());
                                    retVo.setIndicatorId(dto.getIndicatorId());
                                    retVo.setTaskId(task.getLong("id"));
                                    retVo.setRoleId(handlerParamDTOMap.get(task.getLong("id")).get(0).getRoleId());
                                    retVo.setSucess(Boolean.TRUE);
                                    retVo.setErrorMessage("");
                                    errorInfos.add(retVo);
                                }
                                // On a cross node only roles with the same setno as this role
                                // count as siblings. Otherwise all roles of the node do.
                                if (node.getBoolean("iscrossnode")) {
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
                // Runs after all handled roles of the node are processed, so their new statuses
                // count.
                assembleNodeStatus(node, currNodeHandleRoles, nodeRoleMap.get(node.getLong("id")));
            });
            assembleProcStatus(proc, currProcHandleNodes, procNodesMap.get(proc.getLong("id")));
        });
        // Every loaded node and process is handed back for saving and for the process run, whether
        // changed or not.
        handleNodes.addAll(Arrays.asList(nodes));
        handleProcs.addAll(Arrays.asList(procs));
    }

    /**
     * Adds handlers to roles of a started process without indicator handling. Each role may have
     * at most one dto. Existing expired or pending tasks of requested handlers are reused, live
     * duplicates are refused, and handlers without a task get a new one.
     */
    public List<AssignHandlerVO> addHandlerAfterStartProcess(List<AssignHandlerParamDTO> dtos) {
        List<AssignHandlerVO> errorInfos = new ArrayList<>();
        //获取所有流程角色的id
        List<Long> roleIds = dtos.stream().map(r -> r.getRoleId()).collect(Collectors.toList());
        //获取所有的规则id
        Set<Long> actevaObjs = dtos.stream().map(e -> e.getActevaObj()).collect(Collectors.toSet());
        //角色参数
        Map<Long, AssignHandlerParamDTO> handlerParamDTOMap = dtos.stream().collect(Collectors.toMap(k -> k.getRoleId(), v -> v));
        //获取流程类型
        Set<String> workflowType = dtos.stream().map(e -> e.getWorkFlowType()).collect(Collectors.toSet());
        //获取所有流程角色对象
        DynamicObject[] roles = queryRolesByIds(roleIds);
        //查询当前节点的任务-操作员与协同可操作
        String properties = "id, taskstatus, updatestatustime, modifier, modifytime, flowrurole_id, handler, activity, flowruproc.workflowtype,hosttask.id";
        // Every task of the requested roles, used for duplicate checks and role status.
        DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.query(properties, new QFilter("flowrurole_id", "in", roleIds).toArray());
        Map<Long, List<DynamicObject>> roleIdAllTaskMap = Arrays.stream(tasks).collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"),Collectors.toList()));
        // Taken from the first task only. The cooperator lookup below assumes all roles share this
        // activity and type.
        Long activityId=Arrays.stream(tasks).map(task -> task.getLong("activity")).findFirst().orElse(0L);
        String workflowtype=Arrays.stream(tasks).map(task -> task.getString("flowruproc.workflowtype")).findFirst().orElse("");
        //获取流程角色与流程业务规则id的MAP
        Map<Long, DynamicObject> roleActevalObjOp = getActevalObjByPks(actevaObjs);
        //获取流程角色的编码
        Map<Long, String> roleDefOp = getRoleDefOp(Arrays.asList(roles));
        //查询协同操作员
        List<Long> handlerIds = dtos.stream().flatMap(dto -> dto.getHandlerIds().stream()).collect(Collectors.toList());
        // Handler id to cooperating user ids.
        Map<Long, List<Long>> coOperatorMap = EPA_ACTEVAOBJ_SERVICE.getCooperator(activityId, handlerIds, workflowtype);
        List<Long> coOperatorList = coOperatorMap.values().stream().flatMap(item -> item.stream()).collect(Collectors.toList());
        // Cooperators are added to the id list so that their names are loaded with the handlers'
        // names.
        handlerIds.addAll(coOperatorList);
        Map<Long, Map<String, String>> handlerNames = getHandlerNames(handlerIds);
        //获取所有需要新增的操作员(加签逻辑校验并获取)
        List<DynamicObject> handlerTask = getAddHandlerTasks(handlerParamDTOMap, roles, roleIdAllTaskMap, roleActevalObjOp, roleDefOp,handlerNames,errorInfos);
        //处理协同操作，并获取本次处理的所有任务
        this.dealCoOperatorTasks(handlerTask, coOperatorMap);
        //待更新的角色
        Set<Long> handRoleIds = handlerTask.stream().map(e -> e.getLong("flowrurole_id")).collect(Collectors.toSet());
        // Only roles that got a task are updated.
        DynamicObject[] handRoles = Arrays.stream(roles).filter(e -> handRoleIds.contains(e.getLong("id"))).toArray(DynamicObject[]::new);
        List<DynamicObject> handleNodes = new ArrayList<>();
        List<DynamicObject> handleProcs = new ArrayList<>();
        // The role-keyed dto map is read only for "delHandler" inside assembleStatus, so it has no
        // effect on this add.
        assembleStatus(handlerTask.stream().toArray(DynamicObject[]::new), roleIdAllTaskMap, handRoles, handleNodes, handleProcs, handlerParamDTOMap, roleActevalObjOp, roleDefOp, "addHandler",handlerNames,workflowType,errorInfos);

        // Calls the entity services' marking methods on the handled roles and tasks before the
        // transaction, so the saves below write whatever these methods set.
        FLOW_RU_ROLE_ENTITY_SERVICE.setRoleIsSetHander(handRoles);
        FLOW_RU_TASK_ENTITY_SERVICE.setTaskModifyStatus(handlerTask.stream().toArray(DynamicObject[]::new));

        // 使用事务
        Exception saveError = null;
        // One required transaction for the task, role, node and process saves.
        TXHandle required = TX.required();
        try {
            DynamicObject[] updateTask = handlerTask.stream().filter(e -> 0L != e.getLong("id")).toArray(DynamicObject[]::new);
            FLOW_RU_TASK_ENTITY_SERVICE.save(updateTask);

            DynamicObject[] addTask = handlerTask.stream().filter(e -> 0L == e.getLong("id")).toArray(DynamicObject[]::new);
            FLOW_RU_TASK_ENTITY_SERVICE.save(addTask);

            FLOW_RU_ROLE_ENTITY_SERVICE.update(handRoles);
            FLOW_RU_NODE_ENTITY_SERVICE.update(handleNodes.stream().toArray(DynamicObject[]::new));
            FLOW_RU_PROC_ENTITY_SERVICE.update(handleProcs.stream().toArray(DynamicObject[]::new));
        } catch (Exception e) {
            LOG.error("addHandlerAfterStartProcess 1 fail:",e);
            required.markRollback();
            saveError = e;
        } finally {
            required.close();
        }
        if (saveError != null) {
            // Dtos not yet reported are marked failed, and nothing is messaged or run.
            return addSaveErrorInfos(dtos, errorInfos, saveError.getMessage());
        }

        // 发送消息
        this.sendMessageAfterHandler(handlerTask, handleProcs);
        // 执行流程任务
        this.runProcessAfterHandler(handleProcs, handleNodes, Arrays.stream(handRoles).collect(Collectors.toList()));

        return errorInfos;
    }

    /**
     * 处理协同操作
     * @param handlerTask  操作员任务
     * @param coOperatorMap 协同操作员集合
     */
    private void dealCoOperatorTasks(List<DynamicObject> handlerTask, Map<Long, List<Long>> coOperatorMap) {
        //添加操作员任务，可能已经配置协同，任务已经生成
        List<DynamicObject> newAddTasks = handlerTask.stream().filter(task -> 0L == task.getLong("id")).collect(Collectors.toList());

        //去除新增的操作员任务。原始任务更新，查找所有相关任务
        handlerTask.removeAll(newAddTasks);
        //查询主任务关联的所有协同任务
        List<Long> hostTaskIds = handlerTask.stream().map(task -> task.getLong("id")).collect(Collectors.toList());
        // Loads, by the existing task ids, the host-and-co-task records the entity service
        // returns.
        List<DynamicObject> coTasks = Arrays.stream(FLOW_RU_TASK_ENTITY_SERVICE.queryHostTaskAndCoTaskByIds(hostTaskIds)).collect(Collectors.toList());

        //重置处理任务集合
        if (CollectionUtils.isNotEmpty(coTasks)) {
            // When that query finds records, the existing tasks in the list are replaced by the
            // loaded ones.
            handlerTask.clear();
            handlerTask.addAll(coTasks);
        }

        // New tasks are added back after the swap, so they stay in the list.
        handlerTask.addAll(newAddTasks);
        //操作员为key
        Map<Long, DynamicObject> handlerTaskMap = handlerTask.stream().collect(Collectors.toMap(a -> {
            Object handler = a.get("handler");
            long handlerId = 0L;
            if (handler instanceof Long) {
                handlerId = (Long) handler;
            }else if (handler instanceof DynamicObject) {
                handlerId = ((DynamicObject)handler).getLong("id");
            }
            return handlerId;
        }, v -> v, (oldValue, newValue) -> oldValue));

        // Fields not copied from host to co-task: identity, host link, handler, and the replace,
        // delete and batch markers. They are either set below or left empty.
        Set<String> ignoreKeys = new HashSet<>(Arrays.asList("id", "hosttask", "handler","isreplace","isdeleteop", "batchno"));
        List<DynamicObject> newCoTasks = new ArrayList<>(10);
        coOperatorMap.forEach((userId, coOperatorIds) -> {
            // A user who has no task in this batch gets no co-tasks.
            if (!handlerTaskMap.containsKey(userId)) {
                return;
            }

            DynamicObject hostTask = handlerTaskMap.get(userId);
            coOperatorIds.forEach(coUserId -> {
                // A cooperator who already has a task in the list gets no new co-task.
                DynamicObject coTask = handlerTaskMap.get(coUserId);
                if (HRObjectUtils.isEmpty(coTask)) {
                    // 新生成协同任务
                    coTask = FLOW_RU_TASK_ENTITY_SERVICE.generateEmptyDynamicObject();
                    HRDynamicObjectUtils.copy(hostTask, coTask, ignoreKeys);
                    coTask.set("handler", coUserId);
                    coTask.set("hosttask", hostTask);
                    coTask.set("iscotask", Boolean.TRUE);
                    newCoTasks.add(coTask);
                }
            });
        });

        // Co-tasks are appended last and saved as new tasks because their id is 0.
        handlerTask.addAll(newCoTasks);
    }

    /**
     * 流程已经开始后的删除处理人
     * @param dtos 删除对象
     */
    public List<AssignHandlerVO> deleteHandlerAfterStartProcess(List<AssignHandlerParamDTO> dtos) {
        // Removes whole tasks, one dto per task id. Status assembly expires accepted tasks of
        // roles in running, pending or not-active status and flags them as deleted. Refused tasks
        // keep their state.
        List<AssignHandlerVO> errorInfos = new ArrayList<>();
        //获取所有流程任务的id
        List<Long> taskIds = dtos.stream().map(e->e.getTaskId()).collect(Collectors.toList());
        //获取所有的规则id
        Set<Long> actevaObjs = dtos.stream().map(e -> e.getActevaObj()).collect(Collectors.toSet());
        //获取流程类型
        Set<String> workflowType = dtos.stream().map(e -> e.getWorkFlowType()).collect(Collectors.toSet());
        //获取所有流程任务对象
        Map<Long, AssignHandlerParamDTO> handlerParamDTOMap = dtos.stream().collect(Collectors.toMap(k -> k.getTaskId(), v -> v));
        // The tasks to delete, with their handler read as "handler_id".
        DynamicObject[] handleTasks = FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByIds(taskIds);
        Set<Long> handRoleIds = Arrays.stream(handleTasks).map(e -> e.getLong("flowrurole_id")).collect(Collectors.toSet());
        DynamicObject[] roles = FLOW_RU_ROLE_ENTITY_SERVICE.queryByRuRoleIds(handRoleIds.stream().collect(Collectors.toList()));
        List<DynamicObject> handleNodes = new ArrayList<>();
        List<DynamicObject> handleProcs = new ArrayList<>();
        // A batch containing workflow type "3" loads interview objects for every dto, otherwise
        // evaluation objects.
        Map<Long, DynamicObject> roleActevalObjOp = workflowType.contains("3") ?getInterviewObjByPks(actevaObjs):getActevalObjByPks(actevaObjs);
        //获取流程角色的编码
        Map<Long, String> roleDefOp = getRoleDefOp(Arrays.asList(roles));
        //获取所有操作员姓名
        Map<Long, Map<String, String>> taskHandlerNames = getTaskHandlerNames(Arrays.stream(handleTasks).map(e -> e.getLong("handler_id")).collect(Collectors.toSet()));
        //查询该流程角色下的所有操作员与协同任务，用于检查是否可以删除
        DynamicObject[] roleTasks = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalSpecifyTaskByRoleIds(handRoleIds.stream().collect(Collectors.toList()));
        // Role tasks keyed through "flowrurole.id", since the original-task query returns the role
        // as a reference.
        Map<Long, List<DynamicObject>> roleIdAllTaskMap = Arrays.stream(roleTasks).collect(Collectors.groupingBy(k -> k.getLong("flowrurole.id"),Collectors.toList()));
        // Checks and status changes for each task happen here. Refused tasks are skipped before
        // their status is touched.
        assembleStatus(handleTasks, roleIdAllTaskMap, roles, handleNodes, handleProcs, handlerParamDTOMap, roleActevalObjOp, roleDefOp, "delHandler",taskHandlerNames,workflowType,errorInfos);

        FLOW_RU_TASK_ENTITY_SERVICE.setTaskModifyStatus(handleTasks);

        //删除操作员时，需要将相关的协同任务置为失效
        List<Long> hostTaskIds = Arrays.stream(handleTasks).filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode()))
            .map(task-> task.getLong("id")).collect(Collectors.toList());
        // Co-tasks of expired handled tasks are expired with them.
        DynamicObject[] coTasks = FLOW_RU_TASK_ENTITY_SERVICE.queryCoTasksByIds(hostTaskIds);
        WorkflowUtils.updateTaskStatus(coTasks, FlowRuTaskStatusEnum.EXPIRED.getCode());

        // Saves tasks, co-tasks, roles, nodes and processes together.
        TXHandle required = TX.required();
        try {
            FLOW_RU_TASK_ENTITY_SERVICE.save(handleTasks);
            FLOW_RU_TASK_ENTITY_SERVICE.save(coTasks);
            FLOW_RU_ROLE_ENTITY_SERVICE.update(roles);
            FLOW_RU_NODE_ENTITY_SERVICE.update(handleNodes.stream().toArray(DynamicObject[]::new));
            FLOW_RU_PROC_ENTITY_SERVICE.update(handleProcs.stream().toArray(DynamicObject[]::new));
        } catch (Exception e) {
            LOG.error("deleteHandlerAfterStartProcess 1 fail:",e);
            required.markRollback();
        } finally {
            required.close();
        }
        // Runs the process with every loaded role after the transaction.
        this.runProcessAfterHandler(handleProcs, handleNodes, Arrays.stream(roles).collect(Collectors.toList()));

        // Only refusals, and successes of hand-type 2 dtos, are in the list. Other dtos get no
        // entry here.
        return errorInfos;
    }

    /**
     * 流程已经开始后的修改处理人
     * */
    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<AssignHandlerParamDTO> dtos) {
        // Replaces the handler of existing tasks. New handlers are added as tasks on the role,
        // then deleteHandlerAfterStartProcess removes the old tasks for dtos that were neither
        // refused nor already satisfied.
        List<AssignHandlerVO> errorInfos = new ArrayList<>();

        //待删除任务集合处理
        Map<Long, AssignHandlerParamDTO> handlerParamDTOMap = dtos.stream().collect(Collectors.toMap(k -> k.getTaskId(), v -> v));
        //获取所有流程角色的id
        Set<Long> roleIds = dtos.stream().map(r -> r.getRoleId()).collect(Collectors.toSet());
        //获取所有的规则id
        Set<Long> actevaObjs = dtos.stream().map(e -> e.getActevaObj()).collect(Collectors.toSet());
        //获取流程类型
        Set<String> workflowType = dtos.stream().map(e -> e.getWorkFlowType()).collect(Collectors.toSet());
        //获取所有流程任务对象
        List<Long> handleTaskIds = dtos.stream().map(e -> e.getTaskId()).collect(Collectors.toList());
        // Original task records, where the handler is a reference read as "handler.id".
        DynamicObject[] handleTasks = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalTasksByIds(handleTaskIds);
        // 获取所有流程角色对象
        DynamicObject[] roles = queryRolesByIds(roleIds.stream().collect(Collectors.toList()));
        //流程角色集合
        Map<Long, DynamicObject> roleIdMap = Arrays.stream(roles).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        //查询当前节点的任务-操作员与协同可操作
        String properties = "id, taskstatus, updatestatustime, modifier, modifytime, flowrurole_id, handler, activity, flowruproc.workflowtype,hosttask.id";
        // Every task of the affected roles, for duplicate checks and role status.
        DynamicObject[] roleAlltasks = FLOW_RU_TASK_ENTITY_SERVICE.query(properties, new QFilter("flowrurole_id", "in", roleIds).toArray());
        Map<Long, List<DynamicObject>> roleIdAllTaskMap = Arrays.stream(roleAlltasks).collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"),Collectors.toList()));
        //获取流程角色与流程业务规则id的MAP
        Map<Long, DynamicObject> roleActevalObjOp = workflowType.contains("3") ?getInterviewObjByPks(actevaObjs):getActevalObjByPks(actevaObjs);
        //获取协作筛选需要的流程活动id及工作流类型(所有角色对应的任务都是同一个活动id)
        Long activityId=Arrays.stream(roleAlltasks).map(task -> task.getLong("activity")).findFirst().orElse(0L);
        // Read from the first task only, as in the add path.
        String workflowtype=Arrays.stream(roleAlltasks).map(task -> task.getString("flowruproc.workflowtype")).findFirst().orElse("");
        //获取流程角色的编码
        Map<Long, String> roleDefOp = getRoleDefOp(Arrays.asList(roles));
        //查询协同操作员
        List<Long> handlerIds = dtos.stream().flatMap(dto -> dto.getHandlerIds().stream()).collect(Collectors.toList());
        // Handler id to cooperating user ids.
        Map<Long, List<Long>> coOperatorMap = EPA_ACTEVAOBJ_SERVICE.getCooperator(activityId, handlerIds, workflowtype);
        List<Long> coOperatorList = coOperatorMap.values().stream().flatMap(item -> item.stream()).collect(Collectors.toList());
        handlerIds.addAll(coOperatorList);
        Map<Long, Map<String, String>> handlerNames = getHandlerNames(handlerIds);
        //获取所有需要新增的任务(加签逻辑校验并获取)
        Map<Long, Map<String, String>> taskHandlerNames = getTaskHandlerNames(Arrays.stream(handleTasks).map(e -> e.getLong("handler.id")).collect(Collectors.toSet()));
        // Refused dtos, and dtos whose own task is reused as it is, are removed from dtos here, so
        // the later delete does not touch them.
        List<DynamicObject> handlerTasks = getModifyHandlerTasks(handlerParamDTOMap,dtos, handleTasks, roleIdMap, roleIdAllTaskMap, roleActevalObjOp, roleDefOp, handlerNames, taskHandlerNames,errorInfos);
        //处理协同操作，并获取本次处理的所有任务
        this.dealCoOperatorTasks(handlerTasks, coOperatorMap);

        //待更新的角色
        Set<Long> handRoleIds = handlerTasks.stream().map(e -> e.getLong("flowrurole_id")).collect(Collectors.toSet());
        DynamicObject[] handRoles = Arrays.stream(roles).filter(e -> handRoleIds.contains(e.getLong("id"))).toArray(DynamicObject[]::new);
        List<DynamicObject> handleNodes = new ArrayList<>();
        List<DynamicObject> handleProcs = new ArrayList<>();
        // Status is computed as an add. The dto map, keyed by task id, is not read for that
        // operation.
        assembleStatus(handlerTasks.stream().toArray(DynamicObject[]::new), roleIdAllTaskMap, handRoles, handleNodes, handleProcs, handlerParamDTOMap, roleActevalObjOp, roleDefOp, "addHandler",taskHandlerNames,workflowType,errorInfos);


        // Marks roles and tasks before the transaction so the saves write the marks.
        FLOW_RU_ROLE_ENTITY_SERVICE.setRoleIsSetHander(handRoles);
        FLOW_RU_TASK_ENTITY_SERVICE.setTaskModifyStatus(handlerTasks.stream().toArray(DynamicObject[]::new));

        // 使用事务
        Exception saveError = null;
        // Required transaction for the add side. The delete side opens its own inside
        // deleteHandlerAfterStartProcess.
        TXHandle required = TX.required();
        try {
            DynamicObject[] updateTask = handlerTasks.stream().filter(e -> 0L != e.getLong("id")).toArray(DynamicObject[]::new);
            FLOW_RU_TASK_ENTITY_SERVICE.save(updateTask);

            DynamicObject[] addTask = handlerTasks.stream().filter(e -> 0L == e.getLong("id")).toArray(DynamicObject[]::new);
            FLOW_RU_TASK_ENTITY_SERVICE.save(addTask);

            FLOW_RU_ROLE_ENTITY_SERVICE.update(handRoles);
            FLOW_RU_NODE_ENTITY_SERVICE.update(handleNodes.stream().toArray(DynamicObject[]::new));
            FLOW_RU_PROC_ENTITY_SERVICE.update(handleProcs.stream().toArray(DynamicObject[]::new));
        } catch (Exception e) {
            LOG.error("modifyHandlerAfterStartProcess 1 fail:",e);
            required.markRollback();
            saveError = e;
        } finally {
            required.close();
        }
        // A failed save leaves the old handlers as they are: no delete pass, messages or process run.
        if (saveError != null) {
            // The delete pass is skipped, so the old handlers keep their tasks.
            return addSaveErrorInfos(dtos, errorInfos, saveError.getMessage());
        }
        //所有相关任务更新完成后，删除所有需要删除的处理人
        List<AssignHandlerVO> delErrorInfos = deleteHandlerAfterStartProcess(dtos).stream().filter(e -> !e.isSucess()).collect(Collectors.toList());
        // The delete call reports its own refusals, and those are added to the result.
        errorInfos.addAll(delErrorInfos);
        Set<Long> delErrorIds = delErrorInfos.stream().map(e -> e.getId()).collect(Collectors.toSet());
        // Dtos still in the trimmed list and not refused by the delete get a success entry.
        dtos.stream().filter(dto -> !delErrorIds.contains(dto.getId())).forEach(dto ->{
            AssignHandlerVO retVo = new AssignHandlerVO();
            retVo.setErrorMessage("");
            retVo.setTaskId(dto.getTaskId());
            retVo.setSucess(Boolean.TRUE);
            retVo.setRoleId(dto.getRoleId());
            errorInfos.add(retVo);
        });
        // 发送消息
        this.sendMessageAfterHandler(handlerTasks, handleProcs);
        // 执行流程任务
        this.runProcessAfterHandler(handleProcs, handleNodes, Arrays.stream(handRoles).collect(Collectors.toList()));

        return errorInfos;
    }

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
        // Overload used by the non-indicator paths. It follows the same walk from process to task
        // as the other overload, but reads original records, with references read as
        // "flowrunode.id" and "flowruproc.id", and assembles status for every handled task except
        // tasks refused in "delHandler".
        Map<Long, List<DynamicObject>> roleIdHandleTaskMap = Arrays.stream(handlerTasks).collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"), Collectors.toList()));
        Map<Long, List<DynamicObject>> nodeIdRoleMap = Arrays.stream(roles).collect(Collectors.groupingBy(r -> r.getLong("flowrunode_id"), Collectors.toList()));
        List<Long> nodeIds = Arrays.stream(roles).map(role -> role.getLong("flowrunode_id")).collect(Collectors.toList());
        // Node id to manual-handling flag, read by assembleRoleTaskStatus for added tasks.
        Map<Long, Boolean> manualopMap = getManualOpMapByRoles(Arrays.stream(roles).collect(Collectors.toList()));

        // Nodes of the handled roles.
        DynamicObject[] nodes = FLOW_RU_NODE_ENTITY_SERVICE.queryByRuNodeIds(nodeIds);
        Map<Long, List<DynamicObject>> handleProcNodesMap = Arrays.stream(nodes).collect(Collectors.groupingBy(r -> r.getLong("flowruproc_id"), Collectors.toList()));

        // All original roles of those nodes, grouped by node for node status and cross-node sets.
        DynamicObject[] nodeRoles = FLOW_RU_ROLE_ENTITY_SERVICE.queryOriginalRolesByNodeIds(nodeIds.stream().toArray(Long[]::new));
        Map<Long, List<DynamicObject>> nodeRoleMap = Arrays.stream(nodeRoles).collect(Collectors.groupingBy(k -> k.getLong("flowrunode.id"), Collectors.toList()));

        List<Long> procIds = Arrays.stream(nodes).map(node -> node.getLong("flowruproc_id")).collect(Collectors.toList());
        DynamicObject[] procs = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(procIds);
        // All original nodes of the processes, grouped by process for process status.
        DynamicObject[] procNodes = FLOW_RU_NODE_ENTITY_SERVICE.queryOriginalAllNodeByProcIds(procIds.stream().toArray(Long[]::new));

        Map<Long, List<DynamicObject>> procNodesMap = Arrays.stream(procNodes).collect(Collectors.groupingBy(k -> k.getLong("flowruproc.id"), Collectors.toList()));

        Arrays.stream(procs).forEach(proc -> {
            List<DynamicObject> currProcHandleNodes = handleProcNodesMap.get(proc.getLong("id"));
            currProcHandleNodes.stream().forEach(node -> {
                List<DynamicObject> currNodeHandleRoles = nodeIdRoleMap.get(node.getLong("id"));
                for (DynamicObject currRole : currNodeHandleRoles) {
                    // 角色下本次处理的任务
                    List<DynamicObject> tasks = roleIdHandleTaskMap.get(currRole.getLong("id"));
                    for (DynamicObject task : tasks) {
                        // 删除处理人时的校验，未通过的任务不再转换状态
                        if (HRStringUtils.equals("delHandler", operation)) {
                            // For "delHandler" the map is keyed by task id, so each task finds its
                            // own dto.
                            AssignHandlerParamDTO dto = handlerParamDTOMap.get(task.getLong("id"));
                            String workFlowType = dto.getWorkFlowType();
                            // Only hand type 2 is checked. Other hand types fall through to status
                            // assembly.
                            if (dto.getHandType() == 2) {
                                // 联合处理任务
                                if (task.getBoolean("iscotask")) {
                                    // A co-task is refused and keeps its status.
                                    Object[] args = getArgs(roleActevalObjOp, dto);
                                    checkCoTask(args, errorInfos, task, dto, null);
                                    continue;
                                } else {
                                    //判断角色里是否还有至少一个任务
                                    Set<Long> roleTaskIds = roleIdAllTaskMap.get(currRole.getLong("id")).stream().filter(e -> !getUnNormalTaskStatus().contains(e.getString("taskstatus"))).collect(Collectors.toSet()).stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
                                    // Removes every task handled in this batch, so deleting two
                                    // handlers of one role in one call is judged as if both were
                                    // gone. Only tasks that are not expired, rejected or pending
                                    // count as still valid.
                                    Set<Long> handleTaskIds = tasks.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
                                    //所有任务排除本次批量任务
                                    roleTaskIds.removeAll(handleTaskIds);
                                    // A role in a status other than running, pending or not active
                                    // refuses the delete.
                                    if (!getCanRoleStatus().contains(currRole.getString("rolestatus"))) {
                                        AssignHandlerVO retVo = new AssignHandlerVO();
                                        DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
                                        Object[] args = new Object[]{actEvaObj != null ? actEvaObj.getString("person.name") : "", actEvaObj != null ? actEvaObj.getString("person.number") : "", roleDefOp.get(currRole.getLong("id")), FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(currRole.getString("rolestatus")).getText()};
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
                                        // Processed or returned tasks cannot be deleted.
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
                                        // Refused when no valid task would remain. Example: with
                                        // role tasks t1 waiting and t2 expired, deleting t1 leaves
                                        // {t1} minus {t1}, which is empty, so t1 is kept.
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
                                        // Accepted: the task continues to status assembly below.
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
                        // needExpriedTaskIdSet is null here. assembleRoleTaskStatus reads it only
                        // for "delHandlerCross".
                        if (node.getBoolean("iscrossnode")) {
                            Map<String, List<DynamicObject>> setnoRoleMap = nodeRoleMap.get(node.getLong("id")).stream().collect(Collectors.groupingBy(k -> k.getString("setno"), Collectors.toList()));
                            assembleRoleTaskStatus(proc, currRole, setnoRoleMap.get(currRole.getString("setno")), node, task, tasks, roleIdAllTaskMap, null, manualopMap, workflowType, operation);
                        } else {
                            assembleRoleTaskStatus(proc, currRole, nodeRoleMap.get(node.getLong("id")), node, task, tasks, roleIdAllTaskMap, null, manualopMap, workflowType, operation);
                        }
                    }
                }
                // Node status is recomputed after all its handled roles are processed.
                assembleNodeStatus(node, currNodeHandleRoles, nodeRoleMap.get(node.getLong("id")));
            });
            assembleProcStatus(proc, currProcHandleNodes, procNodesMap.get(proc.getLong("id")));
        });

        // Every loaded node and process is handed back for saving and for the process run.
        handleNodes.addAll(Arrays.asList(nodes));
        handleProcs.addAll(Arrays.asList(procs));
    }

    /**
     * Sets the task's and the role's status from the role's current status and the operation.
     * Added tasks become waiting, BE_WAITTING or not active; deleted tasks expire with the delete
     * flag set. A role status other than pending, running or not active leaves both unchanged.
     */
    private void assembleRoleTaskStatus(DynamicObject proc, DynamicObject currRole, List<DynamicObject> currNodeRoles, DynamicObject node, DynamicObject task,
                                        List<DynamicObject> tasks, Map<Long, List<DynamicObject>> roleIdAllTaskMap, Set<Long> needExpriedTaskIdSet, Map<Long, Boolean> manualopMap, Set<String> workflowType, String operation) {
        // The current role status picks the branch.
        switch (FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(currRole.getString("rolestatus"))) {
            case PENDING:
                // True when the role has no pending task left once the batch's stored pending
                // tasks are discounted.
                boolean isCurrentRoleStatusNormal = isCurrentRoleStatusNormal(currRole, roleIdAllTaskMap, tasks, Boolean.TRUE);
                // The role's turn has come when the process entry list names it.
                if (isTurntoCurrentRole(currRole, proc)) {
                    // 审批节点 ，跨跳删除处理人到达当前角色状态
                    if (HRStringUtils.equals("delHandlerCross", operation) && !needExpriedTaskIdSet.contains(task.getLong("id"))) {
                        // For a cross delete of a task that stays, the batch's pending tasks are
                        // not discounted, so the role stays pending while any of its tasks is
                        // pending.
                        isCurrentRoleStatusNormal = isCurrentRoleStatusNormal(currRole, roleIdAllTaskMap, tasks, Boolean.FALSE);
                    }
                    if (isCurrentRoleStatusNormal) {
                        currRole.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
                    } else {
                        currRole.set("rolestatus", FlowRuRoleStatusEnum.PENDING.getCode());
                    }
                    // An added task on a role whose turn has come starts as BE_WAITTING on a
                    // manual node and as waiting otherwise.
                    if (HRStringUtils.equals("addHandler", operation)) {
                        if (isManualopNode(manualopMap, node)) {
                            task.set("taskstatus", FlowRuTaskStatusEnum.BE_WAITTING.getCode());
                        } else {
                            task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
                        }
                        //增加跳过**指标制定&&指标确认****已处理任务
                        if (!node.getBoolean("iscrossnode") && !workflowType.contains("2")) {
                            assembleIndicatorAuditNodeTaskStaus(roleIdAllTaskMap, node, currRole, task);
                        }
                    }
                    // A deleted task expires, and isdeleteop records that a handler delete caused
                    // it.
                    if (HRStringUtils.equals("delHandler", operation)) {
                        task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                        task.set("isdeleteop", Boolean.TRUE);
                    }
                    if (HRStringUtils.equals("delHandlerCross", operation) && needExpriedTaskIdSet.contains(task.getLong("id"))) {
                        task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                        task.set("isdeleteop", Boolean.TRUE);
                    }
                } else {
                    // 审批节点 ，跨跳删除处理人到达当前角色状态
                    if (HRStringUtils.equals("delHandlerCross", operation) && !needExpriedTaskIdSet.contains(task.getLong("id"))) {
                        isCurrentRoleStatusNormal = isCurrentRoleStatusNormal(currRole, roleIdAllTaskMap, tasks, Boolean.FALSE);
                    }
                    // When it is not the role's turn yet, a role with no remaining pending work
                    // waits as not active and otherwise stays pending. Added tasks are not active.
                    if (isCurrentRoleStatusNormal) {
                        currRole.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
                    } else {
                        currRole.set("rolestatus", FlowRuRoleStatusEnum.PENDING.getCode());
                    }
                    if (HRStringUtils.equals("addHandler", operation)) {
                        task.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
                        //增加跳过**指标制定&&指标确认****已处理任务
                        if (!node.getBoolean("iscrossnode") && !workflowType.contains("2")) {
                            assembleIndicatorAuditNodeTaskStaus(roleIdAllTaskMap, node, currRole, task);
                        }
                    }
                    if (HRStringUtils.equals("delHandler", operation)) {
                        task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                        task.set("isdeleteop", Boolean.TRUE);
                    }
                    if (HRStringUtils.equals("delHandlerCross", operation) && needExpriedTaskIdSet.contains(task.getLong("id"))) {
                        task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                        task.set("isdeleteop", Boolean.TRUE);
                    }
                }
                break;
            // A running role stays running. Added tasks start as waiting, or as BE_WAITTING on a
            // manual node.
            case RUNNING:
                if (HRStringUtils.equals("addHandler", operation)) {
                    if (isManualopNode(manualopMap, node)) {
                        task.set("taskstatus", FlowRuTaskStatusEnum.BE_WAITTING.getCode());
                    } else {
                        task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
                    }
                    //增加跳过**指标制定&&指标确认****已处理任务
                    if (!node.getBoolean("iscrossnode") && !workflowType.contains("2")) {
                        assembleIndicatorAuditNodeTaskStaus(roleIdAllTaskMap, node, currRole, task);
                    }
                }
                if (HRStringUtils.equals("delHandler", operation)) {
                    task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                    task.set("isdeleteop", Boolean.TRUE);
                }
                if (HRStringUtils.equals("delHandlerCross", operation) && needExpriedTaskIdSet.contains(task.getLong("id"))) {
                    task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                    task.set("isdeleteop", Boolean.TRUE);
                }
                currRole.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
                break;
            // A not-active role stays not active, and added tasks are not active too.
            case NOT_ACTIVE:
                if (HRStringUtils.equals("addHandler", operation)) {
                    task.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
                    //增加跳过**指标制定&&指标确认****已处理任务
                    if (!node.getBoolean("iscrossnode") && !workflowType.contains("2")) {
                        assembleIndicatorAuditNodeTaskStaus(roleIdAllTaskMap, node, currRole, task);
                    }
                }
                if (HRStringUtils.equals("delHandler", operation)) {
                    task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                    task.set("isdeleteop", Boolean.TRUE);
                }
                if (HRStringUtils.equals("delHandlerCross", operation) && needExpriedTaskIdSet.contains(task.getLong("id"))) {
                    task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                    task.set("isdeleteop", Boolean.TRUE);
                }
                currRole.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
                break;
            default:
                break;
        }
    }

    /**
     * Looks up users by id. Name and number go through String.valueOf, so a missing value becomes
     * the text "null". The "id" value must be a Long or the cast throws.
     */
    private Map<Long, Map<String, String>> getHandlerNames(List<Long> handlerIds) {
        Map<Long, Map<String, String>> handlerMap = new HashMap<>(16);
        List<Map<String, Object>> handlers = UserServiceHelper.getUserInfoByID(handlerIds);
        handlers.forEach(handler -> {
            Map<String, String> handlerInfo = HRMapUtils.newHashMap();
            handlerInfo.put("name", String.valueOf(handler.get("name")));
            handlerInfo.put("number", String.valueOf(handler.get("number")));
            handlerMap.put(((Long) handler.get("id")), handlerInfo);
        });
        return handlerMap;
    }

    /**
     * Same lookup for a set of ids, used for the handlers of existing tasks.
     */
    private Map<Long, Map<String, String>> getTaskHandlerNames(Set<Long> taskHandlers) {
        Map<Long, Map<String, String>> handlerMap = new HashMap<>(16);
        List<Map<String, Object>> handlers = UserServiceHelper.getUserInfoByID(taskHandlers.stream().collect(Collectors.toList()));
        handlers.stream().forEach(handler -> {
            Map<String, String> handlerInfo = HRMapUtils.newHashMap();
            handlerInfo.put("name", String.valueOf(handler.get("name")));
            handlerInfo.put("number", String.valueOf(handler.get("number")));
            handlerMap.put(((Long) handler.get("id")), handlerInfo);
        });
        return handlerMap;
    }

    //获取被考核对象
    private Map<Long, DynamicObject> getInterviewObjByPks(Set<Long> interObjs) {
        // Interview object id to record, for workflow type "3" batches.
        DynamicObject[] interViewObjs = IEPAActevalobjService.getInstance().getInterviewobjArrayById(interObjs.stream().collect(Collectors.toList()));
        Map<Long, DynamicObject> interViewObjOp = Arrays.stream(interViewObjs).collect(Collectors.toMap(a -> a.getLong("id"), v -> v));
        return interViewObjOp;
    }

    //获取被考核对象
    private Map<Long, DynamicObject> getActevalObjByPks(Set<Long> actevaObjs) {
        // Evaluation object id to record. An id that is not returned has no entry, and callers
        // then fall back to an empty name and number.
        DynamicObject[] actEvaObjs = IEPAActevalobjService.getInstance().getActevalobjArrayById(actevaObjs.stream().collect(Collectors.toList()));
        Map<Long, DynamicObject> actEvaObjOp = Arrays.stream(actEvaObjs).collect(Collectors.toMap(a -> a.getLong("id"), v -> v));
        return actEvaObjOp;
    }

    //获取指标角色
    private Map<Long, String> getRoleDefOp(Collection<DynamicObject> roles) {
        // No roles means no definitions to query.
        if (CollectionUtils.isEmpty(roles)) {
            return Collections.emptyMap();
        }
        List<Long> roleDefIds = roles.stream().map(r -> r.getLong("flowdefrole_id")).collect(Collectors.toList());
        DynamicObject[] roleDefs = FLOW_DEF_ROLE_ENTITY_SERVICE.queryRoleDefByPks(roleDefIds.stream().toArray(Long[]::new));
        Map<Long, String> roleDefOp = Arrays.stream(roleDefs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("rolename")));
        // Maps role id to the name of its role definition. A definition the query does not return
        // gives a null value, which Collectors.toMap rejects with a NullPointerException.
        return roles.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> roleDefOp.get(v.getLong("flowdefrole_id"))));
    }

    private boolean isTurntoCurrentRole(DynamicObject currRole, List<DynamicObject> currNodeRoles) {
        List<DynamicObject> preRoles = currNodeRoles.stream().map(role -> {
            if (Integer.compare(role.getInt("turnoversort"), currRole.getInt("turnoversort")) < 0) {
                return role;
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
        long noFinishRolesCount = preRoles.stream().filter(role -> !HRStringUtils.equals(role.getString("rolestatus"), FlowRuRoleStatusEnum.FINISHED.getCode())).count();
        return noFinishRolesCount > 0 ? Boolean.FALSE : Boolean.TRUE;
    }

    /**
     * It is the role's turn when the process's entryentity names the role.
     */
    private boolean isTurntoCurrentRole(DynamicObject currRole, DynamicObject proc) {
        DynamicObjectCollection entrys = proc.getDynamicObjectCollection("entryentity");
        // Each process entry is expected to reference a role.
        Set<Long> currRoleIdSet = entrys.stream().map(e -> e.getDynamicObject("ruroleid").getLong("id")).collect(Collectors.toSet());
        return currRoleIdSet.contains(currRole.getLong("id"));
    }

    /**
     * Decides whether the role can leave pending status by checking whether any of its pending
     * tasks remain.
     */
    private boolean isCurrentRoleStatusNormal(DynamicObject currRole, Map<Long, List<DynamicObject>> roleIdAllTaskMap, List<DynamicObject> tasks, boolean isNeedRemove) {
        //当前角色原始的任务
        List<DynamicObject> currRoleTasks = roleIdAllTaskMap.get(currRole.getLong("id"));
        //当前角色所属节点的所有任务
        Set<Long> pendingTaskIds = tasks.stream().map(e -> {
            // Only stored tasks (non-zero id) that are pending count as batch tasks to discount.
            if (0 != e.getLong("id") && HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(), e.getString("taskstatus"))) {
                return e.getLong("id");
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toSet());
        //当前角色原始任务
        Set<Long> pendingRoleTaskIds = currRoleTasks.stream().map(e -> {
            // The role's own pending tasks, from the baseline load.
            if (HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(), e.getString("taskstatus"))) {
                return e.getLong("id");
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toSet());
        //移除掉删除的待生效任务，用于判断工作流的状态
        if (isNeedRemove) {
            // Example: role tasks t1 pending and t2 waiting, batch {t1 pending}. Discounting
            // leaves none, so the role is normal; without discounting {t1} remains and it is not.
            pendingRoleTaskIds.removeAll(pendingTaskIds);
        }
        return pendingRoleTaskIds.size() > 0 ? Boolean.FALSE : Boolean.TRUE;
    }

    /**
     * The node must be in manualopMap, otherwise unboxing the missing value throws.
     */
    private boolean isManualopNode(Map<Long, Boolean> manualopMap, DynamicObject node) {
        return manualopMap.get(node.getLong("id"));
    }

    /**
     * A node counts as normal when none of its roles is pending.
     */
    private boolean isCurrentNodeStatusNormal(List<DynamicObject> currNodeRoles) {
        long abnormalRoleCount = currNodeRoles.stream().filter(role -> HRStringUtils.equals(FlowRuRoleStatusEnum.PENDING.getCode(), role.getString("rolestatus"))).count();
        return abnormalRoleCount > 0 ? Boolean.FALSE : Boolean.TRUE;

    }

    /**
     * A process counts as normal when none of its nodes is pending.
     */
    private boolean isProcStatusNormal(DynamicObject[] procNodes) {
        return Arrays.stream(procNodes).filter(node -> HRStringUtils.equals(FlowRuNodeStatusEnum.PENDING.getCode(), node.getString("nodestatus"))).count() > 0 ? Boolean.FALSE : Boolean.TRUE;
    }

    /**
     * An empty role list counts as not active, since 0 equals 0.
     */
    private boolean isCurrentNodeStatusNoActive(List<DynamicObject> currNodeRoles) {
        return currNodeRoles.size() == currNodeRoles.stream().filter(role -> HRStringUtils.equals(FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), role.getString("rolestatus"))).count() ? Boolean.TRUE : Boolean.FALSE;

    }

    //任务是否跳转
    private boolean isTaskJump(Long procId, Long handler) {
        // True when the entity service's audit-node count for this process and handler is above
        // zero.
        return FLOW_RU_TASK_ENTITY_SERVICE.countAuditNodeHandlerProceedOrRollBackTasks(procId, handler) > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    //指标审批
    private void assembleIndicatorAuditNodeTaskStaus(Map<Long, List<DynamicObject>> roleIdAllTaskMap, DynamicObject node, DynamicObject currRole, DynamicObject task) {
        // On a node whose type is INDICATOR_FORMULATE or INDICATOR_CONFIRM, a new task for a role
        // that already has a processed task is expired.
        if (indicatorWorkflowFlowOutNodeType.contains(node.getLong("flownodedef.nodetype.id")) &&
                roleIdAllTaskMap.get(currRole.getLong("id")).stream().filter(e -> HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), e.getString("taskstatus"))).count() > 0) {
            task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());

        }

        // On an INDICATOR_AUDIT node the role definition's outflow decides. FIRST_SUBMIT expires
        // the task once any role task is processed. SET_OUT_NUM expires it once processed tasks
        // reach flowdefrole.minnum; example: with minimum 2, two processed tasks expire it and one
        // does not.
        if (NodeTypeConstants.INDICATOR_AUDIT.equals(node.getLong("flownodedef.nodetype.id"))) {
            switch (FlowDefRoleOutEnum.getOutEnumByCode(currRole.getString("flowdefrole.outflow"))) {
                case FIRST_SUBMIT:
                    if (roleIdAllTaskMap.get(currRole.getLong("id")).stream().filter(e -> HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), e.getString("taskstatus"))).count() > 0) {
                        task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                    }
                    break;
                case SET_OUT_NUM:
                    if (roleIdAllTaskMap.get(currRole.getLong("id")).stream().filter(e -> HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), e.getString("taskstatus"))).count()
                            >= currRole.getInt("flowdefrole.minnum")) {
                        task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                    }
                    break;
                default:
            }
            // When the node's sameauditjump flag is set and isTaskJump is true, the task becomes
            // processed, overriding an expiry set above. The handler id is read from the
            // reference, or from the plain "handler" value on a generated task.
            if (node.getBoolean("flownodedef.sameauditjump") && isTaskJump(node.getLong("flowruproc_id"),
                    ((task.getLong("handler.id") == 0) ? task.getLong("handler") : task.getLong("handler.id")))) {    //流转待生效同节点跳转
                task.set("taskstatus", FlowRuTaskStatusEnum.PROCESSED.getCode());
            }
        }
    }

    /**
     * Recomputes node status from all roles of the node, with the handled roles swapped in so
     * their new statuses count.
     */
    private void assembleNodeStatus(DynamicObject node, List<DynamicObject> currNodeHandleRoles, List<DynamicObject> currNodeRoles) {
        Set<Long> currNodeHandleRoleIds = currNodeHandleRoles.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> currNodeHandleRoleMap = currNodeHandleRoles.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        List<DynamicObject> delList = new ArrayList<>();
        List<DynamicObject> addList = new ArrayList<>();
        //替换
        currNodeRoles.stream().forEach(r -> {
            if (currNodeHandleRoleIds.contains(r.getLong("id"))) {
                delList.add(r);
                addList.add(currNodeHandleRoleMap.get(r.getLong("id")));
            }
        });
        // The swap edits the list held in nodeRoleMap, so later reads of that node's roles in the
        // same call see the handled records.
        currNodeRoles.removeAll(delList);
        currNodeRoles.addAll(addList);
        // A pending node becomes running when no role is pending, then not active when every role
        // is not active. A not-active node becomes running when nothing is pending and some role
        // is active, or falls back to pending when a role is pending. Other node statuses stay.
        switch (FlowRuNodeStatusEnum.getFlowRuNodeStatusByCode(node.getString("nodestatus"))) {
            case PENDING:
                if (isCurrentNodeStatusNormal(currNodeRoles)) {
                    node.set("nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                    if (isCurrentNodeStatusNoActive(currNodeRoles)) {
                        node.set("nodestatus", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
                    }
                }
                break;
            case NOT_ACTIVE:
                if (isCurrentNodeStatusNormal(currNodeRoles)) {
                    if (!isCurrentNodeStatusNoActive(currNodeRoles)) {
                        node.set("nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                    }
                } else {
                    node.set("nodestatus", FlowRuNodeStatusEnum.PENDING.getCode());
                }
                break;
            default:
        }
    }

    /**
     * Swaps the handled nodes into the process's node list, then a pending process becomes running
     * when none of its nodes is pending. Any other process status is left as it is.
     */
    private void assembleProcStatus(DynamicObject proc, List<DynamicObject> currProcHandleNodes, List<DynamicObject> currProcNodes) {
        Set<Long> currProcHandleNodeIds = currProcHandleNodes.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> currProcHandleNodeMap = currProcHandleNodes.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        List<DynamicObject> delList = new ArrayList<>();
        List<DynamicObject> addList = new ArrayList<>();
        //替换
        currProcNodes.stream().forEach(r -> {
            if (currProcHandleNodeIds.contains(r.getLong("id"))) {
                delList.add(r);
                addList.add(currProcHandleNodeMap.get(r.getLong("id")));
            }
        });
        currProcNodes.removeAll(delList);
        currProcNodes.addAll(addList);
        switch (FlowRuProcStatusEnum.getFlowRuProcStatusByCode(proc.getString("procstatus"))) {
            case PENDING:
                if (isProcStatusNormal(currProcNodes.stream().toArray(DynamicObject[]::new))) {
                    proc.set("procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
                }
            default:
        }
    }

    /**
     * 有效的工作流任务状态
     */
    private HashSet<String> getValidTaskStatus() {
        // Statuses in which a task counts as live for duplicate-handler checks; expired and
        // pending are not among them. A new set is built on each call.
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
        // Role statuses that allow handler changes. Any other role status refuses the dto.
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
        // Task statuses that block deleting a handler.
        return new HashSet<>(Arrays.asList(
                FlowRuTaskStatusEnum.PROCESSED.getCode(),
                FlowRuTaskStatusEnum.RETURNED.getCode()
        ));
    }

    /**
     * 已处理、已过期、已拒绝和已退回任务
     */
    private HashSet<String> getNotModifyTaskStatus() {
        // Task statuses that block changing a handler.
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
        // Task statuses not counted as a remaining valid handler in the sole-handler check.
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
        // Node statuses that runProcessAfterHandler skips.
        return new HashSet<>(Arrays.asList(
                FlowRuNodeStatusEnum.FINISHED.getCode(),
                FlowRuNodeStatusEnum.EXPIRED.getCode()
        ));
    }

    /**
     * 可运行的工作流流程状态
     */
    private HashSet<String> getCanRunProcStatus() {
        // Process statuses that runProcessAfterHandler advances.
        return new HashSet<>(Arrays.asList(
                FlowRuProcStatusEnum.RUNNING.getCode(),
                FlowRuProcStatusEnum.PENDING.getCode()
        ));
    }

    /**
     * 运行中的工作流角色状态
     */
    private HashSet<String> getCanRunRoleStatus() {
        // Only running roles are advanced.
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
        // Dtos refused here are collected and removed from modifyHandlerDtos at the end, so the
        // caller's later delete pass skips them.
        List<AssignHandlerParamDTO> delTaskDtos = new ArrayList<>();
        // Each task comes from a dto's task id, so its dto is in the map.
        for (DynamicObject task : handleTasks) {
            //选择的制定人或者评估人数据
            AssignHandlerParamDTO dto = handlerParamDTOMap.get(task.getLong("id"));
            //工作流类型
            String workFlowType = dto.getWorkFlowType();
            //修改要保留的制定人id
            Set<Long> handlerIdSet = new HashSet<>(dto.getHandlerIds());
            DynamicObject role = roleIdMap.get(dto.getRoleId());
            // The existing task's handler must be in taskHandlerNames to build the co-task
            // message.
            if (task.getBoolean("iscotask")) {
                Object[] args = new Object[]{taskHandlerNames.get(task.getLong("handler.id")).get("name"),
                        taskHandlerNames.get(task.getLong("handler.id")).get("number"),
                        FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus")).getText()};
                checkCoTask(args, errorInfos, task, dto, delTaskDtos);
                // 角色状态不可调整时不允许更新制定人
            } else if (!getCanRoleStatus().contains(role.getString("rolestatus"))) {
                // A role in a blocked status refuses the change.
                AssignHandlerVO retVo = new AssignHandlerVO();
                //评估对象
                DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
                Object[] args = new Object[]{actEvaObj != null ? actEvaObj.getString("person.name") : "",
                        actEvaObj != null ? actEvaObj.getString("person.number") : "", roleDefOp.get(role.getLong("id")), FlowRuRoleStatusEnum
                        .getFlowRuRoleStatusByCode(role.getString("rolestatus")).getText()};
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
                // A task whose status is in the no-modify set refuses the change.
                AssignHandlerVO retVo = new AssignHandlerVO();
                String errMessage = "";
                // A rejected task's message names the evaluated person and the handler. The other
                // blocked statuses name the handler and the status.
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
                // Reuses expired or pending tasks of requested handlers, refuses live duplicates,
                // and keeps the dto's own pending task.
                retHandlerTask.addAll(modifyHandlerExistTasks(aTasks, handlerIdSet, roleActevalObjOp, roleDefOp, dto, modifyHandlerDtos, role, handlerNames, errorInfos));
                // 待生成的任务处理人
                Set<Long> hasTaskHandlers = aTasks.stream().map(e -> e.getLong("handler_id")).collect(Collectors.toSet());
                // Requested handlers with no task of any status in the role get new tasks.
                // Example: with role tasks for u1 and u2 and a request for {u2, u3}, only u3 gets
                // a new task.
                List<Long> noTaskHanders = handlerIdSet.stream().filter(e -> !hasTaskHandlers.contains(e)).collect(Collectors.toList());
                List<DynamicObject> tasks = FLOW_RU_TASK_ENTITY_SERVICE.generateTaskByRuRole(role, noTaskHanders, false);
                // 新增任务
                retHandlerTask.addAll(tasks);
            }
        }
        // Removes the refused dtos from the caller's list.
        if (!CollectionUtils.isEmpty(delTaskDtos)) {
            modifyHandlerDtos.removeAll(delTaskDtos);
        }
        return retHandlerTask;
    }

    /**
     * 不支持调整协办任务.
     */
    private void checkCoTask(Object[] args, List<AssignHandlerVO> errorInfos, DynamicObject task, AssignHandlerParamDTO dto, List<AssignHandlerParamDTO> delTaskDtos) {
        // Builds a refusal for a co-task. args must hold at least the name and number for the
        // message's two placeholders.
        AssignHandlerVO retVo = new AssignHandlerVO();
        String errMessage =
                CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString(
                        "评估人-{0} （工号：{1}）：当前评估任务为协办任务，请使用“设置协办人”操作。", "FlowHandlerBatchDomainService_17", "opmc-pbs-business", args));
        retVo.setId(dto.getId());
        retVo.setRoleId(dto.getRoleId());
        retVo.setHandlerId(task.getLong("handler.id"));
        retVo.setTaskId(dto.getTaskId());
        retVo.setSucess(Boolean.FALSE);
        retVo.setErrorMessage(errMessage);
        errorInfos.add(retVo);
        // When a list is given, the dto is recorded there for removal by the caller.
        if (delTaskDtos != null) {
            delTaskDtos.add(dto);
        }
    }

    /**
     * Reports each dto that has no entry in errorInfos yet as failed, for a batch whose save was
     * rolled back.
     */
    private List<AssignHandlerVO> addSaveErrorInfos(List<AssignHandlerParamDTO> dtos, List<AssignHandlerVO> errorInfos, String errMessage) {
        // Ids of dtos already reported, success or refusal. Those dtos keep their existing entry.
        Set<Long> hasErrorInfoSet = errorInfos.stream().map(e -> e.getId()).collect(Collectors.toSet());
        dtos.stream().filter(dto -> !hasErrorInfoSet.contains(dto.getId())).forEach(dto -> {
            AssignHandlerVO retVo = new AssignHandlerVO();
            retVo.setId(dto.getId());
            retVo.setIndicatorId(dto.getIndicatorId());
            retVo.setTaskId(dto.getTaskId());
            retVo.setRoleId(dto.getRoleId());
            retVo.setSucess(Boolean.FALSE);
            retVo.setErrorMessage(errMessage);
            errorInfos.add(retVo);
        });
        return errorInfos;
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
        // Tasks to save for all accepted roles: reused existing tasks plus generated ones.
        List<DynamicObject> retHandlerTask = new ArrayList<>();
        for (DynamicObject role : roles) {
            // Each role came from a dto's role id, so the map has it.
            AssignHandlerParamDTO dto = handlerParamDTOMap.get(role.getLong("id"));
            Set<Long> handlerIdSet = new HashSet<>(dto.getHandlerIds());
            // A role in a blocked status refuses the add and gets no tasks.
            if (!getCanRoleStatus().contains(role.getString("rolestatus"))) {
                AssignHandlerVO retVo = new AssignHandlerVO();
                //评估对象
                DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
                Object[] args = new Object[]{actEvaObj != null ? actEvaObj.getString("person.name") : "",
                        actEvaObj != null ? actEvaObj.getString("person.number") : "", roleDefOp.get(role.getLong("id")), FlowRuRoleStatusEnum
                        .getFlowRuRoleStatusByCode(role.getString("rolestatus")).getText()};
                String errMessage = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(
                        ResManager.loadKDString("制定对象{0}（工号：{1}）：当前节点下角色“{2}”的状态为“{3}”，不支持添加制定人。", "FlowHandlerBatchDomainService_39", "opmc-pbs-business", args));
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
                // A role with no task gets one new task per requested handler, without duplicate
                // checks.
                if (CollectionUtils.isEmpty(aTasks)) {
                    // 角色下没有任务时直接生成制定任务
                    List<DynamicObject> tasks = FLOW_RU_TASK_ENTITY_SERVICE.generateTaskByRuRole(role, dto.getHandlerIds(), false);
                    retHandlerTask.addAll(tasks);
                } else {
                    // Existing tasks of requested handlers are reused when expired or pending.
                    // Live ones are refused.
                    retHandlerTask.addAll(addHandlerExistTasks(aTasks, handlerIdSet, roleActevalObjOp, roleDefOp, dto, role, handlerNames, errorInfos));
                    //生成新的任务
                    Set<Long> hasTaskHandlers = aTasks.stream().map(e -> e.getLong("handler_id")).collect(Collectors.toSet());
                    // 待生成的任务处理人
                    List<Long> noTaskHanders = handlerIdSet.stream().filter(e -> !hasTaskHandlers.contains(e)).collect(Collectors.toList());
                    // Example: with role tasks for u1 (expired) and u2 (waiting) and a request for
                    // {u1, u2, u3}, u1's task is reused, u2 is refused as a duplicate, and u3 gets
                    // a new task.
                    List<DynamicObject> tasks = FLOW_RU_TASK_ENTITY_SERVICE.generateTaskByRuRole(role, noTaskHanders, false);
                    // 新增制定任务
                    retHandlerTask.addAll(tasks);
                }
            }
        }
        return retHandlerTask;
    }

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
            // Set from the dto inside the loop. All dtos of this entry name the same role.
            DynamicObject currRole = null;
            // The role must already have tasks, since this list is streamed below without a null
            // check.
            List<DynamicObject> handleTasks = roleIdTaskMap.get(entry.getKey());
            Map<Long,Set<Long>> indTaskIdSetMap = new HashMap<>(16);//指标和任务id集合键值对
            Set<Long> unionHandlerSet = new HashSet<>(16);//合并各指标的处理人id
            for(AssignHandlerParamDTO dto: entry.getValue()){
                currRole = roleIdMap.get(dto.getRoleId());
                // A dto naming an existing co-task is refused. long == Long compares by value
                // here.
                if(null != dto.getTaskId()){
                    DynamicObject task = handleTasks.stream().filter(htask-> htask.getLong("id") == dto.getTaskId()).findFirst().orElse(null);
                    if(null != task && task.getBoolean("iscotask")){
                        Object[] args = getArgs(roleActevalObjOp, dto);
                        checkCoTask(args, errorInfos, task, dto, null);
                        continue;
                    }
                }
                // A role in a blocked status refuses the dto, and its indicator is not recorded.
                if(!getCanRoleStatus().contains(currRole.getString("rolestatus"))){
                    AssignHandlerVO retVo = new AssignHandlerVO();
                    DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
                    Object[] args = new Object[]{
                            ((actEvaObj != null) ? actEvaObj.getString("person.name") : ""),
                            ((actEvaObj != null) ? actEvaObj.getString("person.number") : ""),
                            roleDefOp.get(currRole.getLong("id")),//角色名称获取
                            FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(currRole.getString("rolestatus")).getText()};
                    String errMessage = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("制定对象{0}（工号：{1}）：当前节点下角色“{2}”的状态为“{3}”，不支持添加制定人。",
                            "FlowHandlerBatchDomainService_39", "opmc-pbs-business", args));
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
                // Task ids holding this indicator. The indicator must have rows among the role's
                // tasks.
                List<DynamicObject> indTasks = indIdTasksMap.get(dto.getIndicatorId());
                indTaskIdSetMap.put(dto.getIndicatorId(),
                        indTasks.stream().map(e->e.getLong("rutask_id")).collect(Collectors.toSet()));
                // Handlers of all accepted dtos are merged, so one new task per handler can cover
                // several indicators.
                unionHandlerSet.addAll(dto.getHandlerIds());
            }
            //添加处理人
            retHandlerTask.addAll(addHandlerCrossExistTasks(handleTasks, entry.getValue(), currRole,indTaskIdSetMap, errorInfos));
            //生成新任务，跨指标则去除重复元素
            Set<Long> hasTaskHandlers = handleTasks.stream().map(e-> e.getLong("handler_id")).collect(Collectors.toSet());
            // Handlers without any task in the role. Handlers that have one were handled by
            // addHandlerCrossExistTasks.
            List<Long> noTaskHanders = unionHandlerSet.stream().filter(e->!hasTaskHandlers.contains(e)).collect(Collectors.toList());
            // Generates one cross task per handler for the role.
            List<DynamicObject> newTasks = FLOW_RU_TASK_ENTITY_SERVICE.generateCrossTaskByRuRole(currRole, noTaskHanders, false);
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
        // Example: dtos for indicator A with {u3} and for B with {u3, u4} give u3's task {A, B}
        // and u4's task {B}.
        List<CrossTaskHandleVo> retHandleCrossTaskHandleVos = new ArrayList<>();
        newTasks.stream().forEach(task-> {
            Set<Long> taskNeedAddIndSet = new HashSet<>(16);
            dtos.stream().forEach(dto->{
                // The generated task stores the handler as a plain id here.
                if(dto.getHandlerIds().contains(task.getLong("handler"))) {
                    taskNeedAddIndSet.add(dto.getIndicatorId());
                }
            });
            // The evaluation object comes from the first dto, so the dtos of one group are
            // expected to share an object.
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
            // Role of the existing task, looked up through the original task's role reference.
            DynamicObject currRole = roleIdMap.get(taskIdMap.get(entry.getKey()).getLong("flowrurole.id"));
            Map<Long,Set<Long>> indTaskIdSetMap = new HashMap<>(16);//指标和任务id集合键值对
            Set<Long> unionHandlerSet = new HashSet<>(16);//合并各指标的处理人id
            // Refusals for role status are collected and removed from dtos, so the delete pass
            // does not touch them. Co-task refusals are not added here.
            List<AssignHandlerParamDTO> delTaskDtos = new ArrayList<>();
            for(AssignHandlerParamDTO dto: entry.getValue()){
                DynamicObject task = taskIdMap.get(dto.getTaskId());
                if(!(HRObjectUtils.isEmpty(task)) && task.getBoolean("iscotask")){
                    Object[] args = getArgs(roleActevalObjOp,dto);
                    checkCoTask(args, errorInfos, task, dto, null);
                    continue;
                }

                // A role in a blocked status refuses the dto.
                if(!getCanRoleStatus().contains(currRole.getString("rolestatus"))){
                    AssignHandlerVO retVo = new AssignHandlerVO();
                    DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
                    Object[] args = new Object[]{
                        ((actEvaObj != null) ? actEvaObj.getString("person.name") : ""),
                        ((actEvaObj != null) ? actEvaObj.getString("person.number") : ""),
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
                    delTaskDtos.add(dto);
                    continue;
                }
                // Task ids holding this indicator among the role's tasks.
                List<DynamicObject> indTasks = indIdTasksMap.get(dto.getIndicatorId());
                indTaskIdSetMap.put(dto.getIndicatorId(),
                        indTasks.stream().map(e->e.getLong("rutask_id")).collect(Collectors.toSet()));
                unionHandlerSet.addAll(dto.getHandlerIds());
            }
            // Removes the refused dtos from the caller's list.
            if(!CollectionUtils.isEmpty(delTaskDtos)) {
                dtos.removeAll(delTaskDtos);
            }
            //修改处理人
            List<DynamicObject> handleTasks = roleIdTaskMap.get(currRole.getLong("id"));
            // Existing tasks to reuse, and new tasks for handlers that hold other indicators only.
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
     * Name and number of the evaluated person, empty when the object is not loaded. Used for the
     * co-task refusal messages.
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
        // Walks each task of the role and keeps the tasks to save: a requested handler's expired
        // or pending task, or the dto's own pending task. Live duplicates are refused.
        List<DynamicObject> retHandlerTask = tasks.stream().map(task-> {
            if(handlerIdSet.contains(task.getLong("handler_id")) && (
                    HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode())
                            || HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PENDING.getCode()))) {//处理人已在输入中且任务为过期或待办状态，沿用该任务，不提示
                // The dto's own task is reused as it is, so the dto is dropped from the delete
                // pass.
                if(dto.getTaskId() == task.getLong("id")) {
                    delDtos.add(dto);
                }
                return task;
            } else if(handlerIdSet.contains(task.getLong("handler_id")) &&
                    getValidTaskStatus().contains(task.getString("taskstatus"))) {//若处理人已经重复且在可处理的状态，提示处理人重复
                // Expired and pending were caught above, so only live statuses reach this
                // duplicate refusal.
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
                if(HRStringUtils.equals(dto.getWorkFlowType(), "3"))
                    errMessage = ResManager.loadKDString("面谈对象{0}（工号：{1}）：“{2}”已是角色“{3}”的处理人，不支持重复设置。",
                            "FlowHandlerBatchDomainService_43", "opmc-pbs-business", args);
                retVo.setRoleId(dto.getRoleId());
                retVo.setHandlerId(task.getLong("handler_id"));
                retVo.setTaskId(dto.getTaskId());
                retVo.setSucess(Boolean.FALSE);
                retVo.setErrorMessage(errMessage);
                errorInfos.add(retVo);
                delDtos.add(dto);
                return null;
            } else if(dto.getTaskId() == task.getLong("id") &&
                    HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PENDING.getCode())) { //待办,修改处理人ID
                // The dto's own pending task is kept so its status can be recomputed.
                return task;
            } else {
                return null;//非指定ID不修改
            }
        }).filter(Objects::nonNull).collect(Collectors.toList());
        // Removes refused and reused dtos from the caller's list.
        if(delDtos.size() > 0) {
            modifyHandlerDtos.removeAll(delDtos);
        }
        return retHandlerTask;
    }

    /**
     * 针对其他过程和任务被修改处理人 需要额外生成的任务 或是将这些任务纳入到发送消息的数据集合中用于更新时正常使用
     *
     * @param tasks          需要处理的任务集合
     * @param taskDtos       用户组对应的任务
     * @param indTaskIdSetMap 用户组对应的所属指标的任务ID集合
     * @param currRole       当前角色
     * @return
     */
    private List<CrossTaskHandleVo> modifyHandlerCrossExistTasks(List<DynamicObject> tasks,
            List<AssignHandlerParamDTO> taskDtos, Map<Long, Set<Long>> indTaskIdSetMap, DynamicObject currRole,
            List<AssignHandlerParamDTO> modifyHandlerDtos, List<AssignHandlerVO> errorInfos) {
        // 寻找已在任务中存在的处理人
        List<CrossTaskHandleVo> retHandleTasks = new ArrayList<>(10);
        // 1、获取已有的处理人集合
        Map<Long, List<DynamicObject>> handlerTaskMap = tasks.stream()
                .collect(Collectors.groupingBy(k -> k.getLong("handler_id"), Collectors.toList()));
        // 2、从已有任务找到已经被设置过的处理人
        Set<Long> hasTaskHandlers = tasks.stream().map(e -> e.getLong("handler_id")).collect(Collectors.toSet());
        // 3、记录未过期任务的处理人信息
        List<DynamicObject> validTasks = tasks.stream().filter(
                e -> !HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), e.getString("taskstatus")))
                .collect(Collectors.toList());
        // 有效处理人集合
        Set<Long> validTaskHandlerSet = validTasks.stream().map(v -> v.getLong("handler_id"))
                .collect(Collectors.toSet());
        // 可以挂靠到待验证任务的处理人集合
        Set<Long> needAddTaskHandlerSet = new HashSet<>(16);
        // 记录-需要添加的任务指标信息
        Set<Long> taskNeedAddIndSet = new HashSet<>(16);
        // 判断任务是否符合更新条件
        for (AssignHandlerParamDTO dto : taskDtos) {
            // 处理人ID集合
            Set<Long> handlerIdSet = new HashSet<>(dto.getHandlerIds());
            // 当前已设置处理人的指标集合
            Set<Long> indTaskIdSet = indTaskIdSetMap.get(dto.getIndicatorId());
            // 2、判断 是否可以修改 1）还未被设置过任务 ；2）被设置过任务，但是未过期 3）设置过任务且已经过期
            // 需要被排除的修改目标设置人
            List<AssignHandlerParamDTO> delTaskDtos = new ArrayList<>();
            // For each requested handler with tasks in the role, every task is checked against the
            // set of tasks already holding the dto's indicator.
            handlerIdSet.stream().forEach(handler -> {
                // 如果已经被设置为其他处理人任务中过了，那么
                if (hasTaskHandlers.contains(handler)) {
                    List<DynamicObject> hasTasks = handlerTaskMap.get(handler);
                    hasTasks.stream().forEach(hasTask -> {
                        // 如果已存的任务中包含了当前的任务
                        if (indTaskIdSet.contains(hasTask.getLong("id"))) {
                            // 如果处于有效的任务状态
                            if (getValidTaskStatus().contains(hasTask.getString("taskstatus"))) {
                                // Live task holding the indicator. If it is a different task, the
                                // handler already holds the indicator and is reported as a
                                // success. If it is the dto's own task, it is reported and removed
                                // from the delete pass.
                                if (dto.getTaskId().longValue() != hasTask.getLong("id")) {
                                    AssignHandlerVO retVo = new AssignHandlerVO();
                                    retVo.setId(dto.getId());
                                    retVo.setRoleId(dto.getRoleId());
                                    retVo.setHandlerId(hasTask.getLong("handler_id"));
                                    retVo.setTaskId(hasTask.getLong("id"));
                                    retVo.setIndicatorId(dto.getIndicatorId());
                                    retVo.setSucess(Boolean.TRUE);
                                    retVo.setErrorMessage("");
                                    errorInfos.add(retVo);
                                } else {
                                    AssignHandlerVO retVo = new AssignHandlerVO();
                                    retVo.setId(dto.getId());
                                    retVo.setIndicatorId(dto.getIndicatorId());
                                    retVo.setErrorMessage("");
                                    retVo.setTaskId(dto.getTaskId());
                                    retVo.setSucess(Boolean.TRUE);
                                    retVo.setRoleId(dto.getRoleId());
                                    errorInfos.add(retVo);
                                    // 需要从更新目标中排除
                                    delTaskDtos.add(dto);
                                }
                            } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(),
                                    hasTask.getString("taskstatus"))) {
                                // A pending task holding the indicator is reused with this
                                // indicator.
                                retHandleTasks.add(CrossTaskHandleVo.newInstance(hasTask,
                                        new HashSet<>(Collections.singleton(dto.getIndicatorId())),
                                        taskDtos.get(0).getActevaObj()));
                                // 如果历史存在的任务和当前任务重复，则不需要在走程序修改了
                                if (dto.getTaskId().longValue() == hasTask.getLong("id")) {
                                    AssignHandlerVO retVo = new AssignHandlerVO();
                                    retVo.setId(dto.getId());
                                    retVo.setIndicatorId(dto.getIndicatorId());
                                    retVo.setErrorMessage("");
                                    retVo.setTaskId(dto.getTaskId());
                                    retVo.setSucess(Boolean.TRUE);
                                    retVo.setRoleId(dto.getRoleId());
                                    errorInfos.add(retVo);
                                    // 需要从更新目标中排除
                                    delTaskDtos.add(dto);
                                }
                            }
                        } else {
                            // 任务不属于当前指标，判断是否需要新建
                            // 如果不包含有效的处理人，或者任务集不包含当前指标的任务
                            boolean hasValidTaskIndFlag = Boolean.FALSE;
                            // Looks across all of this handler's tasks for one that holds the
                            // indicator.
                            for (DynamicObject task : hasTasks) {
                                if (indTaskIdSet.contains(task.getLong("id"))) {
                                    hasValidTaskIndFlag = Boolean.TRUE;
                                }
                            }
                            // A new task is needed when the handler has no unexpired task or none
                            // of its tasks holds the indicator.
                            if (!validTaskHandlerSet.contains(hasTask.getLong("handler_id")) || !hasValidTaskIndFlag) {
                                needAddTaskHandlerSet.add(hasTask.getLong("handler_id"));
                                taskNeedAddIndSet.add(dto.getIndicatorId());
                            }
                        }
                    });
                }
            });
            if (!CollectionUtils.isEmpty(delTaskDtos)) {
                modifyHandlerDtos.removeAll(delTaskDtos);
            }
        }
        // 设置需要更新的数据集
        needAddTaskHandlerSet.stream().forEach(handler -> {
            // One new task per marked handler. The indicator set gathered over all dtos of the
            // group is attached to each of them.
            DynamicObject newTask = (DynamicObject) FLOW_RU_TASK_ENTITY_SERVICE
                    .generateCrossTaskByRuRole(currRole, Collections.singletonList(handler), false).get(0);
            retHandleTasks.add(CrossTaskHandleVo.newInstance(newTask, taskNeedAddIndSet, taskDtos.get(0).getActevaObj()));
        });

        return retHandleTasks;
    }

    /**
     * 处理添加处理的场景下跨过程处理人的场景
     *
     * @param tasks          需要处理的任务集合
     * @param roleDtos       用户组对应的任务
     * @param currRole       当前角色
     * @param indTaskIdSetMap 用户组对应的所属指标的任务ID集合
     * @return
     */
    private List<CrossTaskHandleVo> addHandlerCrossExistTasks(List<DynamicObject> tasks,
            List<AssignHandlerParamDTO> roleDtos, DynamicObject currRole, Map<Long, Set<Long>> indTaskIdSetMap,
            List<AssignHandlerVO> errorInfos) {
        // 寻找已在任务中存在的处理人
        List<CrossTaskHandleVo> retHandleTasks = new ArrayList<>(10);
        // 1、获取已有的处理人集合
        Map<Long, List<DynamicObject>> handlerTaskMap = tasks.stream()
                .collect(Collectors.groupingBy(k -> k.getLong("handler_id"), Collectors.toList()));
        // 2、从已有任务找到已经被设置过的处理人
        Set<Long> hasTaskHandlers = tasks.stream().map(e -> e.getLong("handler_id")).collect(Collectors.toSet());
        // 3、记录未过期任务的处理人信息
        List<DynamicObject> validTasks = tasks.stream().filter(
                e -> !HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), e.getString("taskstatus")))
                .collect(Collectors.toList());
        // 有效处理人集合
        Set<Long> validTaskHandlerSet = validTasks.stream().map(v -> v.getLong("handler_id"))
                .collect(Collectors.toSet());
        // 存在有效任务的ID集合
        Set<Long> validTaskIdSet = validTasks.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        // 可以挂靠到待验证任务的处理人集合
        Set<Long> needAddTaskHandlerSet = new HashSet<>(16);
        // 判断任务是否符合更新条件
        for (AssignHandlerParamDTO dto : roleDtos) {
            // 处理人ID集合
            Set<Long> handlerIdSet = new HashSet<>(dto.getHandlerIds());
            // 当前已设置处理人的指标集合
            Set<Long> indTaskIdSet = indTaskIdSetMap.get(dto.getIndicatorId());
            // 2、判断 是否可以修改 1）还未被设置过任务 ；2）被设置过任务，但是未过期 3）设置过任务且已经过期
            handlerIdSet.stream().forEach(handler -> {
                // 如果已经被设置为其他处理人任务中过了，那么
                if (hasTaskHandlers.contains(handler)) {
                    List<DynamicObject> hasTasks = handlerTaskMap.get(handler);
                    hasTasks.stream().forEach(hasTask -> {
                        // 如果已存的任务中包含了当前的任务
                        if (indTaskIdSet.contains(hasTask.getLong("id"))) {
                            // 如果处于有效的任务状态
                            if (getValidTaskStatus().contains(hasTask.getString("taskstatus"))) {
                                // The handler already holds the indicator on a live task. It is
                                // reported as a success and nothing is added.
                                AssignHandlerVO retVo = new AssignHandlerVO();
                                retVo.setId(dto.getId());
                                retVo.setRoleId(dto.getRoleId());
                                retVo.setHandlerId(hasTask.getLong("handler_id"));
                                retVo.setTaskId(hasTask.getLong("id"));
                                retVo.setIndicatorId(dto.getIndicatorId());
                                retVo.setSucess(Boolean.TRUE);
                                retVo.setErrorMessage("");
                                errorInfos.add(retVo);
                            } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(),
                                    hasTask.getString("taskstatus"))) {
                                // A pending task holding the indicator is reused with just this
                                // indicator.
                                retHandleTasks.add(CrossTaskHandleVo.newInstance(hasTask,
                                        new HashSet<>(Collections.singleton(dto.getIndicatorId())),
                                        roleDtos.get(0).getActevaObj()));
                            }
                        } else {
                            // 任务不属于当前指标，判断是否需要新建
                            // 如果不包含有效的处理人，或者任务集不包含当前指标的任务
                            boolean hasValidTaskIndFlag = Boolean.FALSE;
                            for (DynamicObject task : hasTasks) {
                                if (indTaskIdSet.contains(task.getLong("id"))) {
                                    hasValidTaskIndFlag = Boolean.TRUE;
                                }
                            }
                            if (!validTaskHandlerSet.contains(hasTask.getLong("handler_id")) || !hasValidTaskIndFlag) {
                                needAddTaskHandlerSet.add(hasTask.getLong("handler_id"));
                            }
                        }
                    });
                }
            });
        }
        // 设置需要更新的数据集
        needAddTaskHandlerSet.stream().forEach(handler -> {
            // One new cross task per marked handler.
            DynamicObject newTask = (DynamicObject) FLOW_RU_TASK_ENTITY_SERVICE
                    .generateCrossTaskByRuRole(currRole, Collections.singletonList(handler), false).get(0);
            // 记录-需要添加的任务指标信息
            Set<Long> taskNeedAddIndSet = new HashSet<>(16);
            // Builds the indicator set for each new task: the dtos that name this handler and
            // whose indicator none of the handler's tasks holds.
            roleDtos.stream().forEach(dto -> {
                // 当前已设置处理人的指标集合
                Set<Long> indTaskIdSet = indTaskIdSetMap.get(dto.getIndicatorId());
                // 已存在任务中需要包含该处理人，并且全部任务中不能包含当前指标的任务
                if (hasTaskHandlers.contains(handler)) {
                    List<DynamicObject> hasTasks = handlerTaskMap.get(handler);
                    // 如果处理人属于当前设置，并且任务集不包含当前指标的任务
                    boolean hasValidTaskIndFlag = Boolean.FALSE;
                    for (DynamicObject task : hasTasks) {
                        if (indTaskIdSet.contains(task.getLong("id"))) {
                            hasValidTaskIndFlag = Boolean.TRUE;
                        }
                    }
                    // The generated task stores its handler as a plain id.
                    if (dto.getHandlerIds().contains(newTask.getLong("handler")) && !hasValidTaskIndFlag) {
                        taskNeedAddIndSet.add(dto.getIndicatorId());
                    }
                }
            });
            retHandleTasks.add(
                    CrossTaskHandleVo.newInstance(newTask, taskNeedAddIndSet, roleDtos.get(0).getActevaObj()));
        });
        return retHandleTasks;
    }

    /**
     * 添加处理人 生成任务场景，需要过滤掉不需要新增的用户信息，只需要将需要变更的任务信息进行变更即可
     *
     * @param tasks           任务集合
     * @param handlerIdSet    已配置的用户ID
     * @param roleActevalObjOp 员工对象信息
     * @param roleDefOp        角色名称
     * @return
     */
    private List<DynamicObject> addHandlerExistTasks(List<DynamicObject> tasks, Set<Long> handlerIdSet,
            Map<Long, DynamicObject> roleActevalObjOp, Map<Long, String> roleDefOp, AssignHandlerParamDTO dto,
            DynamicObject currRole, Map<Long, Map<String, String>> handlerNames, List<AssignHandlerVO> errorInfos) {
        List<DynamicObject> retHandlerTask = tasks.stream().map(task -> {
            if (handlerIdSet.contains(task.getLong("handler_id"))) {
                if (HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode())
                        || HRStringUtils.equals(task.getString("taskstatus"),
                                FlowRuTaskStatusEnum.PENDING.getCode())) {
                    // 过期或待验证的任务可以继续添加处理人
                    return task;
                } else if (getValidTaskStatus().contains(task.getString("taskstatus"))) {
                    AssignHandlerVO retVo = new AssignHandlerVO();
                    DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
                    Object[] args = { actEvaObj != null ? actEvaObj.getString("person.name") : "",
                            actEvaObj != null ? actEvaObj.getString("person.number") : "",
                            handlerNames.get(task.getLong("handler_id")).get("name"), roleDefOp.get(currRole.getLong("id")) };
                    String errMessage = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString(
                            "制定对象{0}（工号：{1}）：制定人“{2}”已是角色“{3}”的处理人，不支持重复设置。",
                            "FlowHandlerBatchDomainService_41", "opmc-pbs-business", args));
                    if (HRStringUtils.equals(dto.getWorkFlowType(), "2")) {
                        errMessage = ResManager.loadKDString("评估对象{0}（工号：{1}）：“{2}”已是角色“{3}”的评估人，不支持重复设置。",
                                "FlowHandlerBatchDomainService_42", "opmc-pbs-business", args);
                    }
                    retVo.setId(dto.getId());
                    retVo.setRoleId(currRole.getLong("id"));
                    retVo.setHandlerId(task.getLong("handler_id"));
                    retVo.setTaskId(task.getLong("id"));
                    retVo.setSucess(Boolean.FALSE);
                    retVo.setErrorMessage(errMessage);
                    errorInfos.add(retVo);
                    return null;
                }
            }
            // Tasks of other handlers, and tasks of requested handlers in a status outside both
            // checks, are dropped without an entry.
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
        return retHandlerTask;
    }

    public void sendMessageAfterHandler(List<DynamicObject> handlerTask, List<DynamicObject> handleProcs) {
        // 控制任务的状态为等待的任务才进行消息发送
        List<DynamicObject> wattingTasks = handlerTask.stream().filter(
                task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode()))
                .collect(Collectors.toList());
        // Only waiting tasks are messaged. BE_WAITTING and not-active tasks get nothing here.
        List<Long> wantToSendMessageTasks = wattingTasks.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        Set<String> workflowtype = handleProcs.stream().map(e -> e.getString("workflowtype"))
                .collect(Collectors.toSet());

        // Default pair, used when no process is given or the type is unknown.
        FlowMsgMergeEnumBO flowMsgMergeEnumBO = flowMsgEnumBoMap.get("1");
        if (!workflowtype.isEmpty()) {
            // The type of an arbitrary element of the set decides for the whole call, since
            // HashSet order is unspecified when several types are present.
            switch ((String) (workflowtype.iterator().next())) {
                case "1":
                    flowMsgMergeEnumBO = flowMsgEnumBoMap.get("1");
                    break;
                case "2":
                    flowMsgMergeEnumBO = flowMsgEnumBoMap.get("2");
                    break;
                case "3":
                    flowMsgMergeEnumBO = flowMsgEnumBoMap.get("3");
                    break;
                default:
                    break;
            }
        }

        // The co-task flag is set so the sender also covers co-tasks.
        SendMessageDTO sendMessageDTO = new SendMessageDTO(wantToSendMessageTasks, flowMsgMergeEnumBO);
        sendMessageDTO.setCotaskSendMsg(Boolean.TRUE);
        sendMessageMerge(Collections.singletonList(sendMessageDTO));
    }

    public Map<Long, Boolean> sendMessageMerge(List<SendMessageDTO> dtos) {
        HRPluginProxy<IWorkFlowOutService> proxy = new HRPluginProxy<>(I_WORK_FLOW_OUT_SERVICE,
                IWorkFlowOutService.class,
                "kd.opmc.pbs.business.domain.workflow.outService.IWorkFlowOutService#sendMessageMerge",
                (PluginFilter) null);
        // The proxy returns a list of results. The first one is returned, or null when the list is
        // empty.
        List<Map<Long, Boolean>> results = proxy
                .callReplaceIfPresent(service -> service.sendMessageMerge(dtos));
        return CollectionUtils.isEmpty(results) ? null : results.get(0);
    }

    /**
     * Returns a map from task id to whether its message was sent. Tasks whose handler is disabled
     * get no entry.
     */
    public Map<Long, Boolean> sendMessageMergeLogic(List<SendMessageDTO> dtos) {
        Map<Long, Boolean> ret = new HashMap<>();
        dtos.stream().forEach(dto -> {
            List<Map<Long, List<DynamicObject>>> handlerBatchTasksList = new ArrayList<>();
            DynamicObject[] tasks = null;
            FlowMsgMergeEnumBO msgEnumBO = dto.getMsgEnumBO();
            // Handle type 0 reads the tasks of a batch number. Any other handle type reads the
            // listed task ids.
            if (dto.getHandleType().shortValue() == 0) {
                tasks = FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByBatchNo(dto.getBatchNo());
            } else {
                tasks = FLOW_RU_TASK_ENTITY_SERVICE.queryMergerMsgTasksByIds(dto.getTasks());
            }
            // A type "3" anywhere in the tasks sends the whole set through the interview path.
            Set<String> workflowType = Arrays.stream(tasks)
                    .map(task -> task.getString("flowruproc.workflowtype"))
                    .collect(Collectors.toSet());
            List<DynamicObject> taskList = Arrays.stream(tasks).collect(Collectors.toList());
            // 排除其他处理人类型为待验证
            taskList.removeAll(pendingInvalidUsers(taskList));
            // Nothing is sent when no task remains.
            if (!CollectionUtils.isEmpty(taskList)) {
                // The dto's task list is rewritten to the tasks that remain.
                dto.setTasks(taskList.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
                // 面谈流程与制定、评估流程分别发送消息
                if (workflowType.contains("3")) {
                    sendInterviewMessageLogic(taskList, msgEnumBO, dto, ret);
                } else {
                    sendFormulateEvalMessageLogic(taskList, tasks, handlerBatchTasksList, msgEnumBO, dto, ret);
                }
            }
        });

        return ret;
    }

    private void sendFormulateEvalMessageLogic(List<DynamicObject> taskList, DynamicObject[] tasks, List<Map<Long, List<DynamicObject>>> handlerBatchTasksList, FlowMsgMergeEnumBO msgEnumBO, SendMessageDTO dto, Map<Long, Boolean> ret){
        // Evaluation object id to its file name, placed into the message URL.
        Map<Long, String> actevalObjPerffileNames = EPA_ACTEVAOBJ_SERVICE.queryActEvalObjPerffileNamesByObjIds(
                taskList.stream().map(e -> e.getLong("flowruproc.actevalobj")).distinct().collect(Collectors.toList()));
        // 按流程定义、节点定义、角色定义和处理人对任务分组
        getHandlerMergeTasks(tasks, handlerBatchTasksList);
        // Counts handler groups so one batch id can be generated for each group.
        int sum = 0;
        for(Map<Long, List<DynamicObject>> handlerBatchTasks : handlerBatchTasksList){
            for(Map.Entry<Long, List<DynamicObject>> entry : handlerBatchTasks.entrySet()){
                sum++;
            }
        }
        // Generates sum new ids at once, and they are handed out in loop order below.
        long[] newBatchIds = ORM.create().genLongIds("pbs_batchtaskmap",sum);// 批处理任务标识id
        int batchIdIndex = 0;
        for(Map<Long, List<DynamicObject>> handlerBatchTasksMap  : handlerBatchTasksList) {
            for (Map.Entry<Long, List<DynamicObject>> aHandlerEntry : handlerBatchTasksMap.entrySet()) {
                List<Long> aTaskIds = aHandlerEntry.getValue().stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                long newBatchId = newBatchIds[batchIdIndex++];
                // Records which tasks belong to the batch id sent in the URL.
                FLOW_RUSECOND_DOMAIN_SERVICE.saveBatchTaskDetails(newBatchId, aTaskIds);
                // Oldest task first, so the evaluation object and node type come from it.
                Collections.sort(aHandlerEntry.getValue(), new SortByCreatetime());

                long actevalobjId = aHandlerEntry.getValue().get(0).getLong("flowruproc.actevalobj");
                List<Long> actevalobjIds = new ArrayList<>();
                actevalobjIds.add(actevalobjId);
                DynamicObject[] proc = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByEvaObjIds(actevalobjIds);
                DynamicObject actEvaObj = (DynamicObject) HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService",
                        "getActevalobjById", new Object[] { actevalobjId });
                // Example: a handler's group with tasks from objects 11, 11 and 12 has 2 distinct
                // objects and uses the multiple message. A group with all tasks from 11 uses the
                // single one.
                long procCount = aHandlerEntry.getValue().stream().map(e -> e.getLong("flowruproc.actevalobj")).distinct().count();
                FlowRuMsgMergeEnum msgEnum = procCount > 1 ? msgEnumBO.getMultiple() : msgEnumBO.getSingle();
                // 构建消息
                Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(3);
                // The form depends on the message kind and on the node type of the first task.
                urlParams.put("formId", getMessageFormId(msgEnum, aHandlerEntry.getValue(), FLOW_RU_NODE_ENTITY_SERVICE.queryDefNodeByTaskId(aHandlerEntry.getValue().get(0).getLong("id"))));
                urlParams.put("batchTaskId", String.valueOf(newBatchId));
                urlParams.put("mask", String.valueOf(actevalobjId));
                List<Long> userIds = Collections.singletonList(aHandlerEntry.getKey());
                // 批量校验人员状态
                Map<Long, Boolean> userEnableMap = batchQueryUserIsEnable(userIds);
                // Disabled users, and users missing from the result, are skipped.
                if(userEnableMap.get(aHandlerEntry.getKey()) != null && userEnableMap.get(aHandlerEntry.getKey())){
                    try {
                        // Rollback kinds add the reason and the current user's name and send
                        // against the first process of the object.
                        if (rollBackCopyMsgs.contains(msgEnum)) {
                            urlParams.put("actevalobj", actevalObjPerffileNames.get(actevalobjId));
                            urlParams.put("reason", dto.getReason());
                            urlParams.put("modifyer", UserServiceHelper.getCurrentUser("name").getString("name"));
                            ROLLBACK_MSG_SEND_SERVICE.sendMessageWithUrl(msgEnum.getTemplateId(), userIds, proc[0], urlParams, msgEnum.getTag());
                        } else {
                            urlParams.put("actevalobj", actevalObjPerffileNames.get(actevalobjId));
                            MERGE_MSG_SEND_SERVICE.sendMessageWithUrl(msgEnum.getTemplateId(), userIds, actEvaObj, urlParams, msgEnum.getTag());
                        }
                        // A successful send marks every task of the group as sent.
                        aTaskIds.forEach(e -> {
                            Boolean b = ret.put(e, true);
                        });
                    }catch (Exception exp){
                        // A failed send is logged and marks the group's tasks as not sent. The
                        // loop continues with the next group.
                        LOG.error(exp.getMessage(), exp);
                        aTaskIds.forEach(e -> {
                            Boolean b = ret.put(e, false);
                        });
                    }
                }
            }
        }
    }

    /**
     * Sends one message per task, always the single kind, pointing to the interview task form.
     */
    public void sendInterviewMessageLogic(List<DynamicObject> taskList, FlowMsgMergeEnumBO msgEnumBO, SendMessageDTO dto, Map<Long, Boolean> ret){
        // Holds every task id of the list. Each send outcome below is recorded for all of them.
        List<Long> aTaskIds = taskList.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        // Interview object id to name and billno for the URL.
        Map<Long, Map<String, String>> interviewObjPerffileNames = EPA_ACTEVAOBJ_SERVICE.queryInterViewObjPerffilePersonInfo(
                taskList.stream().map(e -> e.getLong("flowruproc.actevalobj")).distinct().collect(Collectors.toList()));
        for(DynamicObject task : taskList){
                long interobjId = task.getLong("flowruproc.actevalobj");
                List<Long> interobjIds = new ArrayList<>();
                interobjIds.add(interobjId);
                DynamicObject[] proc = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByEvaObjIds(interobjIds);
                DynamicObject interObj = (DynamicObject) HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService",
                        "getInterViewobjById", new Object[] { interobjId });
                // Interview messages never use the multiple kind.
                FlowRuMsgMergeEnum msgEnum = msgEnumBO.getSingle();
                // 构建消息
                Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(3);
                urlParams.put("formId", "epa_intertaskprocess");
                urlParams.put("taskId", String.valueOf(task.getLong("id")));
                urlParams.put("pkId", String.valueOf(interobjId));
                List<Long> userIds = Collections.singletonList(task.getLong("handler.id"));
                // 批量校验人员状态
                Map<Long, Boolean> userEnableMap = batchQueryUserIsEnable(userIds);
                // Only enabled handlers are messaged.
                if(userEnableMap.get(task.getLong("handler.id")) != null && userEnableMap.get(task.getLong("handler.id"))) {
                    try {
                        Map<String, String> interObjInfo = interviewObjPerffileNames.get(interobjId);
                        if (rollBackCopyMsgs.contains(msgEnum)) {
                            urlParams.put("actevalobj", interObjInfo != null ? interObjInfo.get("name") : "");
                            urlParams.put("billno", interObjInfo != null ? interObjInfo.get("billno") : "");
                            urlParams.put("reason", dto.getReason());
                            urlParams.put("modifyer", UserServiceHelper.getCurrentUser("name").getString("name"));
                            ROLLBACK_MSG_SEND_SERVICE.sendMessageWithUrl(msgEnum.getTemplateId(), userIds, proc[0], urlParams, msgEnum.getTag());
                        } else {
                            urlParams.put("actevalobj", interObjInfo != null ? interObjInfo.get("name") : "");
                            MERGE_MSG_SEND_SERVICE.sendMessageWithUrl(msgEnum.getTemplateId(), userIds, interObj, urlParams, msgEnum.getTag());
                        }
                        aTaskIds.forEach(e -> {
                            Boolean b = ret.put(e, true);
                        });
                    }catch (Exception exp){
                        LOG.error(exp.getMessage(), exp);
                        aTaskIds.forEach(e -> {
                            Boolean b = ret.put(e, false);
                        });
                    }
                }
        }
    }

    // 按分组字段逐层递归分组，第四层的分组结果加入批处理列表
    private void getHandlerMergeTasks(List<Map<Long, List<DynamicObject>>> handlerBatchTasksList, Map<Long, List<DynamicObject>> groupMap,  String[] groupField, int index) {
        if (++index == 4) {
            return;
        }
        String field = groupField[index];

        for(Map.Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()) {
            Map<Long, List<DynamicObject>> messageMap = entry.getValue().stream().collect(Collectors.groupingBy(e -> e.getLong(field),Collectors.toList()));
            if( index == 3){
                handlerBatchTasksList.add(messageMap);
            }
            getHandlerMergeTasks(handlerBatchTasksList, messageMap, groupField, index);
        }

    }

    /**
     * Groups tasks by process definition, then node definition, then role definition, and adds one
     * handler-to-tasks map per role-definition group to handlerBatchTasksList.
     */
    private Map<Long, DynamicObject> getHandlerMergeTasks(DynamicObject[] tasks, List<Map<Long, List<DynamicObject>>> handlerBatchTasksList){
        Map<Long, List<DynamicObject>> procIdTasksMap = Arrays.stream(tasks).collect(Collectors.groupingBy(e -> e.getLong("flowruproc_id"),Collectors.toList()));
        Set<Long> procIds = Arrays.stream(tasks).map(e -> e.getLong("flowruproc_id")).collect(Collectors.toSet());
        Set<Long> nodeIds = Arrays.stream(tasks).map(e -> e.getLong("flowrunode_id")).collect(Collectors.toSet());
        Set<Long> roleIds = Arrays.stream(tasks).map(e -> e.getLong("flowrurole_id")).collect(Collectors.toSet());

        DynamicObject[] procs = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(procIds.stream().collect(Collectors.toList()));
        DynamicObject[]  nodes = FLOW_RU_NODE_ENTITY_SERVICE.queryByRuNodeIds(nodeIds.stream().collect(Collectors.toList()));
        DynamicObject[] roles = FLOW_RU_ROLE_ENTITY_SERVICE.queryByRuRoleIds(roleIds.stream().collect(Collectors.toList()));

        // Values start as processes and are replaced by their tasks. A put on an existing key
        // during HashMap.forEach changes no structure, so iteration continues.
        Map<Long, List<DynamicObject>> procDefIdProcsMap = Arrays.stream(procs).collect(Collectors.groupingBy(e -> e.getLong("defproc_id"),Collectors.toList()));
        Map<Long, DynamicObject> nodeIdNodeMap = Arrays.stream(nodes).collect(Collectors.toMap(e -> e.getLong("id"), v -> v));
        Map<Long, DynamicObject> roleIdRoleMap = Arrays.stream(roles).collect(Collectors.toMap(e -> e.getLong("id"), v -> v));

        // 按流程定义id分组，流程id对应的分录id,找分组
        procDefIdProcsMap.forEach((K,V)->{
            List<DynamicObject> procDefTasks = new ArrayList<>();
            for(DynamicObject proc : V){
                procDefTasks.addAll(procIdTasksMap.get(proc.getLong("id")));
            }
            procDefIdProcsMap.put(K, procDefTasks);
        });

        procDefIdProcsMap.forEach((K,V) ->{
            Map<Long, List<DynamicObject>> nodeIdTasksMap = V.stream().collect(Collectors.groupingBy(e -> e.getLong("flowrunode_id"), Collectors.toList()));
            Set<Long> entryNodeIds = V.stream().map(e -> e.getLong("flowrunode_id")).collect(Collectors.toSet());
            List<DynamicObject> entryNodes = new ArrayList<>();
            entryNodeIds.stream().forEach(nodeId -> entryNodes.add(nodeIdNodeMap.get(nodeId)));
            // Nodes grouped by their definition. The values are then replaced by the tasks of
            // those nodes.
            Map<Long, List<DynamicObject>> nodeDefIdNodesMap = entryNodes.stream().collect(Collectors.groupingBy(e -> e.getLong("flownodedef_id"),Collectors.toList()));
            nodeDefIdNodesMap.forEach((key, val) -> {
                List<DynamicObject> nodeDefTasks = new ArrayList<>();
                for(DynamicObject node : val){
                    nodeDefTasks.addAll(nodeIdTasksMap.get(node.getLong("id")));
                }
                nodeDefIdNodesMap.put(key, nodeDefTasks);
            });
            nodeDefIdNodesMap.forEach((k, v)->{
                Map<Long, List<DynamicObject>> roleIdTasksMap = v.stream().collect(Collectors.groupingBy(e -> e.getLong("flowrurole_id")));
                Set<Long> entryRoleIds = v.stream().map(e -> e.getLong("flowrurole_id")).collect(Collectors.toSet());
                List<DynamicObject> entryRoles = new ArrayList<>();
                entryRoleIds.stream().forEach(roleId -> entryRoles.add(roleIdRoleMap.get(roleId))); // 获取所有参与任务的角色

                // Roles grouped by their definition. The values are then replaced by the tasks of
                // those roles.
                Map<Long, List<DynamicObject>> roleDefIdTasksMap = entryRoles.stream().collect(Collectors.groupingBy(e -> e.getLong("flowdefrole_id"), Collectors.toList()));
                roleDefIdTasksMap.forEach((roleDefId, roleDefRoles) -> {
                    List<DynamicObject> roleDefTasks = new ArrayList<>();
                    for(DynamicObject role : roleDefRoles){
                        roleDefTasks.addAll(roleIdTasksMap.get(role.getLong("id")));
                    }
                    roleDefIdTasksMap.put(roleDefId, roleDefTasks);
                });

                // 按照审核人分组
                roleDefIdTasksMap.forEach((roleDefId, roleDefTasks) -> {
                    // Each role-definition group becomes one handler-to-tasks map, and each key of
                    // it is one message.
                    handlerBatchTasksList.add(roleDefTasks.stream().collect(Collectors.groupingBy(e -> e.getLong("handler_id"), Collectors.toList())));
                });
            });
        });
        return nodeIdNodeMap;
    }

    /**
     * 获取多条消息批处理的消息表单id
     * @param msgType 消息类型
     * @param abatchTasks  相同合并的任务
     * @return 表单id
     */
    protected String getMessageFormId(FlowRuMsgMergeEnum msgType,List<DynamicObject> abatchTasks, Long nodeType) {
        //  根据消息类型和节点类型获取对应的表单
        String formId = "epa_actevalobj_evalmsg";
        // Example: an evaluate kind on a BATCH_EVALUSUMSCORE node gives "epa_evaloverall", and on
        // a BATCH_ADJUSTSUMSCORE node "epa_evaladjustment". A formulate kind gives
        // "epa_indicatormsg", and other kinds keep the default.
        if (evalMsgs.contains(msgType)) {
            if(NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(nodeType) ){
                formId = "epa_evaloverall";
            }else if(NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeType)){
                formId = "epa_evaladjustment";
            }else{
                formId = "epa_actevalobj_evalmsg";
            }
        }
        if (formulateMsgs.contains(msgType)) {
            formId = "epa_indicatormsg";
        }
        return formId;
    }

    /**
     * 运行发消息之后的流程。
     * @param handleProcs  被处理的流程
     * @param handleNodes  被处理的流程节点
     * @param handRoles  被处理的流程角色
     */
    private void runProcessAfterHandler(List<DynamicObject> handleProcs, List<DynamicObject> handleNodes,  List<DynamicObject> handRoles) {
        // Nodes that are not finished or expired, grouped by process.
        Map<Long, List<DynamicObject>> handleProcNodesMap = handleNodes.stream().filter(e -> !getCanNotRunNodeStatus().contains(e.getString("nodestatus"))).collect(Collectors.toList())
                .stream().collect(Collectors.groupingBy(k -> k.getLong("flowruproc_id"), Collectors.toList()));
        // Handled roles that are running, grouped by node.
        Map<Long, List<DynamicObject>> handleNodeRolesMap = handRoles.stream().filter(e -> getCanRunRoleStatus().contains(e.getString("rolestatus"))).collect(Collectors.toList())
                .stream().collect(Collectors.groupingBy(k -> k.getLong("flowrunode_id"), Collectors.toList()));

        // Only processes that are running or pending are advanced. Nodes and roles missing from
        // the maps give empty loops.
        handleProcs.stream().filter(e -> getCanRunProcStatus().contains(e.getString("procstatus"))).collect(Collectors.toList())
                .stream().forEach(proc -> {
                    // 获取符合条件的节点
                    for(DynamicObject node : (handleProcNodesMap.get(proc.getLong("id")) != null ?  handleProcNodesMap.get(proc.getLong("id")) : new ArrayList<DynamicObject>())){
                        // 获取符合条件的流程角色
                        for(DynamicObject role : (handleNodeRolesMap.get(node.getLong("id")) != null ?  handleNodeRolesMap.get(node.getLong("id")) : new ArrayList<DynamicObject>())){
                            // 执行流程情况
                            // A failed run is rolled back and logged, so the remaining roles and
                            // processes still run.
                            boolean isRunNext = false;
                            // Each role runs in its own required transaction. A failure is rolled
                            // back and logged, and later roles still run.
                            TXHandle required = TX.required();
                            try {
                                // Runs the process for this role, node, process and evaluated
                                // object. The boolean result decides whether submit messages
                                // follow.
                                isRunNext = FLOW_RU_PROC_DOMAIN_SERVICE.runProcess(role.getLong("id"), node.getLong("id"), proc.getLong("id"), proc.getLong("actevalobj"));
                            } catch (Exception exp) {
                                LOG.error("runProcessAfterHandler runProcess Error:" + exp.getMessage(), exp);
                                required.markRollback();
                            } finally {
                                required.close();
                            }
                            // true -> 发送该角色下任务的提交消息
                            if(isRunNext){
                                // When the run reports to move on, all tasks of the role are
                                // messaged. A send failure is only logged.
                                try {
                                    FLOW_RU_PROC_DOMAIN_SERVICE.submitTaskMessage(Arrays.stream(FLOW_RU_TASK_ENTITY_SERVICE.queryAllTaskByRoleId(role.getLong("id"))).collect(Collectors.toList()));
                                }catch (Exception exp){
                                    LOG.error("runProcessAfterHandler SendMessage Error:" + exp.getMessage(), exp);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Orders tasks by creation time, ascending.
     */
    private static class SortByCreatetime implements Comparator<DynamicObject>{

        @Override
        public int compare(DynamicObject o1, DynamicObject o2){
            // A missing time makes compareTo throw inside the try. The exception is logged and the
            // pair counts as equal.
            try{
                Date a = o1.getDate("createtime");
                Date b = o2.getDate("createtime");
                return a.compareTo(b);
            }catch (Exception e){
                LOG.error(e.getMessage(), e);
            }
            return 0;
        }
    }

}
