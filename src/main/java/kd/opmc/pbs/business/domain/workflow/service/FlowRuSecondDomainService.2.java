package kd.opmc.pbs.business.domain.workflow.service;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.msg.service.RollbackMsgSendService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRollbackResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuOpEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowParamBo;
import kd.opmc.pbs.common.enums.FLowOpEnum;

public class FlowRuSecondDomainService {
    private static final Log LOG = LogFactory.getLog(FlowRuSecondDomainService.class);
    private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();
    private static final FlowRuRoleEntityService FLOW_RU_ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
    private static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = FlowRuProcEntityService.getInstance();
    private static final FlowRuOpEntityService FLOW_RU_OP_ENTITY_SERVICE = FlowRuOpEntityService.getInstance();
    private static final RollbackMsgSendService ROLLBACK_MSG_SEND_SERVICE = RollbackMsgSendService.getInstance();
    private static final BatchTaskmapEntityService BATCH_TASKMAP_ENTITY_SERVICE = BatchTaskmapEntityService.getInstance();

    public List<Map<String, Object>> getBatchTaskDetails(Long taskId, QFilter cusFilter) {
        List<Map<String, Object>> taskListMap = new ArrayList<>(10);
        // A batch task id is first resolved through the batch map. If a mapping exists, the first
        // mapped run task stands in for the whole batch. Otherwise the given id is treated as a
        // run task id directly.
        DynamicObject[] batchTaskDyns = BATCH_TASKMAP_ENTITY_SERVICE.queryEffectTaskByBatchTaskIds(Collections.singletonList(taskId), null);
        if (batchTaskDyns.length > 0) {
            taskId = batchTaskDyns[0].getLong("rutask.id");
        }
        DynamicObject taskDyo = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        if (null == taskDyo) {
            return taskListMap;
        }
        // An expired resolved task yields an empty list, the same as a missing task.
        if (taskDyo.getString("taskstatus").equals(FlowRuTaskStatusEnum.EXPIRED.getCode())) {
            return taskListMap;
        }
        // The query finds sibling tasks with the same handler, activity and co-task flag, and the
        // same defined role as the resolved task. Cross-evaluation tasks must also sit on the same
        // defined node.
        QFilter taskFilter = new QFilter("handler", "=", taskDyo.getDynamicObject("handler").getLong("id"));
        taskFilter.and("activity", "=", taskDyo.getLong("activity"));
        taskFilter.and("iscotask", "=", taskDyo.getBoolean("iscotask") ? "1" : "0");
        if (taskDyo.getBoolean("iscrossevaluate")) {
            taskFilter.and("flowrunode.flownodedef.id", "=", taskDyo.getLong("flowrunode.flownodedef.id"));
            taskFilter.and("flowrurole.flowdefrole.id", "=", taskDyo.getLong("flowrurole.flowdefrole.id"));
        } else {
            taskFilter.and("flowrurole.flowdefrole.id", "=", taskDyo.getLong("flowrurole.flowdefrole.id"));
        }
        if (null != cusFilter) {
            taskFilter.and(cusFilter);
        }
        DynamicObject[] taskDyns = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByCusFilter(taskFilter);
        // Groups the matched tasks by the evaluated object of their process, so tasks on the same
        // object can share one merge key.
        Map<Long, Set<Long>> sameHandleTaskMap = Arrays.stream(taskDyns).collect(Collectors.groupingBy(e -> e.getLong("flowruproc.actevalobj"), Collectors.mapping(e -> e.getLong("id"), Collectors.toSet())));
        Map<Long, String> taskUnicodeMap = new HashMap<>(taskDyns.length);
        // Each evaluated-object group gets one freshly generated id, prefixed with "T". For
        // example, tasks 11 and 12 on object 7 both map to the same key, such as "T9001".
        for (Map.Entry<Long, Set<Long>> entry : sameHandleTaskMap.entrySet()) {
            String unicode = "T" + ORM.create().genLongId("pbs_flowrutask");
            for (Long task : entry.getValue()) {
                taskUnicodeMap.put(task, unicode);
            }
        }

        // The result holds only tasks whose process exists and is not deprecated. The map is built
        // before the check, but a skipped task's map is never added.
        for (DynamicObject task : taskDyns) {
            Map<String, Object> taskMap = new HashMap<>(16);
            taskMap.put("taskId", task.getLong("id"));
            if (null == task.get("flowruproc") || FlowRuProcStatusEnum.DEPRECATED.getCode().equals(task.getString("flowruproc.procstatus"))) {
                continue;
            }
            taskMap.put("actEvaObjId", task.getLong("flowruproc.actevalobj"));
            taskMap.put("taskStatus", task.getString("taskstatus"));
            taskMap.put("indicatorColl", task.getDynamicObjectCollection("entryentity"));
            taskMap.put("iscrossevaluate", task.getBoolean("iscrossevaluate"));
            taskMap.put("activity", task.getLong("activity"));
            taskMap.put("flowrunode", task.getLong("flowrunode.id"));
            taskMap.put("flowrurole", task.getLong("flowrurole.id"));
            taskMap.put("handler", task.getLong("handler.id"));
            taskMap.put("isrollbacked", task.getBoolean("isrollbacked"));
            taskMap.put("iscotask", task.getBoolean("iscotask"));
            taskMap.put("iscohandlerdeal", task.getBoolean("iscohandlerdeal"));
            taskMap.put("hosttask", task.getLong("hosttask.id"));
            // Cross-evaluation tasks use the shared per-object key so they merge together. Other
            // tasks get a unique key from their own id, for example "T11", so each stays in its
            // own group.
            if (task.getBoolean("iscrossevaluate")) {
                taskMap.put("taskUnicode", taskUnicodeMap.get(task.getLong("id")));
            } else {
                taskMap.put("taskUnicode", "T" + task.getLong("id"));
            }
            taskListMap.add(taskMap);
        }
        return taskListMap;
    }

