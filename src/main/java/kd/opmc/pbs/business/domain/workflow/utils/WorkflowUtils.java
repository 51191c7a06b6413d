/*
 * Helpers for workflow records held as DynamicObject rows: they stamp status changes on tasks,
 * roles, nodes and processes, rebuild and merge a process's running-role rows, and resolve persons
 * to enabled user ids. Each status setter writes its status field together with updatestatustime,
 * modifier and modifytime. The list forms read the clock and current user once per batch, and the
 * array forms only convert and delegate. Nothing here saves data, so callers persist the changed
 * rows. The person-to-user lookup calls the person service first and then makes one batch query
 * for user enable state.
 */
package kd.opmc.pbs.business.domain.workflow.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.model.BatchFlowParamBo;
import kd.opmc.pbs.business.domain.workflow.outService.IRoleTypeUserDefService;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;

/**
 * @DESCRIPTION 工作流通用方法类
 **/
public class WorkflowUtils {

    /**
     * Used only by getUserIdsByPersonIds, to log the request, the response and any service
     * failure.
     */
    private static final Log LOG = LogFactory.getLog(WorkflowUtils.class);

    /**
     * Passed as the default service instance to the HRPluginProxy built in
     * getUserIdByUserDefRoleType.
     */
    private static final IRoleTypeUserDefService I_ROLE_TYPE_USER_DEF_SERVICE
        = IRoleTypeUserDefService.getInstance();
    /**
     * 人事服务
     */
    protected static final IHRPIPersonService PERSON_SERVICE =
        IHRPIPersonService.getInstance();

    /**
     * Blocks instantiation, including reflective calls, since every member is static.
     */
    private WorkflowUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 更新状态
     *
     * @param dym 数据包
     * @param statusSymbol 状态字段
     * @param status 具体状态
     */
    public static void updateStatus(DynamicObject dym, String statusSymbol, String status) {
        // Objects that HRObjectUtils.isEmpty reports as empty are skipped. Otherwise one Date is
        // shared, so updatestatustime and modifytime hold the same instant.
        if (!HRObjectUtils.isEmpty(dym)) {
            Date date = new Date();
            long userId = UserServiceHelper.getCurrentUserId();
            dym.set(statusSymbol, status);
            dym.set("updatestatustime", date);
            dym.set("modifier", userId);
            dym.set("modifytime", date);
        }
    }

    /**
     * 更新任务处理状态
     *
     * @param tasks 任务集合
     * @param taskStatus 具体状态
     */
    public static void updateTaskStatus(List<DynamicObject> tasks, String taskStatus) {
        // The clock and the current user are read once outside the loop, so every task in the
        // batch gets identical audit values. An empty list changes nothing.
        if (CollectionUtils.isNotEmpty(tasks)) {
            Date date = new Date();
            long userId = UserServiceHelper.getCurrentUserId();
            for (DynamicObject task : tasks) {
                task.set("taskstatus", taskStatus);
                task.set("updatestatustime", date);
                task.set("modifier", userId);
                task.set("modifytime", date);
            }
        }
    }

    /**
     * Unlike updateTaskStatus, each task goes through updateStatus, so the time and user are read
     * per task and rows that updateStatus judges empty are skipped.
     */
    public static void updateRollbackTaskStatus(List<DynamicObject> tasks, String taskStatus) {
        if (CollectionUtils.isNotEmpty(tasks)) {
            for (DynamicObject task : tasks) {
              updateStatus(task, "taskstatus", taskStatus);
            }
        }
    }

    /**
     * 更新任务处理状态
     *
     * @param tasks 任务数组
     * @param taskStatus 具体状态
     */
    public static void updateTaskStatus(DynamicObject[] tasks, String taskStatus) {
        // A null or zero-length array is a no-op. Otherwise the array is copied into a list and
        // the list overload does the stamping; the other array overloads work the same way.
        if (null != tasks && tasks.length > 0) {
            updateTaskStatus(Arrays.stream(tasks).collect(Collectors.toList()), taskStatus);
        }
    }

