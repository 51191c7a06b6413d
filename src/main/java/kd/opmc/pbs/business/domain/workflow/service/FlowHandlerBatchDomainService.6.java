package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowDefRoleOutEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

public class FlowHandlerBatchDomainService extends FlowHandlerDomainService {

    private static final HashSet<Long> indicatorWorkflowFlowOutNodeType = new HashSet<>(Arrays.asList(NodeTypeConstants.INDICATOR_FORMULATE, NodeTypeConstants.INDICATOR_CONFIRM));

    /**
     * Sets the task and role status for one handler change. operation is addHandler, delHandler or
     * delHandlerCross; for a cross delete only tasks whose ids are in needExpriedTaskIdSet are
     * expired and marked as deleted. Any other role status leaves both objects untouched.
     */
    private void assembleRoleTaskStatus(DynamicObject proc, DynamicObject currRole, List<DynamicObject> currNodeRoles, DynamicObject node, DynamicObject task,
                                        List<DynamicObject> tasks, Map<Long, List<DynamicObject>> roleIdAllTaskMap, Set<Long> needExpriedTaskIdSet, Map<Long, Boolean> manualopMap, Set<String> workflowType, String operation) {
        switch (FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(currRole.getString("rolestatus"))) {
            case PENDING:
                boolean isCurrentRoleStatusNormal = isCurrentRoleStatusNormal(currRole, roleIdAllTaskMap, tasks, Boolean.TRUE);
                // Whether the role is the process's current one decides the normal outcome:
                // current roles become RUNNING, others NOT_ACTIVE; either falls back to PENDING
                // while pending tasks remain.
                if (isTurntoCurrentRole(currRole, proc)) {
                    // 审批节点 ，跨跳删除处理人到达当前角色状态
                    if (HRStringUtils.equals("delHandlerCross", operation) && !needExpriedTaskIdSet.contains(task.getLong("id"))) {
                        // A cross-jump delete of a task that is not being expired rechecks the
                        // role without removing current pending tasks, so its original pending
                        // tasks keep the role PENDING.
                        isCurrentRoleStatusNormal = isCurrentRoleStatusNormal(currRole, roleIdAllTaskMap, tasks, Boolean.FALSE);
                    }
                    if (isCurrentRoleStatusNormal) {
                        currRole.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
                    } else {
                        currRole.set("rolestatus", FlowRuRoleStatusEnum.PENDING.getCode());
                    }
                    if (HRStringUtils.equals("addHandler", operation)) {
                        // On a current role, an added task waits either as BE_WAITTING on
                        // manual-operation nodes or as WAITING otherwise.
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
                } else {
                    // 审批节点 ，跨跳删除处理人到达当前角色状态
                    if (HRStringUtils.equals("delHandlerCross", operation) && !needExpriedTaskIdSet.contains(task.getLong("id"))) {
                        isCurrentRoleStatusNormal = isCurrentRoleStatusNormal(currRole, roleIdAllTaskMap, tasks, Boolean.FALSE);
                    }
                    if (isCurrentRoleStatusNormal) {
                        currRole.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
                    } else {
                        currRole.set("rolestatus", FlowRuRoleStatusEnum.PENDING.getCode());
                    }
                    if (HRStringUtils.equals("addHandler", operation)) {
                        // A role that is not yet current only gets an inactive task.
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
            // A running role stays RUNNING whatever the operation does to the task.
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
            // An inactive role stays NOT_ACTIVE; added tasks are inactive too.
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

    private Map<Long, Map<String, String>> getHandlerNames(List<Long> handlerIds) {
        Map<Long, Map<String, String>> handlerMap = new HashMap<>(16);
        // Users missing from the lookup are absent from the map; a missing name or number becomes
        // the text "null" through String.valueOf.
        List<Map<String, Object>> handlers = UserServiceHelper.getUserInfoByID(handlerIds);
        handlers.forEach(handler -> {
            Map<String, String> handlerInfo = HRMapUtils.newHashMap();
            handlerInfo.put("name", String.valueOf(handler.get("name")));
            handlerInfo.put("number", String.valueOf(handler.get("number")));
            handlerMap.put(((Long) handler.get("id")), handlerInfo);
        });
        return handlerMap;
    }

    private Map<Long, Map<String, String>> getTaskHandlerNames(Set<Long> taskHandlers) {
        Map<Long, Map<String, String>> handlerMap = new HashMap<>(16);
        // Same lookup as getHandlerNames, taking a set so duplicate handler ids are queried once.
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
        DynamicObject[] interViewObjs = IEPAActevalobjService.getInstance().getInterviewobjArrayById(interObjs.stream().collect(Collectors.toList()));
        // Collectors.toMap throws on duplicate ids, so each id must appear once in the returned
        // array.
        Map<Long, DynamicObject> interViewObjOp = Arrays.stream(interViewObjs).collect(Collectors.toMap(a -> a.getLong("id"), v -> v));
        return interViewObjOp;
    }

    //获取被考核对象
    private Map<Long, DynamicObject> getActevalObjByPks(Set<Long> actevaObjs) {
        DynamicObject[] actEvaObjs = IEPAActevalobjService.getInstance().getActevalobjArrayById(actevaObjs.stream().collect(Collectors.toList()));
        Map<Long, DynamicObject> actEvaObjOp = Arrays.stream(actEvaObjs).collect(Collectors.toMap(a -> a.getLong("id"), v -> v));
        return actEvaObjOp;
    }

    //获取指标角色
    private Map<Long, String> getRoleDefOp(Collection<DynamicObject> roles) {
        // An empty role collection returns an immutable empty map without querying.
        if (CollectionUtils.isEmpty(roles)) {
            return Collections.emptyMap();
        }
        List<Long> roleDefIds = roles.stream().map(r -> r.getLong("flowdefrole_id")).collect(Collectors.toList());
        DynamicObject[] roleDefs = FLOW_DEF_ROLE_ENTITY_SERVICE.queryRoleDefByPks(roleDefIds.stream().toArray(Long[]::new));
        Map<Long, String> roleDefOp = Arrays.stream(roleDefs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("rolename")));
        // A role whose definition was not returned maps to null; duplicate role ids throw.
        return roles.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> roleDefOp.get(v.getLong("flowdefrole_id"))));
    }

    /**
     * A role's turn comes when every role on the node with a lower turnoversort is FINISHED; roles
     * with the same sort value do not block it, and a role with no predecessors is always due.
     */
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
     * The process's entry rows list the roles that are current; each row must carry a ruroleid
     * reference.
     */
    private boolean isTurntoCurrentRole(DynamicObject currRole, DynamicObject proc) {
        DynamicObjectCollection entrys = proc.getDynamicObjectCollection("entryentity");
        Set<Long> currRoleIdSet = entrys.stream().map(e -> e.getDynamicObject("ruroleid").getLong("id")).collect(Collectors.toSet());
        return currRoleIdSet.contains(currRole.getLong("id"));
    }

    /**
     * A role is normal when none of its original tasks are still PENDING. With isNeedRemove true,
     * pending tasks that also appear in the node's current task list are not counted, so roles
     * whose only pending tasks are among them still count as normal.
     */
    private boolean isCurrentRoleStatusNormal(DynamicObject currRole, Map<Long, List<DynamicObject>> roleIdAllTaskMap, List<DynamicObject> tasks, boolean isNeedRemove) {
        //当前角色原始的任务
        List<DynamicObject> currRoleTasks = roleIdAllTaskMap.get(currRole.getLong("id"));
        //当前角色所属节点的所有任务
        Set<Long> pendingTaskIds = tasks.stream().map(e -> {
            // Tasks with id 0 are left out, so only tasks that already have an id can cancel a
            // role's pending task.
            if (0 != e.getLong("id") && HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(), e.getString("taskstatus"))) {
                return e.getLong("id");
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toSet());
        //当前角色原始任务
        Set<Long> pendingRoleTaskIds = currRoleTasks.stream().map(e -> {
            if (HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(), e.getString("taskstatus"))) {
                return e.getLong("id");
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toSet());
        //移除掉删除的待生效任务，用于判断工作流的状态
        if (isNeedRemove) {
            // With isNeedRemove false, every original pending task of the role keeps it abnormal.
            pendingRoleTaskIds.removeAll(pendingTaskIds);
        }
        return pendingRoleTaskIds.size() > 0 ? Boolean.FALSE : Boolean.TRUE;
    }

    private boolean isManualopNode(Map<Long, Boolean> manualopMap, DynamicObject node) {
        // The node id is expected to be a key of manualopMap.
        return manualopMap.get(node.getLong("id"));
    }

    private boolean isCurrentNodeStatusNormal(List<DynamicObject> currNodeRoles) {
        long abnormalRoleCount = currNodeRoles.stream().filter(role -> HRStringUtils.equals(FlowRuRoleStatusEnum.PENDING.getCode(), role.getString("rolestatus"))).count();
        return abnormalRoleCount > 0 ? Boolean.FALSE : Boolean.TRUE;

    }

    private boolean isProcStatusNormal(DynamicObject[] procNodes) {
        return Arrays.stream(procNodes).filter(node -> HRStringUtils.equals(FlowRuNodeStatusEnum.PENDING.getCode(), node.getString("nodestatus"))).count() > 0 ? Boolean.FALSE : Boolean.TRUE;
    }

    private boolean isCurrentNodeStatusNoActive(List<DynamicObject> currNodeRoles) {
        // True only when every role is NOT_ACTIVE; an empty list also counts as all inactive.
        return currNodeRoles.size() == currNodeRoles.stream().filter(role -> HRStringUtils.equals(FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), role.getString("rolestatus"))).count() ? Boolean.TRUE : Boolean.FALSE;

    }

    //任务是否跳转
    private boolean isTaskJump(Long procId, Long handler) {
        // A handler counts as having jumped when they have at least one proceed or rollback task
        // on an audit node of the process.
        return FLOW_RU_TASK_ENTITY_SERVICE.countAuditNodeHandlerProceedOrRollBackTasks(procId, handler) > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    //指标审批
    private void assembleIndicatorAuditNodeTaskStaus(Map<Long, List<DynamicObject>> roleIdAllTaskMap, DynamicObject node, DynamicObject currRole, DynamicObject task) {
        // On indicator formulate or confirm nodes, a role that already has any processed task does
        // not need the added handler, so the new task is expired at once.
        if (indicatorWorkflowFlowOutNodeType.contains(node.getLong("flownodedef.nodetype.id")) &&
                roleIdAllTaskMap.get(currRole.getLong("id")).stream().filter(e -> HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), e.getString("taskstatus"))).count() > 0) {
            task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());

        }

        if (NodeTypeConstants.INDICATOR_AUDIT.equals(node.getLong("flownodedef.nodetype.id"))) {
            switch (FlowDefRoleOutEnum.getOutEnumByCode(currRole.getString("flowdefrole.outflow"))) {
                case FIRST_SUBMIT:
                    // For a first-submit outflow, one processed task on the role is enough to
                    // expire the new task.
                    if (roleIdAllTaskMap.get(currRole.getLong("id")).stream().filter(e -> HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), e.getString("taskstatus"))).count() > 0) {
                        task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                    }
                    break;
                case SET_OUT_NUM:
                    // For a quota outflow, the new task expires once the processed count reaches
                    // the role's minimum; with a minimum of 2 and two processed tasks it expires,
                    // with one it keeps its status.
                    if (roleIdAllTaskMap.get(currRole.getLong("id")).stream().filter(e -> HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), e.getString("taskstatus"))).count()
                            >= currRole.getInt("flowdefrole.minnum")) {
                        task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                    }
                    break;
                default:
            }
            // Runs after the outflow check, so a same-node jump overrides an EXPIRED status set
            // above and leaves the task PROCESSED.
            if (node.getBoolean("flownodedef.sameauditjump") && isTaskJump(node.getLong("flowruproc_id"),
                    ((task.getLong("handler.id") == 0) ? task.getLong("handler") : task.getLong("handler.id")))) {    //流转待生效同节点跳转
                task.set("taskstatus", FlowRuTaskStatusEnum.PROCESSED.getCode());
            }
        }
    }

    /**
     * Replaces the node's roles with their updated copies by id before deciding the node status,
     * so the checks see the new role statuses.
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
        currNodeRoles.removeAll(delList);
        currNodeRoles.addAll(addList);
        // A PENDING node becomes RUNNING once no role is pending, or NOT_ACTIVE when all roles are
        // inactive; a NOT_ACTIVE node returns to PENDING if any role is pending. Other statuses
        // are kept.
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
     * Same replacement as for nodes, then a PENDING process becomes RUNNING once none of its nodes
     * is pending; other statuses are kept.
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
}