    /**
     * Returns the task details of a batch grouped by merge key, so each group can be handled as
     * one unit.
     */
    public Map<String, List<Map<String, Object>>> getBatchTaskMergeDetails(Long taskId, QFilter cusFilter) {
        List<Map<String, Object>> taskListMap = this.getBatchTaskDetails(taskId, cusFilter);
        // Entries without a merge key are grouped under the empty-string key rather than dropped.
        Map<String, List<Map<String, Object>>> mergeTaskMap = taskListMap.stream().collect(Collectors.groupingBy(e -> e.get("taskUnicode") == null ? "" : e.get("taskUnicode").toString(), Collectors.mapping(e -> e, Collectors.toList())));
        return mergeTaskMap;
    }

    /**
     * Builds, for each batch task id, the list of its mapped run tasks. Each entry keeps only the
     * task id, task status and evaluated object. Ids with no mapping are absent from the result.
     */
    public Map<Long, List<Map<String, Object>>> getAllBatchTaskDetails(List<Long> batchTaskIdList) {
        Map<Long, List<Map<String, Object>>> taskListMap = new HashMap<>(16);
        DynamicObject[] batchTaskDyns = BATCH_TASKMAP_ENTITY_SERVICE.queryTaskByBatchTaskIds(batchTaskIdList);
        for (DynamicObject batchTask : batchTaskDyns) {
            // Appends to an existing list for this batch id. A missing or empty list is replaced
            // with a new one-element list.
            if (null != taskListMap.get(batchTask.getLong("batchtask")) && !taskListMap.get(batchTask.getLong("batchtask")).isEmpty()) {
                Map<String, Object> taskMap = new HashMap<>(16);
                taskMap.put("taskId", batchTask.getLong("rutask.id"));
                taskMap.put("taskStatus", batchTask.getString("rutask.taskstatus"));
                taskMap.put("actEvaObjId", batchTask.getLong("actevaobj.id"));
                taskListMap.get(batchTask.getLong("batchtask")).add(taskMap);
            } else {
                Map<String, Object> taskMap = new HashMap<>(16);
                taskMap.put("taskId", batchTask.getLong("rutask.id"));
                taskMap.put("taskStatus", batchTask.getString("rutask.taskstatus"));
                taskMap.put("actEvaObjId", batchTask.getLong("actevaobj.id"));
                List<Map<String, Object>> taskList = new ArrayList<>(10);
                taskList.add(taskMap);
                taskListMap.put(batchTask.getLong("batchtask"), taskList);
            }
        }
        return taskListMap;
    }