    /**
     * 更新角色状态
     *
     * @param roles 角色集合
     * @param roleStatus 具体状态
     */
    public static void updateRoleStatus(List<DynamicObject> roles, String roleStatus) {
        if (CollectionUtils.isNotEmpty(roles)) {
            Date date = new Date();
            long userId = UserServiceHelper.getCurrentUserId();
            for (DynamicObject role : roles) {
                role.set("rolestatus", roleStatus);
                role.set("updatestatustime", date);
                role.set("modifier", userId);
                role.set("modifytime", date);
            }
        }
    }

    /**
     * 更新角色状态
     *
     * @param roles 角色集合
     * @param roleStatus 具体状态
     */
    public static void updateRoleStatus(DynamicObject[] roles, String roleStatus) {
        if (null != roles && roles.length > 0) {
            updateRoleStatus(Arrays.stream(roles).collect(Collectors.toList()), roleStatus);
        }
    }

    /**
     * 更新节点状态
     *
     * @param nodes 节点集合
     * @param roleStatus 具体状态
     */
    public static void updateNodeStatus(List<DynamicObject> nodes, String roleStatus) {
        if (CollectionUtils.isNotEmpty(nodes)) {
            Date date = new Date();
            long userId = UserServiceHelper.getCurrentUserId();
            for (DynamicObject node : nodes) {
                // The roleStatus parameter here carries the value written to nodestatus.
                node.set("nodestatus", roleStatus);
                node.set("updatestatustime", date);
                node.set("modifier", userId);
                node.set("modifytime", date);
            }
        }
    }

    /**
     * 更新节点状态
     *
     * @param nodes 节点数组
     * @param nodeStatus 具体状态
     */
    public static void updateNodeStatus(DynamicObject[] nodes, String nodeStatus) {
        if (null != nodes && nodes.length > 0) {
            updateNodeStatus(Arrays.stream(nodes).collect(Collectors.toList()), nodeStatus);
        }
    }

    /**
     * 更新流程状态
     *
     * @param procs 流程集合
     * @param procStatus 具体状态
     */
    public static void updateProcStatus(List<DynamicObject> procs, String procStatus) {
        if (CollectionUtils.isNotEmpty(procs)) {
            Date date = new Date();
            long userId = UserServiceHelper.getCurrentUserId();
            for (DynamicObject proc : procs) {
                proc.set("procstatus", procStatus);
                proc.set("updatestatustime", date);
                proc.set("modifier", userId);
                proc.set("modifytime", date);
            }
        }
    }

    /**
     * 更新流程状态
     *
     * @param procs 流程数组
     * @param procStatus 具体状态
     */
    public static void updateProcStatus(DynamicObject[] procs, String procStatus) {
        if (null != procs && procs.length > 0) {
            updateProcStatus(Arrays.stream(procs).collect(Collectors.toList()), procStatus);
        }
    }

    /**
     * 设置正在进行的角色
     *
     * @param ruProc 正在进行的流程
     * @param currentRuns 正在进行的角色集合
     */
    public static DynamicObjectCollection setCurrentRunRole(DynamicObject ruProc,
        List<DynamicObject> currentRuns) {

        // Clearing first means the result holds exactly one row per element of currentRuns, in
        // list order, each row's ruroleid referencing that role. The returned collection is
        // ruProc's own entry collection, so later edits change ruProc. Duplicates in currentRuns
        // become duplicate rows, which is why mergeCurrentRunRole removes them first.
        DynamicObjectCollection curRunRoleColl = ruProc
            .getDynamicObjectCollection("entryentity");
        curRunRoleColl.clear();

        for (DynamicObject ruRole : currentRuns) {
            DynamicObject roleDy = curRunRoleColl.addNew();
            roleDy.set("ruroleid", ruRole);
        }

        return curRunRoleColl;
    }

