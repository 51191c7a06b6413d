package kd.opmc.pbs.business.domain.workflow.service;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.opmc.pbs.business.domain.msg.service.MergeMsgSendService;
import kd.opmc.pbs.business.domain.msg.service.RollbackMsgSendService;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

public class FlowHandlerBatchDomainService extends FlowHandlerDomainService{

    private static final Log LOG = LogFactory.getLog(FlowHandlerBatchDomainService.class);
    private static final RollbackMsgSendService ROLLBACK_MSG_SEND_SERVICE = RollbackMsgSendService.getInstance();
    private static final MergeMsgSendService MERGE_MSG_SEND_SERVICE = MergeMsgSendService.getInstance();
    private static final IEPAActevalobjService EPA_ACTEVAOBJ_SERVICE = IEPAActevalobjService.getInstance();

    /**
     * Sends one merged message per handler for each group of tasks that share process definition,
     * node definition and role definition, and records a true or false result per task id in ret.
     * Tasks whose handler is not enabled get no entry in ret at all.
     */
    private void sendFormulateEvalMessageLogic(List<DynamicObject> taskList, DynamicObject[] tasks, List<Map<Long, List<DynamicObject>>> handlerBatchTasksList, FlowMsgMergeEnumBO msgEnumBO, SendMessageDTO dto, Map<Long, Boolean> ret){
        Map<Long, String> actevalObjPerffileNames = EPA_ACTEVAOBJ_SERVICE.queryActEvalObjPerffileNamesByObjIds(
                taskList.stream().map(e -> e.getLong("flowruproc.actevalobj")).distinct().collect(Collectors.toList()));
        // 按流程定义、节点定义、角色定义和处理人对任务分组
        getHandlerMergeTasks(tasks, handlerBatchTasksList);
        // Counts the handler entries across all groups so that exactly one batch id can be
        // generated for each.
        int sum = 0;
        for(Map<Long, List<DynamicObject>> handlerBatchTasks : handlerBatchTasksList){
            for(Map.Entry<Long, List<DynamicObject>> entry : handlerBatchTasks.entrySet()){
                sum++;
            }
        }
        // Ids are drawn in one call; the loop below must consume them in the same order and count
        // as the counting loop, or batchIdIndex runs past the array.
        long[] newBatchIds = ORM.create().genLongIds("pbs_batchtaskmap",sum);// 批处理任务标识id
        int batchIdIndex = 0;
        for(Map<Long, List<DynamicObject>> handlerBatchTasksMap  : handlerBatchTasksList) {
            for (Map.Entry<Long, List<DynamicObject>> aHandlerEntry : handlerBatchTasksMap.entrySet()) {
                List<Long> aTaskIds = aHandlerEntry.getValue().stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                long newBatchId = newBatchIds[batchIdIndex++];
                // The batch-to-task mapping is saved before the user check, so a batch row exists
                // even when no message is sent for it.
                FLOW_RUSECOND_DOMAIN_SERVICE.saveBatchTaskDetails(newBatchId, aTaskIds);
                // Sorting by create time makes the first element the earliest task; its evaluation
                // object and node then represent the whole batch in the message.
                Collections.sort(aHandlerEntry.getValue(), new SortByCreatetime());

                long actevalobjId = aHandlerEntry.getValue().get(0).getLong("flowruproc.actevalobj");
                List<Long> actevalobjIds = new ArrayList<>();
                actevalobjIds.add(actevalobjId);
                DynamicObject[] proc = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByEvaObjIds(actevalobjIds);
                DynamicObject actEvaObj = (DynamicObject) HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService",
                        "getActevalobjById", new Object[] { actevalobjId });
                // More than one distinct evaluation object among the handler's tasks selects the
                // multiple-object template, otherwise the single one. For example, three tasks on
                // two objects give a count of 2 and the multiple template.
                long procCount = aHandlerEntry.getValue().stream().map(e -> e.getLong("flowruproc.actevalobj")).distinct().count();
                FlowRuMsgMergeEnum msgEnum = procCount > 1 ? msgEnumBO.getMultiple() : msgEnumBO.getSingle();
                // 构建消息
                Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(3);
                urlParams.put("formId", getMessageFormId(msgEnum, aHandlerEntry.getValue(), FLOW_RU_NODE_ENTITY_SERVICE.queryDefNodeByTaskId(aHandlerEntry.getValue().get(0).getLong("id"))));
                urlParams.put("batchTaskId", String.valueOf(newBatchId));
                urlParams.put("mask", String.valueOf(actevalobjId));
                List<Long> userIds = Collections.singletonList(aHandlerEntry.getKey());
                // 批量校验人员状态
                Map<Long, Boolean> userEnableMap = batchQueryUserIsEnable(userIds);
                // A missing or false entry counts as disabled, and the whole batch is then skipped
                // without a message.
                if(userEnableMap.get(aHandlerEntry.getKey()) != null && userEnableMap.get(aHandlerEntry.getKey())){
                    try {
                        if (rollBackCopyMsgs.contains(msgEnum)) {
                            urlParams.put("actevalobj", actevalObjPerffileNames.get(actevalobjId));
                            urlParams.put("reason", dto.getReason());
                            urlParams.put("modifyer", UserServiceHelper.getCurrentUser("name").getString("name"));
                            // The rollback path uses proc[0], so the query above must return at
                            // least one process for this evaluation object.
                            ROLLBACK_MSG_SEND_SERVICE.sendMessageWithUrl(msgEnum.getTemplateId(), userIds, proc[0], urlParams, msgEnum.getTag());
                        } else {
                            urlParams.put("actevalobj", actevalObjPerffileNames.get(actevalobjId));
                            MERGE_MSG_SEND_SERVICE.sendMessageWithUrl(msgEnum.getTemplateId(), userIds, actEvaObj, urlParams, msgEnum.getTag());
                        }
                        // Every task in the batch shares the send outcome; a failure of the single
                        // send marks all of them false.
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
    }

    /**
     * Sends one message per task, always with the single-object template. Each successful or
     * failed send writes its result for every task id in the list, not only the current task, so a
     * later task's outcome overwrites earlier ones.
     */
    public void sendInterviewMessageLogic(List<DynamicObject> taskList, FlowMsgMergeEnumBO msgEnumBO, SendMessageDTO dto, Map<Long, Boolean> ret){
        List<Long> aTaskIds = taskList.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        Map<Long, Map<String, String>> interviewObjPerffileNames = EPA_ACTEVAOBJ_SERVICE.queryInterViewObjPerffilePersonInfo(
                taskList.stream().map(e -> e.getLong("flowruproc.actevalobj")).distinct().collect(Collectors.toList()));
        for(DynamicObject task : taskList){
                long interobjId = task.getLong("flowruproc.actevalobj");
                List<Long> interobjIds = new ArrayList<>();
                interobjIds.add(interobjId);
                DynamicObject[] proc = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByEvaObjIds(interobjIds);
                DynamicObject interObj = (DynamicObject) HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService",
                        "getInterViewobjById", new Object[] { interobjId });
                FlowRuMsgMergeEnum msgEnum = msgEnumBO.getSingle();
                // 构建消息
                Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(3);
                urlParams.put("formId", "epa_intertaskprocess");
                urlParams.put("taskId", String.valueOf(task.getLong("id")));
                urlParams.put("pkId", String.valueOf(interobjId));
                List<Long> userIds = Collections.singletonList(task.getLong("handler.id"));
                // 批量校验人员状态
                Map<Long, Boolean> userEnableMap = batchQueryUserIsEnable(userIds);
                if(userEnableMap.get(task.getLong("handler.id")) != null && userEnableMap.get(task.getLong("handler.id"))) {
                    try {
                        // A missing person-info entry yields empty strings for the name and bill
                        // number instead of failing the send.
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
        // Grouping runs over the field array in order; the pre-increment means a call with index 0
        // groups by groupField[1], and recursion stops once index reaches 4, so at most three
        // further levels are built.
        if (++index == 4) {
            return;
        }
        String field = groupField[index];

        for(Map.Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()) {
            Map<Long, List<DynamicObject>> messageMap = entry.getValue().stream().collect(Collectors.groupingBy(e -> e.getLong(field),Collectors.toList()));
            // Only the grouping made at the last level is added to the batch list, giving one map
            // per chain of earlier group keys.
            if( index == 3){
                handlerBatchTasksList.add(messageMap);
            }
            getHandlerMergeTasks(handlerBatchTasksList, messageMap, groupField, index);
        }

    }

    /**
     * Groups tasks in turn by process definition, node definition, role definition and handler,
     * and adds one handler-keyed map per role-definition group to the list. Returns the run nodes
     * by id.
     */
    private Map<Long, DynamicObject> getHandlerMergeTasks(DynamicObject[] tasks, List<Map<Long, List<DynamicObject>>> handlerBatchTasksList){
        Map<Long, List<DynamicObject>> procIdTasksMap = Arrays.stream(tasks).collect(Collectors.groupingBy(e -> e.getLong("flowruproc_id"),Collectors.toList()));
        Set<Long> procIds = Arrays.stream(tasks).map(e -> e.getLong("flowruproc_id")).collect(Collectors.toSet());
        Set<Long> nodeIds = Arrays.stream(tasks).map(e -> e.getLong("flowrunode_id")).collect(Collectors.toSet());
        Set<Long> roleIds = Arrays.stream(tasks).map(e -> e.getLong("flowrurole_id")).collect(Collectors.toSet());

        DynamicObject[] procs = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(procIds.stream().collect(Collectors.toList()));
        DynamicObject[]  nodes = FLOW_RU_NODE_ENTITY_SERVICE.queryByRuNodeIds(nodeIds.stream().collect(Collectors.toList()));
        DynamicObject[] roles = FLOW_RU_ROLE_ENTITY_SERVICE.queryByRuRoleIds(roleIds.stream().collect(Collectors.toList()));

        // Each list in this map starts out holding processes and is replaced below by their tasks,
        // so later code reads it as task lists.
        Map<Long, List<DynamicObject>> procDefIdProcsMap = Arrays.stream(procs).collect(Collectors.groupingBy(e -> e.getLong("defproc_id"),Collectors.toList()));
        // toMap throws on a duplicate id, so each queried node and role must appear only once.
        Map<Long, DynamicObject> nodeIdNodeMap = Arrays.stream(nodes).collect(Collectors.toMap(e -> e.getLong("id"), v -> v));
        Map<Long, DynamicObject> roleIdRoleMap = Arrays.stream(roles).collect(Collectors.toMap(e -> e.getLong("id"), v -> v));

        // 按流程定义id分组，流程id对应的分录id,找分组
        procDefIdProcsMap.forEach((K,V)->{
            List<DynamicObject> procDefTasks = new ArrayList<>();
            for(DynamicObject proc : V){
                // Every queried process must have tasks in procIdTasksMap; a process absent from
                // it would make addAll fail on null.
                procDefTasks.addAll(procIdTasksMap.get(proc.getLong("id")));
            }
            procDefIdProcsMap.put(K, procDefTasks);
        });

        procDefIdProcsMap.forEach((K,V) ->{
            Map<Long, List<DynamicObject>> nodeIdTasksMap = V.stream().collect(Collectors.groupingBy(e -> e.getLong("flowrunode_id"), Collectors.toList()));
            Set<Long> entryNodeIds = V.stream().map(e -> e.getLong("flowrunode_id")).collect(Collectors.toSet());
            List<DynamicObject> entryNodes = new ArrayList<>();
            entryNodeIds.stream().forEach(nodeId -> entryNodes.add(nodeIdNodeMap.get(nodeId)));
            // Run nodes from different processes that share a node definition fall into the same
            // group here.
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

                // The values start as role rows and are replaced by the tasks of those roles, so
                // the next step groups tasks, not roles.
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
        if (evalMsgs.contains(msgType)) {
            // Node type is compared with equals, so a null node type falls through to the default
            // evaluation form.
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
        Map<Long, List<DynamicObject>> handleProcNodesMap = handleNodes.stream().filter(e -> !getCanNotRunNodeStatus().contains(e.getString("nodestatus"))).collect(Collectors.toList())
                .stream().collect(Collectors.groupingBy(k -> k.getLong("flowruproc_id"), Collectors.toList()));
        Map<Long, List<DynamicObject>> handleNodeRolesMap = handRoles.stream().filter(e -> getCanRunRoleStatus().contains(e.getString("rolestatus"))).collect(Collectors.toList())
                .stream().collect(Collectors.groupingBy(k -> k.getLong("flowrunode_id"), Collectors.toList()));

        handleProcs.stream().filter(e -> getCanRunProcStatus().contains(e.getString("procstatus"))).collect(Collectors.toList())
                .stream().forEach(proc -> {
                    // 获取符合条件的节点
                    for(DynamicObject node : (handleProcNodesMap.get(proc.getLong("id")) != null ?  handleProcNodesMap.get(proc.getLong("id")) : new ArrayList<DynamicObject>())){
                        // 获取符合条件的流程角色
                        for(DynamicObject role : (handleNodeRolesMap.get(node.getLong("id")) != null ?  handleNodeRolesMap.get(node.getLong("id")) : new ArrayList<DynamicObject>())){
                            // 执行流程情况
                            boolean isRunNext = FLOW_RU_PROC_DOMAIN_SERVICE.runProcess(role.getLong("id"), node.getLong("id"), proc.getLong("id"), proc.getLong("actevalobj"));
                            // true -> 发送该角色下任务的提交消息
                            if(isRunNext){
                                // A failed submit message is only logged, so the remaining roles
                                // and processes still run.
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

    private static class SortByCreatetime implements Comparator<DynamicObject>{

        @Override
        public int compare(DynamicObject o1, DynamicObject o2){
            // A missing create time is caught and treated as equal, leaving those tasks in their
            // current relative order since the list sort is stable.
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