    /**
     * Always reports true. Any failure can only surface as an exception from the map generation.
     */
    public boolean saveBatchTaskDetails(Long batchTaskId, List<Long> taskIdList) {
        BATCH_TASKMAP_ENTITY_SERVICE.generateBatchTask(batchTaskId, taskIdList);
        return Boolean.TRUE;
    }

    public Map<Long, String> queryTasksStatusByIds(List<Long> taskIds) {
        return FLOW_RU_TASK_ENTITY_SERVICE.queryTasksStatusByIds(taskIds);
    }

    /**
     * 废弃
     * 任务回退
     */
    @Deprecated
    public FlowRollbackResultBo rollbackTask(List<Long> taskIds, String reason) {
        // The tasks are validated as a set first. A non-null result with code "-1" aborts before
        // anything is read from the first task.
        DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByIds(taskIds);
        FlowRollbackResultBo result = this.verificationTasks(taskIds, tasks);
        if (result != null && HRStringUtils.equals(result.getCode(), "-1")) {
            return result;
        }
        FlowParamBo flowParamBo = new FlowParamBo();
        // After validation, all tasks with a role share one role instance, so the first task
        // decides the role, node and process for the whole rollback.
        DynamicObject rollbackTask = tasks[0];

        FlowRollbackResultBo resultBo = new FlowRollbackResultBo();
        // 角色实例是否存在
        if (HRObjectUtils.isEmpty(rollbackTask.getDynamicObject("flowrurole"))) {
            resultBo.setCode("-1");
            String message = MessageFormat.format(ResManager.loadKDString("任务：“{0}”绑定的角色实例不存在。", "FlowRuSecondDomainService_23", "opmc-pbs-business"), rollbackTask.getLong("id"));
            resultBo.setMessage(message);
            resultBo.setFailList(taskIds);
            return resultBo;
        }
        long ruRoleId = rollbackTask.getDynamicObject("flowrurole").getLong("id");
        flowParamBo.setRuRoleId(ruRoleId);

        // 节点实例是否存在
        if (HRObjectUtils.isEmpty(rollbackTask.getDynamicObject("flowrunode"))) {
            resultBo.setCode("-1");
            String message = MessageFormat.format(ResManager.loadKDString("任务：“{0}”绑定的节点实例不存在。", "FlowRuSecondDomainService_24", "opmc-pbs-business"), rollbackTask.getLong("id"));
            resultBo.setMessage(message);
            resultBo.setFailList(taskIds);
            return resultBo;
        }
        DynamicObject rollbackNode = rollbackTask.getDynamicObject("flowrunode");
        // The node index is read as an int and widened to long so it compares directly with the
        // current node index.
        long rollbackNodeIndex = rollbackNode.getInt("index");
        long rollbackNodeId = rollbackNode.getLong("id");

        // 流程实例是否存在
        if (HRObjectUtils.isEmpty(rollbackTask.getDynamicObject("flowruproc"))) {
            resultBo.setCode("-1");
            String message = MessageFormat.format(ResManager.loadKDString("任务：“{0}”绑定的流程实例不存在。", "FlowRuSecondDomainService_25", "opmc-pbs-business"), rollbackTask.getLong("id"));
            resultBo.setMessage(message);
            resultBo.setFailList(taskIds);
            return resultBo;
        }
        long ruProcId = rollbackTask.getDynamicObject("flowruproc").getLong("id");
        DynamicObject ruProc = FLOW_RU_PROC_ENTITY_SERVICE.loadSingle(ruProcId);
        // Suspended, deprecated and finished processes are rejected before the current node is
        // read.
        if (HRStringUtils.equals(FlowRuProcStatusEnum.PENDING.getCode(), ruProc.getString("procstatus")) || HRStringUtils.equals(FlowRuProcStatusEnum.DEPRECATED.getCode(), ruProc.getString("procstatus")) || HRStringUtils.equals(FlowRuProcStatusEnum.FINISHED.getCode(), ruProc.getString("procstatus"))) {
            resultBo.setCode("-1");
            String message = ResManager.loadKDString("不支持退回“已挂起”、“已废弃”或“已完成”的流程。", "FlowRuSecondDomainService_3", "opmc-pbs-business");
            resultBo.setMessage(message);
            resultBo.setFailList(taskIds);
            return resultBo;
        }
        if (HRObjectUtils.isEmpty(ruProc.getDynamicObject("currentnode"))) {
            resultBo.setCode("-1");
            String message = ResManager.loadKDString("当前流程“已废弃”或者“已完成”，操作失败。", "FlowRuSecondDomainService_4", "opmc-pbs-business");
            resultBo.setMessage(message);
            resultBo.setFailList(taskIds);
            return resultBo;
        }
        DynamicObject currentNode = ruProc.getDynamicObject("currentnode");
        long currentNodeIndex = currentNode.getInt("index");
        // The process is pointed at the rollback target node before the operation record is
        // generated from it.
        ruProc.set("currentnode", rollbackNodeId);
        DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
        opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
        opRecord.set("description", reason);
        // All node, role and task changes are collected into flowParamBo before the transaction
        // opens. Only the saves run inside it.
        this.dealEachNodes(taskIds, flowParamBo, rollbackNodeIndex, ruProcId, currentNodeIndex);
        TXHandle txhandle = TX.required();
        try {
            // The process is saved only when the target lies before the current node. A rollback
            // within the current node leaves the process row as it is.
            if (rollbackNodeIndex < currentNodeIndex) {
                FLOW_RU_PROC_ENTITY_SERVICE.saveOne(ruProc);
            }
            if (!flowParamBo.getRuNodeColl().isEmpty()) {
                FLOW_RU_NODE_ENTITY_SERVICE.save(flowParamBo.getRuNodeColl());
            }

            if (!flowParamBo.getRuRoleColl().isEmpty()) {
                FLOW_RU_ROLE_ENTITY_SERVICE.save(flowParamBo.getRuRoleColl());
            }
            if (!flowParamBo.getRuTaskColl().isEmpty()) {
                FLOW_RU_TASK_ENTITY_SERVICE.save(flowParamBo.getRuTaskColl());
            }
            FLOW_RU_OP_ENTITY_SERVICE.saveOne(opRecord);
            resultBo.setCode("1");
        } catch (Exception exc) {
            LOG.error("rollbackTask fail:", exc);
            txhandle.markRollback();
            resultBo.setCode("-1");
            resultBo.setMessage(exc.getMessage());
        } finally {
            txhandle.close();
        }
        // Handlers are notified only for workflow type "2". This runs after the transaction has
        // closed.
        if ("2".equals(ruProc.getString("workflowtype"))) {
            this.notifyHandler(ruProc, tasks, reason);
        }
        return resultBo;
    }