    /**
     * 将相同流程Id,所对应的正在进行的角色进行合并
     *
     * @param flowParamBo 入参bo
     */
    public static void mergeCurrentRunRole(BatchFlowParamBo flowParamBo) {
        //获取流程集合
        DynamicObjectCollection ruProcColl = flowParamBo.getRuProcColl();
        //将流程id相同的流程进行汇总
        Map<Long, List<DynamicObject>> keyIdValProc = flowParamBo.getRuProcColl().stream()
            .collect(Collectors.groupingBy(proc -> (proc.getLong("id"))));
        //最终合并后的流程
        DynamicObjectCollection newProcs = new DynamicObjectCollection();

        // Example: A(id 1, roles r1, r2), B(id 1, roles r2, r3) and C(id 2, role r4) become A with
        // r1, r2, r3, plus C unchanged, and B is dropped. groupingBy builds a HashMap, so the
        // rebuilt collection follows the map's order. The contents are replaced through removeAll
        // and addAll on getRuProcColl.
        if (!keyIdValProc.isEmpty()) {
            //遍历流程
            for (Map.Entry<Long, List<DynamicObject>> entry : keyIdValProc.entrySet()) {
                // Roles are collected in first-seen order across every process of the group.
                List<DynamicObject> currentRoles = new ArrayList<>();
                //用于避免重复的角色
                Set<Long> roleIds = new HashSet<>(16);
                List<DynamicObject> procs = entry.getValue();
                //如果同流程的流程大于1
                if (CollectionUtils.isNotEmpty(procs) && procs.size() > 1) {
                    //遍历同流程
                    for (DynamicObject proc : procs) {
                        //获取同流程的所有角色
                        DynamicObjectCollection procEntry = proc
                            .getDynamicObjectCollection("entryentity");
                        // A process without running-role rows adds nothing to the merge.
                        if (null != procEntry && !procEntry.isEmpty()) {
                            //遍历同流程中的角色
                            for (DynamicObject procEnt : procEntry) {
                                DynamicObject rurole = procEnt
                                    .getDynamicObject("ruroleid");
                                if (!roleIds.contains(rurole.getLong("id"))) {
                                    currentRoles.add(rurole);
                                    roleIds.add(rurole.getLong("id"));
                                }
                            }
                        }
                    }

                    // The first process of the group survives as the merged record. Its rows are
                    // rewritten by setCurrentRunRole, and the other processes of the group are not
                    // carried into newProcs.
                    DynamicObject dynamicObject = procs.get(0);
                    //设置角色集合
                    setCurrentRunRole(dynamicObject, currentRoles);
                    //收集合并后的流程
                    newProcs.add(dynamicObject);
                } else {
                    // A group with a single process is kept as it stands, with its role rows
                    // untouched.
                    newProcs.addAll(procs);
                }

            }
            //清空原有流程集合
            flowParamBo.getRuProcColl().removeAll(ruProcColl);
            //合并后的流程集合添加至bo对象中
            flowParamBo.getRuProcColl().addAll(newProcs);

        }

    }

    /**
     * 获取自定义角色类型对应的人员
     */
    public static Map<Long, List<Long>> getUserIdByUserDefRoleType(Long roleTypeId,
        DynamicObject ruProc) {

        // The proxy is keyed by the interface method's full name string and built without a plugin
        // filter.
        HRPluginProxy<IRoleTypeUserDefService> proxy = new HRPluginProxy<>(
            I_ROLE_TYPE_USER_DEF_SERVICE, IRoleTypeUserDefService.class,
            "kd.opmc.pbs.business.domain.workflow.outService.IRoleTypeUserDefService#getUserIdByUserDefRoleType",
            (PluginFilter) null);

        // Only the first result is used. Null is returned when there are no results, so callers
        // must handle a null map.
        List<Map<Long, List<Long>>> results = proxy.callReplaceIfPresent(
            service -> service.getUserIdByUserDefRoleType(roleTypeId, ruProc));

        return CollectionUtils.isEmpty(results) ? null : results.get(0);
    }

