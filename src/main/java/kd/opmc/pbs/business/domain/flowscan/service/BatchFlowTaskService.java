/*
 * Runs stored batch flow tasks, each holding entry rows that name an actual evaluation object and
 * carry JSON process parameters, and turns a task's usable entries into one batch call that either
 * pre-creates or starts process instances. Either entry point, the timed compensation scan or the
 * call by task ids, saves the chosen tasks as PROCESSING, processes each one, saves them all as
 * PROCESSED, then saves those that threw back to UNPROCESS. Processing a task checks and parses
 * its entries, records each entry's outcome and process id, writes the ids back to the evaluation
 * objects, and for the three start types sends one merged message for the batch. Writing new tasks
 * and querying them are passed straight to the entity service.
 */
package kd.opmc.pbs.business.domain.flowscan.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entity.ReWriteEvalObjInfo;
import kd.opmc.pbs.business.domain.flowscan.entity.ReWriteEvalObjRequest;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.EntryTaskStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * Holds no instance state; the collaborating services are static references fetched once when the
 * class loads.
 */
public class BatchFlowTaskService {

    private static final BatchStartEvalEntityService BATCH_START_EVAL_ENTITY_SERVICE =
            BatchStartEvalEntityService.getInstance();
    private static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();
    private static final FlowRuProcBatchDomainService FLOW_RU_PROC_BATCH_DOMAIN_SERVICE = FlowRuProcBatchDomainService.getInstance();
    private static final FlowHandlerBatchDomainService FLOW_HANDLER_BATCH_DOMAIN_SERVICE = FlowHandlerBatchDomainService.getInstance();
    protected static final IEPAActevalobjService EPA_ACTEVAOBJ_SERVICE = IEPAActevalobjService.getInstance();


    public static BatchFlowTaskService getInstance() {
        return ServiceFactory.getService(BatchFlowTaskService.class);
    }

    private static final Log LOG = LogFactory.getLog(BatchStartEvalEntityService.class);

    /**
     * 多人批量写流程任务对象单据
     *
     * @param flowRuProcBoList 流程数据
     * @param tasktype         任务类型
     * @return BatchFlowTaskResultBo
     */
    public BatchFlowTaskResultBo batchFlowTaskWrite(List<FlowRuProcBo> flowRuProcBoList, String tasktype) {
        // A null or empty list is rejected without calling the entity service: the result carries
        // operation type "0" and a localized message, and no task is written.
        if (CollectionUtils.isEmpty(flowRuProcBoList)) {
            return buildResultInfo("0",
                    ResManager.loadKDString("请求数据不能为空。", "BatchFlowTaskService_0", "opmc-pbs-business"));
        }

        return BATCH_START_EVAL_ENTITY_SERVICE.generateBatchFlowTaskData(flowRuProcBoList, tasktype);
    }

    private BatchFlowTaskResultBo buildResultInfo(String operationType, String resultDetail) {
        BatchFlowTaskResultBo batchFlowTaskResultBo = new BatchFlowTaskResultBo();
        batchFlowTaskResultBo.setOperationType(operationType);
        batchFlowTaskResultBo.setResultDetial(resultDetail);
        return batchFlowTaskResultBo;
    }


    public DynamicObject[] queryUnProcessFlowTask(int top) {
        return BATCH_START_EVAL_ENTITY_SERVICE.queryUnProcessFlowTask(top);
    }

    public String requireBatchNoByBatchTask(TaskTypeEnum taskTypeEnum) {
        return BATCH_START_EVAL_ENTITY_SERVICE.requireBatchNoByBatchTask(taskTypeEnum);
    }