    /**
     * Walks every node of the process and decides its new status relative to the rollback target
     * index. Inactive and already returned nodes are left untouched.
     */
    private void dealEachNodes(List<Long> taskIds, FlowParamBo flowParamBo, long rollbackNodeIndex, long ruProcId, long currentNodeIndex) {
        DynamicObject[] ruNodes = FLOW_RU_NODE_ENTITY_SERVICE.queryAllNodeByProcId(ruProcId);
        for (DynamicObject ruNode : ruNodes) {
            int index = ruNode.getInt("index");
            long currentNodeId = ruNode.getLong("id");
            String nodeStatus = ruNode.getString("nodestatus");
            // Not-active and already returned nodes are skipped, so a node is never returned
            // twice.
            if (HRStringUtils.equals(nodeStatus, FlowRuNodeStatusEnum.NOT_ACTIVE.getCode()) || HRStringUtils.equals(nodeStatus, FlowRuNodeStatusEnum.RETURNED.getCode())) {
                continue;
            }
            // Roles and tasks touched by this rollback always receive the returned status,
            // whichever branch the node takes.
            flowParamBo.setRoleStatus(FlowRuRoleStatusEnum.RETURNED.getCode());
            flowParamBo.setTaskStatus(FlowRuTaskStatusEnum.RETURNED.getCode());
            flowParamBo.setCurrentNodeId(currentNodeId);
            if (index == currentNodeIndex) {
                flowParamBo.setCurrentNode(Boolean.TRUE);
            }
            // Nodes after the target are marked returned. For example, with target index 1 and
            // current index 3, nodes 2 and 3 are returned.
            if (index > rollbackNodeIndex) {
                flowParamBo.setNodeStatus(FlowRuNodeStatusEnum.RETURNED.getCode());
                flowParamBo.setRollbackNode(Boolean.FALSE);
            } else if (index == rollbackNodeIndex || currentNodeIndex == rollbackNodeIndex) {
                flowParamBo.setNodeStatus(FlowRuNodeStatusEnum.RUNNING.getCode());
                flowParamBo.setTaskIds(taskIds);
                flowParamBo.setRollbackNode(Boolean.TRUE);
            } else {
                continue;
            }
            this.collectAllStatus(flowParamBo);
        }
    }