    /**
     * 获取退回原因：
     * 当退回原因超过255，截取前255位进行提示
     *
     * @param reason 退回原因
     */
    public static String getReason(String reason) {
        // A blank reason becomes the localized prompt asking for one. A 300-character reason is
        // cut to its first 255 characters, while exactly 255 stays whole.
        if (HRStringUtils.isEmpty(reason)) {
            reason = ResManager.loadKDString("请填写退回原因。",
                "WorkflowUtils_1", "opmc-pbs-business");
        } else {
            if (reason.length() > 255) {
                reason = reason.substring(0, 255);
            }
        }
        return reason;
    }

    /**
     * 根据人员Id获取对应的已启用用户Id
     *
     * @param personIds 人员Id集合
     * @return key为人员Id，value为用户Id
     */
    public static Map<Long, Long> getUserIdsByPersonIds(List<Long> personIds) {
        Map<Long, Long> retMap = new HashMap<>(16);
        Map<String, List<Long>> personIdMap = new HashMap<>(16);
        personIdMap.put("person", personIds);
        Map<String, Object> userIdByPersonInfo = new HashMap<>(16);
        // A failing person service is logged and swallowed. The map stays empty, so the method
        // returns an empty result instead of throwing.
        try {
            userIdByPersonInfo = PERSON_SERVICE.getUserIdByPersonInfo(personIdMap);
        } catch (Exception e) {
            LOG.error("【OPMC-WorkflowUtils】-getUserIdsByPersonIds error,personIds:{}", personIds);
            LOG.error(e);
        }

        LOG.info("【OPMC-WorkflowUtils】-getUserIdsByPersonIds,param personIds : {},userIdByPersonInfo : {}", personIds, userIdByPersonInfo);
        if (userIdByPersonInfo.isEmpty()) {
            return retMap;
        }
        // The response is read as success plus data, which maps a person id to a map whose user
        // entry holds the user id.
        Boolean success = (Boolean)userIdByPersonInfo.get("success");
        if (success) {
            Map<Long, Object> userInfo = (Map<Long, Object>)userIdByPersonInfo.get("data");
            // The first pass only gathers user ids, so that enable state comes from one batch
            // query. Persons absent from data are left out.
            List<Long> userIds = new ArrayList<>(personIds.size());
            Long userId;
            for (Long personId : personIds) {
                Map<String, Long> user = (Map<String, Long>)userInfo.get(personId);
                if (user != null) {
                    userId = user.get("user");
                    userIds.add(userId);
                }
            }
            //过滤未禁用的人员
            Map<Long, Boolean> userIsEnableMap = batchQueryUserIsEnable(userIds);
            // The second pass keeps a person only when the user is enabled, and a user missing
            // from the enable map counts as disabled. Example: persons 10, 11 and 12, with data
            // 10→100 and 11→101 and user 101 forbidden, give {10=100}.
            for (Long personId : personIds) {
                Map<String, Long> user = (Map<String, Long>)userInfo.get(personId);
                if (user != null) {
                    userId = user.get("user");
                    Boolean isEnable = userIsEnableMap.getOrDefault(userId, false);
                    if (isEnable) {
                        retMap.put(personId, userId);
                    }
                }
            }

        }
        return retMap;
    }

    /**
     * 批量查询人员的启用状态，判断未被禁用
     */
    public static Map<Long, Boolean> batchQueryUserIsEnable(List<Long> userIds) {
        // A user counts as enabled when isforbidden is false and enable equals the string 1. Users
        // the query does not return get no entry.
        String[] columnArr = new String[] {"id", "isforbidden", "enable"};
        List<Map<String, Object>> userInfo = UserServiceHelper.get(userIds, columnArr, null);
        Map<Long, Boolean> ret = new HashMap<>(16);
        if (CollectionUtils.isEmpty(userInfo)) {
            return ret;
        }
        for (Map<String, Object> user : userInfo) {
            ret.put((Long)user.get("id"), !(Boolean)user.get("isforbidden") && "1".equals(user.get("enable")));
        }
        return ret;
    }

}
