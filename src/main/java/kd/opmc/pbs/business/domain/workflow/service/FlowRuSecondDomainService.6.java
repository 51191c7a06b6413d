package kd.opmc.pbs.business.domain.workflow.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.constants.FlowRuntimeConstants;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuOpEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.BatchFlowParamBo;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;

public class FlowRuSecondDomainService {

    private static final Log LOG = LogFactory.getLog(FlowRuSecondDomainService.class);

    private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();

    private static final FlowRuRoleEntityService FLOW_RU_ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();

    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();

    private static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = FlowRuProcEntityService.getInstance();

    private static final FlowRuOpEntityService FLOW_RU_OP_ENTITY_SERVICE = FlowRuOpEntityService.getInstance();

    private static final FlowHandlerBatchDomainService FLOW_HANDLER_BATCH_DOMAIN_SERVICE = FlowHandlerBatchDomainService.getInstance();

    /**
     * 获取评估对象
     */
    private static final IEPAActevalobjService EPA_ACTEVAOBJ_SERVICE = IEPAActevalobjService.getInstance();

    /**
     * Sets the process and node of every pending role or task to pending in place. Each affected
     * object is removed from its collection, changed, then added back, so the collection holds it
     * once and with the new status. A list with no elements leaves both collections unchanged.
     */
    private void dealPendingProcAndNodeStatus(BatchFlowParamBo flowParamBo, List<DynamicObject> pendingRoleOrTasks) {
        // 当前实例中的处理状态都更新成待处理
        // 流程实例
        List<Long> procIds = pendingRoleOrTasks.stream()
                .map(roleOrTask -> roleOrTask.getDynamicObject("flowruproc").getLong("id"))
                .distinct().collect(Collectors.toList());
        List<DynamicObject> pendingProcs = flowParamBo.getRuProcColl().stream().filter(proc ->
                procIds.contains(proc.getLong("id"))).collect(Collectors.toList());
        // Removing before the update and adding after keeps the count of each collection the same.
        // It moves the changed processes to the end of the collection.
        flowParamBo.getRuProcColl().removeAll(pendingProcs);
        // 直接修改内存对象
        WorkflowUtils.updateProcStatus(pendingProcs, FlowRuProcStatusEnum.PENDING.getCode());
        flowParamBo.getRuProcColl().addAll(pendingProcs);
        // 节点实例
        List<Long> nodeIds = pendingRoleOrTasks.stream()
                .map(roleOrTask -> roleOrTask.getDynamicObject("flowrunode").getLong("id"))
                .distinct().collect(Collectors.toList());
        List<DynamicObject> pendingNodes = flowParamBo.getRuNodeColl().stream().filter(node ->
                nodeIds.contains(node.getLong("id"))).collect(Collectors.toList());
        flowParamBo.getRuNodeColl().removeAll(pendingNodes);
        // This changes the same in-memory objects that are added back on the next line, so nothing
        // is read again from storage.
        WorkflowUtils.updateNodeStatus(pendingNodes, FlowRuNodeStatusEnum.PENDING.getCode());
        flowParamBo.getRuNodeColl().addAll(pendingNodes);
    }