    /**
     * 批量启动任务入口。
     */
    public void batchFlowTaskScanExe(RequestContext requestContext, Map<String, Object> map) {
        List<DynamicObject> needAutoCompensationTaskList = new ArrayList<>(10);
        QFilter cusFilter = new QFilter("taskstatus", "in",
                Arrays.asList(TaskStatusEnum.UNPROCESS.getValue(), TaskStatusEnum.PROCESSING.getValue(),
                        TaskStatusEnum.PUSHED.getValue()));
        // 任务状态：待处理，处理中，推送中的任务都需要查询出来，按照时间来进行处理。
        DynamicObject[] taskDyArry = BATCH_START_EVAL_ENTITY_SERVICE.queryUnProcessFlowTaskByCusFilter(cusFilter);
        // Both limits are in minutes and must be in map as numeric text; a missing key throws
        // NullPointerException and non-numeric text throws NumberFormatException, both before any
        // task is changed.
        int handleLimitTime = Integer.parseInt(map.get("handleLimitTime").toString());
        int unHandleLimitTime = Integer.parseInt(map.get("unHandleLimitTime").toString());
        Date now = new Date();
        for (DynamicObject batchTask : taskDyArry) {
            String taskStatus = batchTask.getString("taskstatus");
            // 当前已经存在的时间-待处理时间。毫秒数-》一分钟
            long difftime = now.getTime() - batchTask.getDate("createtime").getTime();
            // Because && binds tighter than ||, two cases qualify: an UNPROCESS task whose age
            // since createtime exceeds unHandleLimitTime, or a PROCESSING or PUSHED task whose
            // starttime is more than handleLimitTime ago. Minutes come from integer division, so
            // an age of 30 min 59 s counts as 30 and, with a limit of 30, is not yet picked.
            if ((HRStringUtils.equals(taskStatus, TaskStatusEnum.UNPROCESS.getValue())
                    && difftime / 1000 / 60 > unHandleLimitTime)
                    || ((HRStringUtils.equals(taskStatus, TaskStatusEnum.PROCESSING.getValue()) || HRStringUtils.equals(
                    taskStatus,
                    TaskStatusEnum.PUSHED.getValue())))
                    // 当前已经存在的时间-开始处理时间。毫秒数-》一分钟 (a batch pushed but never processed has no
                    // starttime and is not picked up by it)
                    && batchTask.getDate("starttime") != null
                    && (now.getTime() - batchTask.getDate("starttime").getTime()) / 1000 / 60 > handleLimitTime) {
                needAutoCompensationTaskList.add(batchTask);
            }
        }
        if (needAutoCompensationTaskList.size() > 0) {
            // Saving PROCESSING first stamps starttime, so if this run stops partway the tasks
            // become eligible again once handleLimitTime passes.
            setTaskDyStatus(requestContext, needAutoCompensationTaskList.toArray(new DynamicObject[0]),
                    TaskStatusEnum.PROCESSING);
            List<DynamicObject> failedTaskList = processFlowTask(needAutoCompensationTaskList.toArray(
                    new DynamicObject[0]));
            // Every selected task is saved as PROCESSED here, the failed ones included; the next
            // step saves the failed ones a second time.
            setTaskDyStatus(requestContext, needAutoCompensationTaskList.toArray(new DynamicObject[0]),
                    TaskStatusEnum.PROCESSED);
            if (!CollectionUtils.isEmpty(failedTaskList)) {
                // Failed tasks return to UNPROCESS with createtime unchanged, so a later scan
                // picks them again as soon as their createtime age exceeds unHandleLimitTime.
                setTaskDyStatus(requestContext, failedTaskList.toArray(new DynamicObject[0]), TaskStatusEnum.UNPROCESS);
            }
        }
    }

    /**
     * 请求批量处理的任务数。
     *
     * @return int top数
     */
    private int requireTopNum(Map<String, Object> map) {
        // Defaults to 5 when exeBatchNum is absent or empty. The value must be a String holding a
        // number: another type fails the cast with ClassCastException and non-numeric text throws
        // NumberFormatException.
        int top = 5;
        String exeBatchNumStr = (String) map.get("exeBatchNum");
        if (HRStringUtils.isNotEmpty(exeBatchNumStr)) {
            top = Integer.parseInt(exeBatchNumStr);
        }
        return top;
    }

