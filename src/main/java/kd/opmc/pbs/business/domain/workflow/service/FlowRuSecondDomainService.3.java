package kd.opmc.pbs.business.domain.workflow.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowParamBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;

public class FlowRuSecondDomainService {

    private static final Log LOG = LogFactory.getLog(FlowRuSecondDomainService.class);

    private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();

    private static final FlowRuRoleEntityService FLOW_RU_ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();

    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();

    private static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = FlowRuProcEntityService.getInstance();

    private static final FlowRunSupDomainService FLOW_RUSUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();

    private static final CrossScoreDomainService CROSS_SCORE_DOMAIN_SERVICE = CrossScoreDomainService.getInstance();

    private static final BatchTaskmapEntityService BATCH_TASKMAP_ENTITY_SERVICE = BatchTaskmapEntityService.getInstance();

    /**
     * 收集需要流转的数据
     */
    private void collectAllStatus(FlowParamBo flowParamBo) {
        FlowRuNodeBo ruNodeInstance = FLOW_RUSUP_DOMAIN_SERVICE.getRuNodeInstance(flowParamBo.getCurrentNodeId());
        DynamicObject flowRuNode = ruNodeInstance.getFlowRuNode();
        // The node status is updated and queued first, whichever branch handles the roles below.
        WorkflowUtils.updateStatus(flowRuNode, "nodestatus", flowParamBo.getNodeStatus());
        flowParamBo.getRuNodeColl().add(flowRuNode);
        List<FlowRuRoleBo> flowRuRoleBoList = ruNodeInstance.getFlowRuRoleBoList();
        boolean isRollbackNode = flowParamBo.getRollbackNode();
        boolean istCurrentNode = flowParamBo.getCurrentNode();

        if (isRollbackNode) {
            // 如果是退回节点 获取退回角色
            long ruRoleId = flowParamBo.getRuRoleId();
            // 判断退回角色所在顺序
            Optional<FlowRuRoleBo> optional = flowRuRoleBoList.stream()
                    .filter(flowRuRoleBo -> ruRoleId == flowRuRoleBo.getFlowRuRole().getLong("id")).findFirst();
            // If the rollback role id is not in this node, no role or task of the node is changed;
            // only the node status update above applies.
            if (optional.isPresent()) {
                // 退回的角色
                FlowRuRoleBo rollbackRole = optional.get();
                DynamicObject flowDefRole = rollbackRole.getFlowDefRole();
                int turnOverSort = flowDefRole.getInt("turnoversort");
                // 遍历所有顺序  跟退回角色顺序比  退回节点之后的顺序 均修改为【已退回】
                for (FlowRuRoleBo flowRuRoleBo : flowRuRoleBoList) {
                    DynamicObject defRole = flowRuRoleBo.getFlowDefRole();
                    int turnOverNo = defRole.getInt("turnoversort");
                    // turnOverNo 大于退回角色的顺序
                    if (turnOverNo > turnOverSort) {
                        flowParamBo.setRollbackNode(Boolean.FALSE);
                        flowParamBo.setRoleStatus(FlowRuRoleStatusEnum.RETURNED.getCode());
                        flowParamBo.setTaskStatus(FlowRuTaskStatusEnum.RETURNED.getCode());
                        dealRoleAndTasks(flowParamBo, flowRuRoleBo);
                        continue;
                    }
                    // 退回角色
                    if (turnOverNo == turnOverSort) {
                        flowParamBo.setRollbackNode(Boolean.TRUE);
                        flowParamBo.setRoleStatus(FlowRuRoleStatusEnum.RUNNING.getCode());
                        flowParamBo.setTaskStatus(FlowRuTaskStatusEnum.WAITING.getCode());
                        dealRoleAndTasks(flowParamBo, flowRuRoleBo);
                        List<Long> rollbackTaskIds = flowParamBo.getTaskIds();
                        // Only tasks whose ids were passed in taskIds are reopened, and inactive,
                        // rejected or expired tasks are left alone.
                        List<DynamicObject> taskList = flowRuRoleBo.getFlowRuTaskList().stream()
                                .filter(taks -> !HRStringUtils.equals(taks.getString("taskstatus"), FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())
                                        && !HRStringUtils.equals(taks.getString("taskstatus"), FlowRuTaskStatusEnum.REJECTED.getCode())
                                        && !HRStringUtils.equals(taks.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode()))
                                .filter(taks -> rollbackTaskIds.contains(taks.getLong("id")))
                                .collect(Collectors.toList());
                        if (!taskList.isEmpty()) {
                            WorkflowUtils.updateRollbackTaskStatus(taskList, flowParamBo.getTaskStatus());
                            flowParamBo.getRuTaskColl().addAll(taskList);
                        }
                    }
                }
            }
        } else if (istCurrentNode) {
            // 当前节点：已退回或待等待的角色按当前节点规则处理任务
            List<FlowRuRoleBo> flowRuRoleBos = flowRuRoleBoList.stream()
                    .filter(flowRuRoleBo -> !HRStringUtils.equals(FlowRuRoleStatusEnum.RETURNED.getCode(), flowRuRoleBo.getFlowRuRole().getString("rolestatus"))
                            || !HRStringUtils.equals(FlowRuRoleStatusEnum.EXPIRED.getCode(), flowRuRoleBo.getFlowRuRole().getString("rolestatus"))
                            || !HRStringUtils.equals(FlowRuRoleStatusEnum.PENDING.getCode(), flowRuRoleBo.getFlowRuRole().getString("rolestatus")))
                    .collect(Collectors.toList());

            for (FlowRuRoleBo flowRuRoleBo : flowRuRoleBos) {
                String roleStatus = flowRuRoleBo.getFlowRuRole().getString("rolestatus");
                // Returned or waiting roles are handled with the current-node task rule, which
                // also leaves processed tasks untouched.
                if (HRStringUtils.equals(FlowRuRoleStatusEnum.RETURNED.getCode(), roleStatus)
                        || HRStringUtils.equals(FlowRuRoleStatusEnum.BE_WAITTING.getCode(), roleStatus)) {
                    flowParamBo.setCurrentNode(Boolean.TRUE);
                } else {
                    flowParamBo.setCurrentNode(Boolean.FALSE);
                }
                dealRoleAndTasks(flowParamBo, flowRuRoleBo);
            }
            // The flag is reset so that later calls that reuse this parameter object do not
            // inherit the current-node rule.
            flowParamBo.setCurrentNode(Boolean.FALSE);
        } else {
            // 其他节点的所有角色都进行流转
            for (FlowRuRoleBo flowRuRoleBo : flowRuRoleBoList) {
                dealRoleAndTasks(flowParamBo, flowRuRoleBo);
            }
        }
    }