    /**
     * 构造异常map
     * @param ruProcs 选择的流程
     * @param keyProcIdValCanNotRollbackTask 当前实例中不允许退回的任务
     * @param flowParamBo 参数
     * @return map
     */
    private Map<Long, String> buildValidateMap(List<DynamicObject> ruProcs,
                                               Map<Long, List<DynamicObject>> keyProcIdValCanNotRollbackTask,
                                               BatchFlowParamBo flowParamBo) {
        // Keys are task ids and values are localized refusal messages. Each task keeps only the
        // first message it gets, because every put below uses putIfAbsent.
        Map<Long, String> resultMap = new HashMap<>(16);
        //核心点，拿到流程实例的评估者，再通过评估者找到对应的流程实例
        List<Long> procActObjIds = ruProcs.stream().map(proc -> proc.getLong("actevalobj")).distinct().collect(Collectors.toList());
        //目标任务，需要限制退回
        DynamicObjectCollection validateCollect = new DynamicObjectCollection();
        validateCollect.addAll(flowParamBo.getValidateTargetTaskColl());
        //最后角色的处理任务，需要限制退回
        validateCollect.addAll(flowParamBo.getValidateLastRoleTaskColl());
        //流程实例中第一个任务，需要限制退回
        validateCollect.addAll(flowParamBo.getValidateFirstTaskColl());
        //得到需要校验的任务的流程实例id
        List<Long> procIds = validateCollect.stream().map(task -> task.getDynamicObject("flowruproc").getLong("id")).distinct().collect(Collectors.toList());
        //构造评估者id，流程实例
        Map<Long, Long> keyEvalIdValProcId = flowParamBo.getAllRuProcs().stream().filter(proc -> procIds.contains(proc.getLong("id"))).collect(Collectors.toMap(proc -> proc.getLong("actevalobj"), val -> val.getLong("id")));
        // One lookup fetches both the evaluation objects of the chosen processes and those of the
        // processes that own tasks to check.
        List<Long> allActObjIds = new ArrayList<>(10);
        allActObjIds.addAll(procActObjIds);
        allActObjIds.addAll(keyEvalIdValProcId.keySet());
        // With no ids there is nothing to check, and the lookup is skipped, so the result is an
        // empty map.
        if (!allActObjIds.isEmpty()) {
            DynamicObject[] actEvalObjArray = EPA_ACTEVAOBJ_SERVICE.getActevalobjArrayById(allActObjIds);
            // This has the same one-process-per-evaluation-object rule as above, this time for the
            // chosen processes.
            Map<Long, DynamicObject> keyEvalIdValProc = ruProcs.stream().collect(Collectors.toMap(key -> key.getLong("actevalobj"), value -> value));
            //构造流程实例id，评估者未处理的任务
            Map<Long, List<DynamicObject>> keyProcIdValNotProcessedTask = flowParamBo.getValidateTargetTaskColl().stream().collect(Collectors.groupingBy(task -> task.getDynamicObject("flowruproc").getLong("id")));
            //构造流程实例id，最后角色的任务
            Map<Long, List<DynamicObject>> keyProcIdValNotProcessingTask =
                    flowParamBo.getValidateLastRoleTaskColl().stream().collect(Collectors.groupingBy(task -> task.getDynamicObject("flowruproc").getLong("id")));
            // Each of the three task groups is keyed by process id, so they can be looked up by
            // the process found for an evaluation object.
            Map<Long, List<DynamicObject>> keyProcIdValFirstTask =
                    flowParamBo.getValidateFirstTaskColl().stream().collect(Collectors.groupingBy(task -> task.getDynamicObject("flowruproc").getLong("id")));
            // The checks run in this order: process status, then tasks not yet processed, then
            // first tasks, then last-role tasks. Together with putIfAbsent, an earlier check
            // decides the message for a task that appears in more than one group.
            for (DynamicObject evaluationObj : actEvalObjArray) {
                long actObjId = evaluationObj.getLong("id");
                // This reads the name and number from the person on each evaluation object, so the
                // person must be set.
                DynamicObject person = evaluationObj.getDynamicObject("person");
                String name = person.getString("name");
                String number = person.getString("number");
                //流程实例状态不支持退回
                DynamicObject proc = keyEvalIdValProc.get(actObjId);
                // A match here means the evaluation object belongs to a chosen process whose
                // status refuses rollback.
                if (!HRObjectUtils.isEmpty(proc) ) {

                    String procStatus = proc.getString("procstatus");
                    String procStatusText = FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText();
                    String message = MessageFormat.format(
                            ResManager.loadKDString("评估对象{0}（工号：{1}）：当前流程状态为“{2}”，不支持“退回”操作。",
                                    "FlowRuSecondDomainService_29", "opmc-pbs-business", new Object[0]), name, number, procStatusText);

                    // This expects an entry in the map for every chosen process found here. A
                    // missing process id gives null, and the loop then throws
                    // NullPointerException.
                    List<DynamicObject> tasks = keyProcIdValCanNotRollbackTask.get(proc.getLong("id"));
                    for (DynamicObject task : tasks) {
                        resultMap.putIfAbsent(task.getLong("id"), message);
                    }
                }

                //流程任务异常
                Long procId = keyEvalIdValProcId.get(actObjId);
                // A null id means the evaluation object was fetched only for a chosen process and
                // has no tasks to check. Zero is also treated as no process.
                if (procId != null && procId != 0) {
                    //未处理的任务
                    List<DynamicObject> notProcessedTasks = keyProcIdValNotProcessedTask.get(procId);
                    if (CollectionUtils.isNotEmpty(notProcessedTasks)) {
                        for (DynamicObject notProcessedTask : notProcessedTasks) {
                            DynamicObject handler = notProcessedTask.getDynamicObject("handler");
                            String handlerName = handler.getString("name");
                            String handlerNumber = handler.getString("number");
                            // The message names the finished status as the one the handler's task
                            // should have, and compares it with nothing else.
                            String taskStatusText = FlowRuntimeConstants.getFlowRuProcFinishedText();
                            String message = MessageFormat.format(
                                    ResManager.loadKDString("评估对象{0}（工号：{1}）：评估人{2}（工号：{3}）状态不是“{4}”，不支持退回。",
                                            "FlowRuSecondDomainService_30", "opmc-pbs-business", new Object[0]), name, number, handlerName, handlerNumber, taskStatusText);
                            resultMap.putIfAbsent(notProcessedTask.getLong("id"), message);
                        }
                    }
                    //首位任务处理人
                    List<DynamicObject> firstTasks = keyProcIdValFirstTask.get(procId);
                    if (CollectionUtils.isNotEmpty(firstTasks)) {
                        for (DynamicObject firstTask : firstTasks) {
                            // This fixed message carries no names, so every first task gets the
                            // same text.
                            String message = ResManager.loadKDString("绩效评估/指标制定流程的首位任务处理人，不支持退回。",
                                    "FlowRuSecondDomainService_31", "opmc-pbs-business", new Object[0]);
                            resultMap.putIfAbsent(firstTask.getLong("id"), message);
                        }
                    }

                    //未处理中的任务
                    List<DynamicObject> notProcessingTasks = keyProcIdValNotProcessingTask.get(procId);
                    if (CollectionUtils.isNotEmpty(notProcessingTasks)) {
                        for (DynamicObject notProcessingTask : notProcessingTasks) {
                            String taskStatus = notProcessingTask.getString("taskstatus");
                            // The status text comes from each task's own status code. A code
                            // unknown to the enum fails at getText if the lookup returns null.
                            String taskStatusText = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus).getText();
                            String message = MessageFormat.format(
                                    ResManager.loadKDString("评估对象{0}（工号：{1}）：当前处理状态为“{2}”，不支持“退回”操作。",
                                            "FlowRuSecondDomainService_32", "opmc-pbs-business", new Object[0]), name, number, taskStatusText);
                            resultMap.putIfAbsent(notProcessingTask.getLong("id"), message);
                        }
                    }
                }
            }
        }
        return resultMap;
    }

    /**
     * 更新退回任务的状态
     * @param flowParamBo 参数
     * @return 结果
     */
    private String updateRollbackTasksStatus(BatchFlowParamBo flowParamBo) {
        try {
            //合并当前运行角色并保存流程实例
            if (!flowParamBo.getRuProcColl().isEmpty()) {
                // The current run role is merged before the processes are saved, so the saved
                // process carries the merged role.
                WorkflowUtils.mergeCurrentRunRole(flowParamBo);
                FLOW_RU_PROC_ENTITY_SERVICE.save(flowParamBo.getRuProcColl());
            }
            //更新节点处理状态
            if (!flowParamBo.getRuNodeColl().isEmpty()) {
                FLOW_RU_NODE_ENTITY_SERVICE.save(flowParamBo.getRuNodeColl());
            }
            //更新角色处理状态
            if (!flowParamBo.getRuRoleColl().isEmpty()) {
                FLOW_RU_ROLE_ENTITY_SERVICE.save(flowParamBo.getRuRoleColl());
            }
            //更新任务处理状态
            if (!flowParamBo.getRuTaskColl().isEmpty()) {
                //等待中、待处理的任务标记为退回任务
                flowParamBo.getRuTaskColl().stream()
                        .filter(task -> HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), task.getString("taskstatus"))
                                || HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(), task.getString("taskstatus")))
                        .collect(Collectors.toList())
                        .forEach((Consumer<DynamicObject>) backTask -> backTask.set("isrollbacked", 1));
                FLOW_RU_TASK_ENTITY_SERVICE.save(flowParamBo.getRuTaskColl());
            }
            //保存操作记录
            if (!flowParamBo.getOpRecordColl().isEmpty()) {
                FLOW_RU_OP_ENTITY_SERVICE.save(flowParamBo.getOpRecordColl());
            }
            return null;
        } catch (Exception exc) {
            // The exception is logged and swallowed, so callers see only the returned message and
            // must check for non-null.
            LOG.error("rollbackTasks-updateRollbackTasksStatus fail:", exc);
            return ResManager.loadKDString("任务退回失败，请稍后重试。", "FlowRuSecondDomainService_33", "opmc-pbs-business", new Object[0]);
        }
    }

    /**
     * 消息归并，将过滤后的流程对应的等待中的任务进行归并
     *
     * @param flowParamBo 请求参数
     * @param rollbackType 退回类型（0-整体发送，1-按节点发送，2-逐条发送）
     */
    private void sendMessageMerge(BatchFlowParamBo flowParamBo, String rollbackType) {
        if(CollectionUtils.isNotEmpty(flowParamBo.getAllRuProcs())){
            List<SendMessageDTO> rollbackMsgs = new ArrayList<>(10);
            //用流程实例id到任务对象中取值，用本次需要处理的流程实例，遍历等待中的任务，筛选出对应的任务
            Map<Long, List<DynamicObject>> keyProcIdValTask = flowParamBo.getRuTaskColl().stream()
                    .filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode()))
                    .collect(Collectors.groupingBy(task -> task.getDynamicObject("flowruproc").getLong("id")));
            // This keeps only processes that have at least one waiting task, so the get below
            // always finds a list.
            Map<String, List<DynamicObject>> keyTypeValProc = flowParamBo.getAllRuProcs().stream()
                    .filter(proc -> keyProcIdValTask.containsKey(proc.getLong("id"))).
                    collect(Collectors.groupingBy(proc -> proc.getString("workflowtype")));
            Map<Long, String> taskAndReason = flowParamBo.getTaskAndReason();
            LOG.info("message send task size：" + keyProcIdValTask.size());
            for (Map.Entry<String, List<DynamicObject>> entry : keyTypeValProc.entrySet()) {
                String flowType = entry.getKey();
                List<DynamicObject> tasks = new ArrayList<>(10);
                List<DynamicObject> procs = entry.getValue();
                procs.forEach(proc -> tasks.addAll(keyProcIdValTask.get(proc.getLong("id"))));
                FlowMsgMergeEnumBO flowMsgMergeEnumBO = new FlowMsgMergeEnumBO();
                //流程类型
                if (HRStringUtils.equals("1", flowType)) {
                    flowMsgMergeEnumBO.setSingle(FlowRuMsgMergeEnum.RETURN_FORMULATE_SIN);
                    flowMsgMergeEnumBO.setMultiple(FlowRuMsgMergeEnum.RETURN_FORMULATE_MUL);
                } else if (HRStringUtils.equals("2", flowType)) {
                    flowMsgMergeEnumBO.setSingle(FlowRuMsgMergeEnum.RETURN_EVALUATE_SIN);
                    flowMsgMergeEnumBO.setMultiple(FlowRuMsgMergeEnum.RETURN_EVALUATE_MUL);
                } else if (HRStringUtils.equals("3", flowType)) {
                    flowMsgMergeEnumBO.setSingle(FlowRuMsgMergeEnum.RETURN_INTERVIEW_SIN);
                    flowMsgMergeEnumBO.setMultiple(FlowRuMsgMergeEnum.RETURN_INTERVIEW_MUL);
                }
                // For rollbackType "0", one message covers all tasks of the type and uses the
                // shared reason. "1" sends one message per node, with the reason looked up by node
                // id. "2" sends one message per task, with the reason looked up by task id. Any
                // other value sends nothing.
                if (HRStringUtils.equals("0", rollbackType)) {
                    List<Long> taskIds = tasks.stream().map(task -> task.getLong("id")).distinct().collect(Collectors.toList());
                    SendMessageDTO sendMessageDTO = new SendMessageDTO(taskIds, flowMsgMergeEnumBO);
                    sendMessageDTO.setCotaskSendMsg(Boolean.TRUE);

                    sendMessageDTO.setReason(flowParamBo.getReason());
                    rollbackMsgs.add(sendMessageDTO);
                } else if (HRStringUtils.equals("1", rollbackType)) {
                    //将任务根据节点分类
                    Map<Long, List<DynamicObject>> keyNodeValTask = tasks.stream()
                            .collect(Collectors.groupingBy(task -> task.getDynamicObject("flowrunode").getLong("id")));
                    for (Map.Entry<Long, List<DynamicObject>> taskEntry : keyNodeValTask.entrySet()) {
                        Long nodeId = taskEntry.getKey();
                        List<DynamicObject> nodeTasks = taskEntry.getValue();
                        List<Long> nodeTaskIds = nodeTasks.stream().map(task -> task.getLong("id")).distinct().collect(Collectors.toList());
                        //按节点补充退回原因
                        SendMessageDTO sendMessageDTO = new SendMessageDTO(nodeTaskIds, flowMsgMergeEnumBO);
                        sendMessageDTO.setCotaskSendMsg(Boolean.TRUE);
                        // The reason map is keyed by node id in this branch but by task id in the
                        // per-task branch. A missing key gives a null reason.
                        sendMessageDTO.setReason(taskAndReason.get(nodeId));
                        rollbackMsgs.add(sendMessageDTO);
                    }
                } else if (HRStringUtils.equals("2", rollbackType)) {
                    tasks.forEach(task -> {
                        //逐条消息补充退回原因
                        SendMessageDTO sendMessageDTO1 = new SendMessageDTO(Collections.singletonList(task.getLong("id")), flowMsgMergeEnumBO);
                        sendMessageDTO1.setCotaskSendMsg(Boolean.TRUE);
                        sendMessageDTO1.setReason(taskAndReason.get(task.getLong("id")));
                        rollbackMsgs.add(sendMessageDTO1);
                    });
                }
            }
            // The batch send runs only if at least one message was built.
            if (!rollbackMsgs.isEmpty()) {
                FLOW_HANDLER_BATCH_DOMAIN_SERVICE.sendMessageMerge(rollbackMsgs);
            }
        }
    }

    /**
     * 追加合并参数bo
     * @param flowParamBo  目标bo
     * @param newParamBo  追加的bo
     */
    private void integrateBos(BatchFlowParamBo flowParamBo, BatchFlowParamBo newParamBo) {
        flowParamBo.getRuProcColl().addAll(newParamBo.getRuProcColl());
        flowParamBo.getRuNodeColl().addAll(newParamBo.getRuNodeColl());
        flowParamBo.getRuRoleColl().addAll(newParamBo.getRuRoleColl());
        flowParamBo.getRuTaskColl().addAll(newParamBo.getRuTaskColl());
        flowParamBo.getOpRecordColl().addAll(newParamBo.getOpRecordColl());
        flowParamBo.getValidateTargetTaskColl().addAll(newParamBo.getValidateTargetTaskColl());
        flowParamBo.getValidateLastRoleTaskColl().addAll(newParamBo.getValidateLastRoleTaskColl());
        flowParamBo.getValidateFirstTaskColl().addAll(newParamBo.getValidateFirstTaskColl());
        flowParamBo.getTaskAndIndicatorMap().putAll(newParamBo.getTaskAndIndicatorMap());
        //退回的任务id、与原因
        flowParamBo.getTaskAndReason().putAll(newParamBo.getTaskAndReason());
        //所有选择的实例
        flowParamBo.getAllRuProcs().addAll(newParamBo.getAllRuProcs());
    }


}