    /**
     * 处理流程任务
     *
     * @param taskDyArry 任务数组
     * @return 处理失败的任务列表
     */
    private List<DynamicObject> processFlowTask(DynamicObject[] taskDyArry) {
        // Only tasks whose processing threw are collected; callers use this list to reset them to
        // UNPROCESS, while failed entries inside a task that did not throw leave the task counted
        // as handled.
        List<DynamicObject> failedTaskList = new ArrayList<>(taskDyArry.length);
        for (DynamicObject dy : taskDyArry) {
            try {
                String taskType = dy.getString("tasktype");
                String batchNo = dy.getString("batchno");
                // A task without a type is only logged: it is neither processed nor listed as
                // failed, so the caller's later save leaves it PROCESSED.
                if (HRStringUtils.isEmpty(taskType)) {
                    LOG.info("batchFlowTaskScanExe : batchno[{}] - task's taskType is empty.", batchNo);
                } else {
                    // The request gathers per-object outcomes and counts during entry processing
                    // and is then read by the write-back, so entry processing has to run first.
                    ReWriteEvalObjRequest reWriteEvalObjRequest = new ReWriteEvalObjRequest();
                    // 流程任务处理
                    processFlowTaskWithEntry(dy, reWriteEvalObjRequest, taskType, batchNo);
                    // 任务处理成功后的返写
                    dy.set("taskstatus", TaskStatusEnum.PROCESSED.getValue());
                    // endtime is set only on this success path; a task that throws keeps whatever
                    // endtime it had.
                    Date date = new Date();
                    dy.set("endtime", date);
                    // 将实例ID重新写回到业务单据。
                    reWriteStatus2Invoker(dy, reWriteEvalObjRequest);
                    // 多人批量调用消息接口
                    if (HRStringUtils.equals(taskType, TaskTypeEnum.INDICATOR_START.getValue())
                            || HRStringUtils.equals(taskType, TaskTypeEnum.EVAL_START.getValue())
                            || HRStringUtils.equals(taskType, TaskTypeEnum.INTERVIEW_START.getValue())) {
                        // Sent after the write-back, so if the write-back throws, no message goes
                        // out and the task ends up in the failed list.
                        batchSendMsg2Handler(dy, batchNo);
                    }
                }
            } catch (Exception e) {
                // Exceptions from any step, the write-back and message send included, land here;
                // changes already made to dy and its entries remain on the object.
                LOG.error("【OPMC】-processFlowTask error,batchNo is {},message is {}", dy.getString("batchno"), e);
                failedTaskList.add(dy);
            }
        }
        return failedTaskList;
    }