    /**
     * 根据输入参数  处理角色和任务状态
     */
    private void dealRoleAndTasks(FlowParamBo flowParamBo, FlowRuRoleBo flowRuRoleBo) {
        DynamicObject flowRuRole = flowRuRoleBo.getFlowRuRole();
        String roleStatus = flowRuRole.getString("rolestatus");
        // Roles that are not active are skipped entirely, and so are their tasks.
        if (!HRStringUtils.equals(roleStatus, FlowRuRoleStatusEnum.NOT_ACTIVE.getCode())) {
            WorkflowUtils.updateStatus(flowRuRole, "rolestatus", flowParamBo.getRoleStatus());
            flowParamBo.getRuRoleColl().add(flowRuRole);
            // 退回节点的任务不在此处处理
            boolean isRollbackNode = flowParamBo.getRollbackNode();
            // Rollback-node tasks are filtered by the selected task ids in the caller, so they are
            // not updated here.
            if (!isRollbackNode) {
                boolean istCurrentNode = flowParamBo.getCurrentNode();
                List<DynamicObject> tasks = flowRuRoleBo.getFlowRuTaskList();
                for (DynamicObject task : tasks) {
                    if (istCurrentNode) {
                        // Processed tasks are kept as they are only on the current node; on other
                        // nodes they are overwritten with the new task status.
                        if (!HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())
                                && !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.REJECTED.getCode())
                                && !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode())
                                && !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode())) {
                            WorkflowUtils.updateStatus(task, "taskstatus", flowParamBo.getTaskStatus());
                            flowParamBo.getRuTaskColl().add(task);
                        }
                    } else {
                        if (!HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())
                                && !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.REJECTED.getCode())
                                && !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode())) {
                            WorkflowUtils.updateStatus(task, "taskstatus", flowParamBo.getTaskStatus());
                            flowParamBo.getRuTaskColl().add(task);
                        }
                    }
                }
            }
        }
    }

    /**
     * 删除流程
     */
    public boolean deleteRunProc(List<Long> runProIds) {
        // 根据流程id删除所有记录
        DynamicObject[] procs = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(runProIds);
        // Evaluation-object ids are read before any delete, because the proc rows that carry them
        // are removed further down.
        List<Long> actEvalObjIds = Arrays.stream(procs).map(e -> e.getLong("actevalobj")).collect(Collectors.toList());
        // Children are deleted before parents: tasks, then roles, then nodes, then the proc
        // itself, and only then the cross-score sets and batch task maps keyed by evaluation
        // object.
        try {
            FLOW_RU_TASK_ENTITY_SERVICE.deleteAllTaskByProcInstId(runProIds);
            FLOW_RU_ROLE_ENTITY_SERVICE.deleteAllRoleByProcInstId(runProIds);
            FLOW_RU_NODE_ENTITY_SERVICE.deleteAllNodeByProcInstId(runProIds);
            FLOW_RU_PROC_ENTITY_SERVICE.deleteProcByPk(runProIds);
            CROSS_SCORE_DOMAIN_SERVICE.deleteSetByActEvalObjs(actEvalObjIds);
            BATCH_TASKMAP_ENTITY_SERVICE.deleteByActevalObjs(actEvalObjIds);
        } catch (Exception exc) {
            LOG.error("delete operation fail", exc);
        }
        return Boolean.TRUE;
    }

    /**
     * 跳过
     * 已失效或已退回的任务不支持跳过。
     * 角色只剩一个有效处理人时，不支持跳过。
     * 其余情况将选中的任务状态置为“已失效”，描述信息赋值为“跳过”；
     * 若选中了角色全部有效任务，则保留最后一个任务不跳过。
     */
    public FlowValidateResultBo skipTask(List<Long> taskIds) {
        DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByIds(taskIds);
        Map<Long, String> resultMap = new HashMap<>(16);
        // Expired or returned tasks cannot be skipped; each one gets its own message in the result
        // map.
        List<Long> skipTasks = Arrays.stream(tasks).filter(task -> HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), task.getString("taskstatus"))
                || HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), task.getString("taskstatus")))
                .map(task -> task.getLong("id"))
                .collect(Collectors.toList());
        for (long taskId : skipTasks) {
            String message = ResManager.loadKDString("任务“已失效”或“已退回”。", "FlowRuSecondDomainService_27", "opmc-pbs-business", new Object[0]);
            resultMap.put(taskId, message);
        }
        //剔除已经失效或者已经退回的任务
        Map<Long, List<DynamicObject>> skipTasksMap = Arrays.stream(tasks).filter(task -> !HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), task.getString("taskstatus"))
                && !HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), task.getString("taskstatus")))
                .collect(Collectors.groupingBy(task -> task.getDynamicObject("flowrurole").getLong("id")));
        DynamicObjectCollection needSkipTasks = new DynamicObjectCollection();
        for (Map.Entry<Long, List<DynamicObject>> entry : skipTasksMap.entrySet()) {
            FlowRuRoleBo ruRoleInstance = FLOW_RUSUP_DOMAIN_SERVICE.getRuRoleInstance(entry.getKey());
            List<DynamicObject> flowRuTaskList = ruRoleInstance.getFlowRuTaskList();
            // These are all of the role's tasks that are neither expired nor returned, not just
            // the selected ones, so they can be compared with the selection.
            List<DynamicObject> ruTasks = flowRuTaskList.stream().filter(task -> !HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), task.getString("taskstatus"))
                    && !HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), task.getString("taskstatus")))
                    .collect(Collectors.toList());
            // If the role has exactly one valid task left, that task's id gets the message, even
            // when it is not one of the selected ids.
            if (ruTasks.size() == 1) {
                String message = ResManager.loadKDString("任务只有一个处理人，不支持跳过。", "FlowRuSecondDomainService_11", "opmc-pbs-business", new Object[0]);
                long taskId = ruTasks.get(0).getLong("id");
                resultMap.put(taskId, message);
            } else {
                String tabStr = ResManager.loadKDString("跳过", "FlowRuSecondDomainService_12", "opmc-pbs-business", new Object[0]);
                List<DynamicObject> dynamicObjectList = entry.getValue();
                // A size match means the selection covers every valid task of the role, so the
                // loop stops one short and keeps the last task in ruTasks. For example, with 3
                // valid tasks all selected, the first 2 become expired and the third stays active.
                if (ruTasks.size() == dynamicObjectList.size()) {
                    for (int i = 0; i < ruTasks.size() - 1; i++) {
                        DynamicObject task = ruTasks.get(i);
                        WorkflowUtils.updateStatus(task, "taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                        task.set("description", tabStr);
                        needSkipTasks.add(task);
                    }
                } else {
                    // Only selected tasks that are still valid in the role are expired. A selected
                    // task that is not found in ruTasks is left unchanged.
                    for (DynamicObject shipTask : dynamicObjectList) {
                        for (DynamicObject ruTask : ruTasks) {
                            if (HRObjectUtils.equals(shipTask, ruTask)) {
                                WorkflowUtils.updateStatus(ruTask, "taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                                ruTask.set("description", tabStr);
                                needSkipTasks.add(ruTask);
                            }
                        }
                    }
                }
            }
        }
        // Saving happens once, after all roles have been processed. Nothing is written when no
        // task qualifies.
        if (!needSkipTasks.isEmpty()) {
            FLOW_RU_TASK_ENTITY_SERVICE.save(needSkipTasks);
        }
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        // The code is "-1" if any task was refused for any reason, even if other tasks were
        // skipped and saved.
        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }
}