    /**
     * Sends one rollback message per task to its handler. The task id fills both the task and
     * batch-task parameters. A task without a handler is logged and skipped, so the other tasks
     * are still notified.
     */
    private void notifyHandler(DynamicObject ruProc, DynamicObject[] tasks, String reason) {
        String actEvalObjId = ruProc.getString("actevalobj");
        for (DynamicObject task : tasks) {
            if (task.getDynamicObject("handler") != null) {
                long handlerId = task.getDynamicObject("handler").getLong("id");
                Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(4);
                urlParams.put("formId", "epa_actevalobj_evalmsg");
                urlParams.put("pkId", actEvalObjId);
                urlParams.put("taskId", task.getPkValue().toString());
                urlParams.put("batchTaskId", task.getPkValue().toString());
                urlParams.put("reason", reason);
                ROLLBACK_MSG_SEND_SERVICE.sendMessageWithUrl(FlowRuMsgEnum.EVALUATION_ROLLBACK.getTemplateId(), Collections.singletonList(handlerId), ruProc, urlParams, FlowRuMsgEnum.EVALUATION_ROLLBACK.getTag());
            } else {
                String message = MessageFormat.format(ResManager.loadKDString("任务：“{0}”处理人不存在。", "FlowRuSecondDomainService_26", "opmc-pbs-business"), task.getLong("id"));
                LOG.error(message);
            }
        }
    }

    /**
     * Returns null when every check passes, otherwise a "-1" result. The checks run in order: the
     * input ids, the loaded tasks, the task status, then role uniformity.
     */
    private FlowRollbackResultBo verificationTasks(List<Long> taskIds, DynamicObject[] tasks) {
        if (null == taskIds || taskIds.isEmpty()) {
            FlowRollbackResultBo resultBo = new FlowRollbackResultBo();
            resultBo.setCode("-1");
            String message = ResManager.loadKDString("入参任务ID不存在，请重新确认。", "FlowRuSecondDomainService_6", "opmc-pbs-business");
            resultBo.setMessage(message);
            resultBo.setFailList(taskIds);
            return resultBo;
        }
        if (null == tasks || tasks.length == 0) {
            FlowRollbackResultBo resultBo = new FlowRollbackResultBo();
            resultBo.setCode("-1");
            String message = ResManager.loadKDString("当前无可回退的任务，请重新确认。", "FlowRuSecondDomainService_7", "opmc-pbs-business");
            resultBo.setMessage(message);
            resultBo.setFailList(taskIds);
            return resultBo;
        }
        // Only the offending expired or returned tasks go into the fail list. The other checks
        // report all input ids.
        List<Long> failIds = Arrays.stream(tasks).filter(task -> HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), task.getString("taskstatus")) || HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), task.getString("taskstatus"))).map(task -> task.getLong("id")).collect(Collectors.toList());
        if (!failIds.isEmpty()) {
            FlowRollbackResultBo resultBo = new FlowRollbackResultBo();
            resultBo.setCode("-1");
            String message = ResManager.loadKDString("存在“已失效”或“已退回”的任务。", "FlowRuSecondDomainService_8", "opmc-pbs-business");
            resultBo.setMessage(message);
            resultBo.setFailList(failIds);
            return resultBo;
        }

        // Tasks without a role are ignored here. More than one distinct role among the remaining
        // tasks rejects the whole set.
        List<Long> taskRoleIds = Arrays.stream(tasks).filter(task -> !HRObjectUtils.isEmpty(task.getDynamicObject("flowrurole"))).map(task -> task.getDynamicObject("flowrurole").getLong("id")).distinct().collect(Collectors.toList());
        if (!taskRoleIds.isEmpty() && taskRoleIds.size() > 1) {
            FlowRollbackResultBo resultBo = new FlowRollbackResultBo();
            resultBo.setCode("-1");
            String message = ResManager.loadKDString("请选择属于同一角色的任务退回。", "FlowRuSecondDomainService_9", "opmc-pbs-business");
            resultBo.setMessage(message);
            resultBo.setFailList(taskIds);
            return resultBo;
        }
        return null;
    }
}