    /**
     * 处理流程任务。
     */
    private void processFlowTaskWithEntry(DynamicObject batchTaskDyn, ReWriteEvalObjRequest reWriteEvalObjRequest,
                                          String taskType, String batchNo) {
        // Works in three passes over the same entries: gather object ids for a single existence
        // query, sort eligible entries into the pre-create or start list, then apply the batch
        // result to every entry not already COMPLETED.
        DynamicObjectCollection entryEntityColl = batchTaskDyn.getDynamicObjectCollection("entryentity");
        reWriteEvalObjRequest.setTaskType(taskType);
        reWriteEvalObjRequest.setBatchNo(batchNo);
        int failureCount = 0;
        // suspendCount is never incremented here, so it is always reported as 0.
        int suspendCount = 0;
        List<FlowRuProcBo> preFlowRuProcBoList = new ArrayList<>(10);
        List<FlowRuProcBo> startFlowRuProcBoList = new ArrayList<>(10);
        // 实际考核对象ID的批量查询判断
        List<Long> allActEvaObjIdList = new ArrayList<>(10);
        for (DynamicObject entryEntityDy : entryEntityColl) {
            allActEvaObjIdList.add(entryEntityDy.getLong("actevaobj"));
        }

        DynamicObject[] existActEvaObjDyns = null;
        // Interview types look the ids up as interview objects; every other type looks them up as
        // actual evaluation objects.
        if (TaskTypeEnum.INT_PRE_INSTANTIATION.getValue().equals(taskType) || TaskTypeEnum.INTERVIEW_START.getValue().equals(taskType)) {
            existActEvaObjDyns = IEPAActevalobjService.getInstance().getIntObjArrayById(allActEvaObjIdList);
        } else {
            existActEvaObjDyns = IEPAActevalobjService.getInstance().getActevalobjArrayById(allActEvaObjIdList);
        }
        // Only ids returned by that query count as existing; ids it does not return fail their
        // entries in the next loop.
        List<Long> existActEvaObjIdList = Arrays.stream(existActEvaObjDyns).map(o -> o.getLong("id")).collect(Collectors.toList());
        for (DynamicObject entryEntityDy : entryEntityColl) {
            // An entry is sent only while it is not COMPLETED and excutecount is at most 3; since
            // every run adds one, an entry starting at 0 gets at most four attempts. Entries past
            // the limit are not sent, so the final loop marks them FAILED again unless the result
            // map holds their object id.
            if (!entryEntityDy.getString("entrytaskstatus").equals(EntryTaskStatusEnum.COMPLETED.getValue())
                    && entryEntityDy.getInt("excutecount") <= 3) {
                String ruProcParam = entryEntityDy.getString("ruprocparam");
                FlowRuProcBo flowRuProcBo = null;
                try {
                    // Any parse error, such as a missing person or a wrongly typed field, is only
                    // logged and leaves flowRuProcBo null, which fails the entry just below.
                    flowRuProcBo = formJsonStr2FlowRuProBo(ruProcParam);
                } catch (Exception e) {
                    LOG.error("【OPMC】-processFlowTaskWithEntry，formJsonStr2FlowRuProBo error,traceId is {},message is {}", RequestContext.get().getTraceId(), e.getMessage());
                }
                Long actEvaObjId = entryEntityDy.getLong("actevaobj");
                // Entries whose object no longer exists, or whose parameters could not be parsed,
                // fail here; the final loop counts them, since they have no entry in the result map.
                if (!Objects.isNull(flowRuProcBo) && existActEvaObjIdList.contains(actEvaObjId)) { // 存在实际考核对象
                    //指标制定、评估、面谈创建流程实例需要特殊处理
                    if (!HRStringUtils.equals(taskType, TaskTypeEnum.INDICATOR_START.getValue())
                            && !HRStringUtils.equals(taskType, TaskTypeEnum.EVAL_START.getValue())
                            && !HRStringUtils.equals(taskType, TaskTypeEnum.INTERVIEW_START.getValue())) {
                        // The choice depends only on taskType, so every entry of one task goes
                        // into the same list and at most one list is non-empty.
                        preFlowRuProcBoList.add(flowRuProcBo);
                    } else {
                        startFlowRuProcBoList.add(flowRuProcBo);
                    }
                } else {
                    // The message set here is kept by the final loop, which puts its own failure
                    // text in front, giving e.g. "actEvaObjId=<id>,process data failure. Flow's
                    // flowRuProcBo is null."
                    entryEntityDy.set("ruprocid", null);
                    entryEntityDy.set("entrytaskstatus", EntryTaskStatusEnum.FAILED.getValue());
                    entryEntityDy.set("taskmsg", " Flow's flowRuProcBo is null.");
                    reWriteEvalObjRequest.setReWriteEvalObjInfoList(entryEntityDy.getLong("actevaobj"), null, false);
                    LOG.error(
                            "【OPMC】-batchFlowTaskScanExe error: batchno[{}] - task's flowRuProcBo is null or" + " actevaobj is not exist.",
                            batchNo);
                }
            }
        }

        // This empty result stays in use when neither list has entries, for example when every
        // entry is COMPLETED or past the retry limit; its map may then be null, which the final
        // loop checks.
        CommonResultBo resultBo = new CommonResultBo();
        if (!CollectionUtils.isEmpty(preFlowRuProcBoList)) {// 预创建流程实例
            resultBo = FLOW_RU_PROC_BATCH_DOMAIN_SERVICE.preCreateProcessInstance(preFlowRuProcBoList, null);
            //指标制定、评估、面谈发起流程
        } else if (!CollectionUtils.isEmpty(startFlowRuProcBoList)) {
            resultBo = FLOW_RU_PROC_BATCH_DOMAIN_SERVICE.startBatchProcess(startFlowRuProcBoList);
        }

        // The map is keyed by actual evaluation object id and holds the process instance id for
        // each object the batch call handled.
        Map<Long, Long> actevaobjProcMap = resultBo.getResultMap();
        for (DynamicObject entryEntityDy : entryEntityColl) {
            // Entries completed in an earlier run were not sent again and keep their result.
            if (EntryTaskStatusEnum.COMPLETED.getValue().equals(entryEntityDy.getString("entrytaskstatus"))) {
                continue;
            }
            Long actEvaObjId = entryEntityDy.getLong("actevaobj");
            // An entry succeeds only if its object id maps to a non-null process id; anything
            // else, including entries rejected in the first loop or not sent, counts as a failure.
            if (null != actevaobjProcMap && null != actevaobjProcMap.get(actEvaObjId)) {
                Long ruProcId = actevaobjProcMap.get(actEvaObjId);
                entryEntityDy.set("taskmsg", MessageFormat.format("actEvaObjId={0},deal data success.", actEvaObjId));
                entryEntityDy.set("entrytaskstatus", EntryTaskStatusEnum.COMPLETED.getValue());
                entryEntityDy.set("ruprocid", ruProcId);
                reWriteEvalObjRequest.setReWriteEvalObjInfoList(entryEntityDy.getLong("actevaobj"),
                        entryEntityDy.getLong("ruprocid"), true);
                LOG.info("batchFlowTaskScanExe : batchno[{}] -actEvaObjId={},traceId={},process data sucess.",
                        batchNo, actEvaObjId, RequestContext.get().getTraceId());
            } else {
                LOG.error("batchFlowTaskScanExe error: batchno[{}] -actEvaObjId={},traceId={}.", batchNo, actEvaObjId,
                        RequestContext.get().getTraceId());
                failureCount++;
                entryEntityDy.set("ruprocid", null);
                // The new text goes in front of the entry's existing taskmsg, so reasons from the
                // first loop or from earlier runs are kept after it.
                entryEntityDy.set("taskmsg",
                        MessageFormat.format("actEvaObjId={0},process data failure.{1}", actEvaObjId,
                                entryEntityDy.get("taskmsg")));
                entryEntityDy.set("entrytaskstatus", EntryTaskStatusEnum.FAILED.getValue());
                reWriteEvalObjRequest.setReWriteEvalObjInfoList(entryEntityDy.getLong("actevaobj"), null, false);
            }
            // Incremented for every entry that is not COMPLETED, whether it was sent or not, which
            // feeds the at-most-3 check on later runs.
            entryEntityDy.set("excutecount", entryEntityDy.getInt("excutecount") + 1);
        }
        // Success is derived as total minus failures. Example: 10 entries with 3 failures gives 7.
        reWriteEvalObjRequest.setCount(entryEntityColl.size(), failureCount, suspendCount,
                entryEntityColl.size() - failureCount);
    }

    /**
     * 将流程参数的json串解析为流程传入参数
     *
     * @param ruProcParam map对象的jsonstr
     * @return 流程的传入参数
     */
    private FlowRuProcBo formJsonStr2FlowRuProBo(String ruProcParam) {
        // Expects a JSON object whose person value is itself an object with an id; a missing
        // person throws NullPointerException, and assessYear, assessPeriod, settingMode,
        // workflowType and batchNo are cast directly, so a value of another type throws
        // ClassCastException.
        Map<String, Object> map = SerializationUtils.fromJsonString(ruProcParam, Map.class);
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrpi_person");
        // Only the id is copied onto an empty hrpi_person object; no other person field is read.
        DynamicObject person = hrBaseServiceHelper.generateEmptyDynamicObject();
        person.set("id", ((Map<String, Object>) map.get("person")).get("id"));
        FlowRuProcBo flowRuProcBo = FlowRuProcBo.builder()
                .flowVid(dataType2Long(map.get("flowVid")))
                .person(person)
                .perfOrgId(dataType2Long(map.get("perfOrgId")))
                .adminOrgId(dataType2Long(map.get("adminOrgId")))
                .assessYear((Integer) map.get("assessYear"))
                .assessPeriod((String) map.get("assessPeriod"))
                .actEvalObjId(dataType2Long(map.get("actEvalObjId")))
                .activityId(dataType2Long(map.get("activityId")))
                .empPosRelId(dataType2Long(map.get("empPosRelId")))
                .settingMode((String) map.get("settingMode"))
                .workflowType((String) map.get("workflowType"))
                .batchNo((String) map.get("batchNo"))
                .build();
        return flowRuProcBo;
    }

    /**
     * Accepts Integer or Long, since numeric fields may arrive as either; null or any other type,
     * such as a String or Double, yields null instead of throwing. Example: Integer 42 becomes
     * 42L, the text "42" becomes null.
     */
    private Long dataType2Long(Object obj) {
        if (Objects.isNull(obj)) {
            return null;
        }
        if (obj instanceof Integer) {
            return Long.valueOf((Integer) obj);
        }
        if (obj instanceof Long) {
            return (Long) obj;
        }
        return null;
    }

    /**
     * 多人批量发送消息。
     *
     * @param dy      当前批次对象
     * @param batchNo 批次号
     */
    private void batchSendMsg2Handler(DynamicObject dy, String batchNo) {
        String taskType = dy.getString("tasktype");
        // 只处理开始指标制定、开始评估、开始面谈流程
        if (!HRStringUtils.equals(taskType, TaskTypeEnum.INDICATOR_START.getValue())
                && !HRStringUtils.equals(taskType, TaskTypeEnum.EVAL_START.getValue())
                && !HRStringUtils.equals(taskType, TaskTypeEnum.INTERVIEW_START.getValue())) {
            return;
        }
        // The evaluate pair is the default, so EVAL_START keeps it; the indicator and interview
        // types replace it below.
        FlowMsgMergeEnumBO flowMsgMergeEnumBO = new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.START_EVALUATE_SIN,
                FlowRuMsgMergeEnum.START_EVALUATE_MUL);
        if (HRStringUtils.equals(taskType, TaskTypeEnum.INDICATOR_START.getValue())) {
            flowMsgMergeEnumBO = new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.START_FORMULATE_SIN,
                    FlowRuMsgMergeEnum.START_FORMULATE_MUL);
        }
        // 开始面谈
        if (HRStringUtils.equals(taskType, TaskTypeEnum.INTERVIEW_START.getValue())) {
            flowMsgMergeEnumBO = new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.START_INTERVIEW_SIN,
                    FlowRuMsgMergeEnum.START_INTERVIEW_MUL);
        }
        SendMessageDTO sendMessageDto = new SendMessageDTO(batchNo, flowMsgMergeEnumBO);
        // One message request covers the whole batch, identified only by batchNo.
        FLOW_HANDLER_BATCH_DOMAIN_SERVICE.sendMessageMerge(Collections.singletonList(sendMessageDto));
    }

    /**
     * 将实例ID重新写回到业务单据
     *
     * @param dy                   单据对象
     * @param reWriteEvalObjRequest 请求对象
     */
    private void reWriteStatus2Invoker(DynamicObject dy, ReWriteEvalObjRequest reWriteEvalObjRequest) {
        // 回写评估对象
        String taskType = dy.getString("tasktype");
        // Failed entries were recorded with a null process id, so the maps below carry that null
        // to the update calls.
        List<ReWriteEvalObjInfo> reWriteEvalObjInfoList = reWriteEvalObjRequest.getReWriteEvalObjInfoList();
        Map<Long, Long> updateFormulateInsMap = new HashMap<>(16);
        Map<Long, Long> updateEvalInsMap = new HashMap<>(16);
        Map<Long, Long> updateIntInsMap = new HashMap<>(16);
        // Maps are keyed by object id, so if the same object appears twice the later info wins.
        for (ReWriteEvalObjInfo reWriteEvalObjInfo : reWriteEvalObjInfoList) {
            if (taskType.equals(TaskTypeEnum.INDICATOR_PRE_INSTANTIATION.getValue()) || taskType.equals(
                    TaskTypeEnum.INDICATOR_START.getValue())) {
                updateFormulateInsMap.put(reWriteEvalObjInfo.getEvalObjId(), reWriteEvalObjInfo.getRuProcId());
            }
            if (taskType.equals(TaskTypeEnum.EVAL_PRE_INSTANTIATION.getValue()) || taskType.equals(TaskTypeEnum.EVAL_START.getValue())) {
                updateEvalInsMap.put(reWriteEvalObjInfo.getEvalObjId(), reWriteEvalObjInfo.getRuProcId());
            }
            if (taskType.equals(TaskTypeEnum.INT_PRE_INSTANTIATION.getValue()) || taskType.equals(TaskTypeEnum.INTERVIEW_START.getValue())) {
                updateIntInsMap.put(reWriteEvalObjInfo.getEvalObjId(), reWriteEvalObjInfo.getRuProcId());
            }
        }
        // Both interview types use the interview update.
        if (taskType.equals(TaskTypeEnum.INT_PRE_INSTANTIATION.getValue()) || taskType.equals(TaskTypeEnum.INTERVIEW_START.getValue())) {
            LOG.info("【OPMC】-reWriteStatus2Invoker,begin updateIntObjFlowInstance,updateIntInsMap is {}", SerializationUtils.toJsonString(updateIntInsMap));
            EPA_ACTEVAOBJ_SERVICE.updateIntObjFlowInstance(updateIntInsMap);
        } else {
            LOG.info("【OPMC】-reWriteStatus2Invoker,begin updateActEvaObjFlowInstance,updateFormulateInsMap is {},updateEvalInsMap is {}", SerializationUtils.toJsonString(updateFormulateInsMap), SerializationUtils.toJsonString(updateEvalInsMap));
            EPA_ACTEVAOBJ_SERVICE.updateActEvaObjFlowInstance(updateFormulateInsMap, updateEvalInsMap);
        }
    }

    /**
     * 设置任务状态
     *
     * @param requestContext 当前线程信息
     * @param taskDyArry     任务数组
     */
    private void setTaskDyStatus(RequestContext requestContext, DynamicObject[] taskDyArry,
                                 TaskStatusEnum taskStatusEnum) {
        // One timestamp and the current user are applied to every task in the call, and all of
        // them are written in a single save at the end.
        long userId = requestContext.getCurrUserId();
        Date date = new Date();
        for (DynamicObject dy : taskDyArry) {
            dy.set("taskstatus", taskStatusEnum.getValue());
            dy.set("modifier", userId);
            dy.set("modifytime", date);
            //开始时间
            if (taskStatusEnum == TaskStatusEnum.PROCESSING) {
                // starttime is written only on the move to PROCESSING; the scan's handleLimitTime
                // check reads it.
                dy.set("starttime", date);
            }
        }
        BATCH_START_EVAL_ENTITY_SERVICE.save(taskDyArry);
    }

    /**
     * 根据待处理批量任务ID处理流程
     *
     * @param batchStartIdList 批量任务ID
     */
    public void dealBatchFlowTask(List<Long> batchStartIdList) {
        // Null or empty input returns without querying anything.
        if (CollectionUtils.isEmpty(batchStartIdList)) {
            return;
        } else {
            LOG.info("【OPMC】-dealBatchFlowTask,batchStartIdList is {}", batchStartIdList.toString());
        }
        // The current request's user becomes the modifier on every status save below.
        RequestContext requestContext = RequestContext.get();
        // Only PUSHED or UNPROCESS tasks among the ids are taken, so ids already PROCESSING or
        // PROCESSED are skipped.
        QFilter cusFilter = new QFilter("taskstatus", "in", Arrays.asList(TaskStatusEnum.PUSHED.getValue(), TaskStatusEnum.UNPROCESS.getValue()));
        cusFilter.and(new QFilter("id", "in", batchStartIdList));

        DynamicObject[] taskDyArry = BATCH_START_EVAL_ENTITY_SERVICE.queryUnProcessFlowTaskByCusFilter(cusFilter);
        if (null != taskDyArry && taskDyArry.length > 0) {
            // Same PROCESSING, PROCESSED, failed-back-to-UNPROCESS order as the scan, but with no
            // time limit applied.
            setTaskDyStatus(requestContext, taskDyArry, TaskStatusEnum.PROCESSING);
            List<DynamicObject> failedTaskList = processFlowTask(taskDyArry);
            setTaskDyStatus(requestContext, taskDyArry, TaskStatusEnum.PROCESSED);
            if (!CollectionUtils.isEmpty(failedTaskList)) {
                // 处理失败的任务状态改回“未处理”。
                setTaskDyStatus(requestContext, failedTaskList.toArray(new DynamicObject[0]),
                        TaskStatusEnum.UNPROCESS);
            }
        } else {
            LOG.info("batchFlowTaskScanExe : Haven't Task to execute.");
        }
    }


}
