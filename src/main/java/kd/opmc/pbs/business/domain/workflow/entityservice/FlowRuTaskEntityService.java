/*
 * Reads, creates, saves and deletes workflow run-task records of the pbs_flowrutask entity through
 * one shared HRBaseServiceHelper. Queries filter by run process, node, role, handler, batch number
 * or id, and most of them also filter by task status codes. Generator methods build unsaved task
 * objects from a run role or from an earlier task, stamping the current user and a single clock
 * reading. Every write entry point ends in save(DynamicObject[]) or deleteByFilter; both read the
 * affected rows before writing, then hand the old and new arrays to a status monitor that runs
 * through an HRPluginProxy. Two jump checks look back over a handler's processed tasks in earlier
 * nodes of the same process and report whether a jump applies.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extplugin.PluginFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkFlowTaskOutService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * Callers obtain instances through getInstance; the helper and peer services below are static, so
 * every instance shares them.
 */
public class FlowRuTaskEntityService extends OpmcEntityService {
    private static final Log log = LogFactory.getLog(FlowRuTaskEntityService.class);
    /**
     * getServiceHelper returns this helper, so the inherited query, count, save and delete calls
     * act on pbs_flowrutask.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowrutask");
    private static final FlowDefNodeEntityService FLOW_NODEDEF_NODE_ENTITYSERVICE = FlowDefNodeEntityService.getInstance();
    private static final IWorkFlowTaskOutService I_WORK_FLOW_TASK_OUT_SERVICE = IWorkFlowTaskOutService.getInstance();
    /**
     * Shared select list for most full task queries: status and modification fields, the handler
     * with its enable and isactived flags, run process fields, node and node definition, role and
     * turnoversort, assessment context, the entry entity and the collaboration fields iscotask,
     * iscohandlerdeal and hosttask.id. Adding a field here widens every method that selects with
     * it.
     */
    private static final String TASK_UPDATE_FIELDS = "id,taskstatus, updatestatustime, modifier, modifytime, handler,handler.enable,handler.isactived, flowruproc.procstatus, flowruproc.actevalobj, flowruproc.person,flowruproc.workflowtype, "
        + "flowrunode,flownodedef, flowrurole.flowdefrole, "
        + "assessyear, assessperiod, activity, perforg,"
        + "isreplace, iscrossevaluate, entryentity,flowruproc,flowrunode.index,flowrurole.id,flowrurole.turnoversort,isrollbacked,iscotask,iscohandlerdeal,hosttask.id";
    private static final FlowRuTaskProcLogEntityService FLOW_RU_TASK_PROC_LOG_ENTITY_SERVICE = FlowRuTaskProcLogEntityService.getInstance();

    /**
     * Resolved through ServiceFactory on each call rather than cached in this class.
     */
    public static FlowRuTaskEntityService getInstance() {
        return ServiceFactory.getService(FlowRuTaskEntityService.class);
    }

    protected HRBaseServiceHelper getServiceHelper() {
        return FlowRuTaskEntityService.HELPER;
    }

    /**
     * Returns one task by primary key, selected with the shared field list.
     */
    public DynamicObject queryTaskByPk(Long pk) {
        return this.queryOne(TASK_UPDATE_FIELDS,pk);
    }

    public DynamicObject[] queryTaskByPks(List<Long> pks) {
        // A null list is replaced by an empty one before the in filter is built.
        if(pks == null){
            pks = new ArrayList<>(10);
        }
        QFilter filter = new QFilter("id","in", pks);
        return this.query(TASK_UPDATE_FIELDS,new QFilter[]{filter});
    }

    public DynamicObject queryOriginalTaskByPk(Long pk) {
        // Reads node, role, node index and process with its defproc through queryOriginalOne
        // instead of the shared field list.
        return this.queryOriginalOne("flowrunode,flowrurole, flowrunode.index, flowruproc,flowruproc.defproc",pk);
    }

    /**
     * Matches the literal codes "20" and "30" rather than enum constants; the same pair appears in
     * queryTasksByBatchNo, queryTaskHandlersByNodeIds, queryUnhandTaskByRoleId,
     * queryMergerMsgTasksByIds, queryNoOperateTasksById and queryActeavlObjWorkflowTypeTasks, so a
     * change to those codes has to reach each of them.
     */
    public DynamicObject[] queryTasksByProcId(Long ruProcId) {
        QFilter qFilter = new QFilter("flowruproc", "=", ruProcId).and("taskstatus", "in", Arrays.asList("20", "30"));
        return this.query(TASK_UPDATE_FIELDS, new QFilter[]{qFilter});
    }

    public DynamicObject[] queryWaittingTasksByProcId(Long ruProcId) {
        QFilter qFilter = new QFilter("flowruproc", "=", ruProcId).and("taskstatus", "=", FlowRuTaskStatusEnum.WAITING.getCode());
        return this.query(TASK_UPDATE_FIELDS, new QFilter[]{qFilter});
    }

    /**
     * Same as the single-process version, but takes a set of process ids in one query.
     */
    public DynamicObject[] queryWaittingTasksByProcIds(Set<Long> ruProcIds) {
        QFilter qFilter = new QFilter("flowruproc", "in", ruProcIds).and("taskstatus", "=", FlowRuTaskStatusEnum.WAITING.getCode());
        return this.query(TASK_UPDATE_FIELDS, new QFilter[]{qFilter});
    }

    /**
     * No status filter, so tasks in every status of the process come back with a reduced field
     * list.
     */
    public DynamicObject[] queryAllTasksByProcId(Long ruProcId) {
        QFilter qFilter = new QFilter("flowruproc", "=", ruProcId);
        return this.query("id, taskstatus, updatestatustime, flowrurole, handler,batchno", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryTasksByBatchNo(String batchNo) {
        String selectFields = "id, taskstatus, flowruproc.id, flowruproc.workflowtype, flowrunode.id,flowrunode.index,flowrunode.name,flowrurole.id,handler.id,updatestatustime,modifier,createtime,modifytime";
        QFilter qFilter = new QFilter("batchno", "=", batchNo).and("taskstatus", "in", Arrays.asList("20", "30"));
        // Leaves out collaboration tasks by requiring iscotask not equal to "1".
        qFilter.and("iscotask","!=","1");
        return this.query(selectFields, new QFilter[]{qFilter});
    }

    public DynamicObject[] queryTaskHandlersByNodeIds(List<Long> ruNodeIds) {
        QFilter qFilter = new QFilter("flowrunode", "in", ruNodeIds).and("taskstatus", "in", Arrays.asList("20", "30"));
        // Selects only process and handler for tasks in the "20" or "30" codes of the given nodes.
        return this.query("flowruproc, handler", new QFilter[]{qFilter});
    }

    public DynamicObject queryLastTaskByNodeId(Long ruNodeId) {
        QFilter qFilter = new QFilter("flowrunode", "=", ruNodeId).and("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        // The descending order on updatestatustime puts the most recently processed task of the
        // node first.
        return this.queryOriginalOne("id", new QFilter[]{qFilter}, "updatestatustime desc");
    }

    public DynamicObject[] querySpecifyTaskByRoleIds(List<Long> ruRoleIds) {
        QFilter qFilter = new QFilter("flowrurole", "in", ruRoleIds);
        // Keeps only non-collaboration tasks, in any status.
        qFilter.and("iscotask","=",Boolean.FALSE);
        return this.query(TASK_UPDATE_FIELDS, new QFilter[]{qFilter});
    }

    public DynamicObject[] queryOriginalSpecifyTaskByRoleIds(List<Long> ruRoleIds) {
        // Same role filter without the iscotask condition, so collaboration tasks are included,
        // and only id, status and role id are read.
        QFilter qFilter = new QFilter("flowrurole", "in", ruRoleIds);
        return this.queryOriginalArray("id,taskstatus,flowrurole.id", new QFilter[]{qFilter});
    }

    public DynamicObject queryLastTaskByRoleId(Long ruRoleId) {
        QFilter qFilter = new QFilter("flowrurole", "=", ruRoleId).and("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        return this.queryOriginalOne("id", new QFilter[]{qFilter}, "updatestatustime desc");
    }

    public DynamicObject[] queryLastTaskByRoleIds(List<Long> ruRoleIds) {
        // Returns every processed task of the roles, newest status change first, not one per role.
        QFilter qFilter = new QFilter("flowrurole", "in", ruRoleIds).and("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        return this.queryOriginalArray("id", new QFilter[]{qFilter}, "updatestatustime desc");
    }

    public DynamicObject[] queryTaskByRoleId(Long ruRoleId) {
        QFilter qFilter = new QFilter("flowrurole", "=", ruRoleId).and("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        // Despite the name, only PROCESSED tasks of the role are returned, and only their ids.
        return this.queryOriginalArray("id", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryValidTaskByRoleId(Long ruRoleId) {
        // Six statuses count as valid here; countValidTaskByRoleId uses a narrower set.
        QFilter qFilter = new QFilter("flowrurole", "=", ruRoleId).and("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.BE_WAITTING.getCode(),FlowRuTaskStatusEnum.RETURNED.getCode(), FlowRuTaskStatusEnum.PENDING.getCode()));
        return this.query(TASK_UPDATE_FIELDS, new QFilter[]{qFilter});
    }

    public int countValidTaskByRoleId(Long ruRoleId) {
        // Counts WAITING, PROCESSING, PROCESSED and RETURNED only, so BE_WAITTING and PENDING
        // tasks matched by queryValidTaskByRoleId are not counted.
        QFilter qFilter = new QFilter("flowrurole", "=", ruRoleId).and("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PROCESSED.getCode(),FlowRuTaskStatusEnum.RETURNED.getCode()));
        return this.count("pbs_flowrutask", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryUnhandTaskByRoleId(Long ruRoleId) {
        // Uses the literal codes "20" and "30"; countUnhandTaskByRoleId counts a different status
        // set.
        QFilter qFilter = new QFilter("flowrurole", "=", ruRoleId).and("taskstatus", "in", Arrays.asList("20", "30"));
        return this.query(TASK_UPDATE_FIELDS, new QFilter[]{qFilter});
    }

    public int countUnhandTaskByRoleId(Long ruRoleId) {
        // Counts WAITING, PROCESSING, BE_WAITTING and NOT_ACTIVE tasks of the role.
        QFilter qFilter = new QFilter("flowrurole", "=", ruRoleId).and("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.BE_WAITTING.getCode(),FlowRuTaskStatusEnum.NOT_ACTIVE.getCode()));
        return this.count("pbs_flowrutask", new QFilter[]{qFilter});
    }

    public List<DynamicObject> generateTaskByRuRole(DynamicObject ruNode, DynamicObject ruRole, List<Long> handlerIds, boolean isReplace) {
        // Builds the tasks through the overload below, which leaves each of them NOT_ACTIVE.
        List<DynamicObject> tasks = generateTaskByRuRole(ruRole, handlerIds, isReplace);
        for (DynamicObject task : tasks) {
            // One user lookup per task; a task whose handler is not enabled is switched to
            // PENDING, and every other task keeps NOT_ACTIVE.
            if (!UserServiceHelper.isUserEnable(task.getLong("handler"))) {
                task.set("taskstatus", FlowRuTaskStatusEnum.PENDING.getCode());
            }
        }
        return tasks;
    }


    /**
     * 设置修改属性
     */
    public void setTaskModifyStatus(DynamicObject[] tasks){
        // A single Date is taken so every task in the array gets the same updatestatustime and
        // modifytime, with the current user as modifier; nothing is saved here.
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        for (DynamicObject task : tasks) {
            task.set("updatestatustime", date);
            task.set("modifier", userId);
            task.set("modifytime", date);
        }
    }

    /**
     * Builds one unsaved task per handler id, in list order, so a handler listed twice gets two
     * tasks; handlerIds must not be null because its size is read first. Process, node and
     * assessment context are copied from the role, the role object itself becomes flowrurole, and
     * every task starts NOT_ACTIVE. Example: handler ids 11 and 12 give two tasks that differ only
     * in handler.
     */
    public List<DynamicObject> generateTaskByRuRole(DynamicObject ruRole, List<Long> handlerIds, boolean isReplace) {
        List<DynamicObject> tasks = new ArrayList(handlerIds.size());
        Date date = (new Date());
        long userId = UserServiceHelper.getCurrentUserId();

        for (Long handlerId : handlerIds) {
            // Each task is a fresh empty object of the bound entity; the caller must save the
            // list.
            DynamicObject task = this.generateEmptyDynamicObject();
            task.set("creator", Long.valueOf(userId));
            task.set("createtime", date);
            task.set("modifier", Long.valueOf(userId));
            task.set("modifytime", date);
            task.set("updatestatustime", date);
            task.set("flowruproc", ruRole.get("flowruproc"));
            task.set("flowrunode", ruRole.get("flowrunode"));
            task.set("flowrurole", ruRole);
            task.set("handler", handlerId);
            task.set("assessyear", ruRole.get("assessyear"));
            task.set("assessperiod", ruRole.get("assessperiod"));
            task.set("activity", ruRole.get("activity"));
            task.set("perforg", ruRole.get("perforg"));
            task.set("isreplace", Boolean.valueOf(isReplace));
            // NOT_ACTIVE is the starting status; the four-argument overload may then move disabled
            // handlers to PENDING.
            task.set("taskstatus",FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
            tasks.add(task);
        }
        return tasks;
    }

    /**
     * Builds the same tasks as generateTaskByRuRole but marks each one iscrossevaluate TRUE.
     * queryHasSameHandlerCompleteTaskForEvalWorkflow requires iscrossevaluate FALSE, so these
     * tasks never serve as jump sources there.
     */
    public List<DynamicObject> generateCrossTaskByRuRole(DynamicObject ruRole, List<Long> handlerIds, boolean isReplace) {
        List<DynamicObject> tasks = new ArrayList(handlerIds.size());
        Date date = (new Date());
        long userId = UserServiceHelper.getCurrentUserId();

        for (Long handlerId : handlerIds) {
            DynamicObject task = this.generateEmptyDynamicObject();
            task.set("creator", Long.valueOf(userId));
            task.set("createtime", date);
            task.set("modifier", Long.valueOf(userId));
            task.set("modifytime", date);
            task.set("updatestatustime", date);
            task.set("flowruproc", ruRole.get("flowruproc"));
            task.set("flowrunode", ruRole.get("flowrunode"));
            task.set("flowrurole", ruRole);
            task.set("handler", handlerId);
            task.set("assessyear", ruRole.get("assessyear"));
            task.set("assessperiod", ruRole.get("assessperiod"));
            task.set("activity", ruRole.get("activity"));
            task.set("perforg", ruRole.get("perforg"));
            task.set("isreplace", Boolean.valueOf(isReplace));
            task.set("iscrossevaluate", Boolean.TRUE);
            task.set("taskstatus",FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
            tasks.add(task);
        }

        return tasks;
    }

    /**
     * Creates a replacement task for a new handler in the old task's process, node and role,
     * starting in WAITING rather than NOT_ACTIVE, with isreplace FALSE. Only the fields set below
     * are copied, so collaboration, cross-evaluation and entry data of the old task are not
     * carried over. Time and user come from the caller so a batch of replacements can share one
     * stamp.
     */
    public DynamicObject generateTaskByOldTask(DynamicObject oldTask, Date date, long userId, Long newHandlerId) {
        DynamicObject newTask = generateEmptyDynamicObject();
        newTask.set("creator", userId);
        newTask.set("createtime", date);
        newTask.set("modifier", userId);
        newTask.set("modifytime", date);
        newTask.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
        newTask.set("updatestatustime", date);
        newTask.set("flowruproc", oldTask.get("flowruproc"));
        newTask.set("flowrunode", oldTask.get("flowrunode"));
        newTask.set("flowrurole", oldTask.get("flowrurole"));
        newTask.set("handler", newHandlerId);
        newTask.set("assessyear", oldTask.get("assessyear"));
        newTask.set("assessperiod", oldTask.get("assessperiod"));
        newTask.set("activity", oldTask.get("activity"));
        newTask.set("perforg", oldTask.get("perforg"));
        newTask.set("isreplace", Boolean.FALSE);

        return newTask;
    }

    public DynamicObject[] queryAllTaskByProcId(Long procId) {
        String selectFields = "id, taskstatus, updatestatustime, flowrurole, handler,batchno";
        QFilter filter = new QFilter("flowruproc", "=", procId);
        // Same fields and process filter as queryAllTasksByProcId, but read through
        // queryOriginalArray and ordered by oldest status change first.
        return queryOriginalArray(selectFields, new QFilter[]{filter}, "updatestatustime");
    }

    public DynamicObject[] queryTaskByNodeIds(List<Long> nodeIds) {
        // Adds the role type name and the handler number and name for display alongside each task.
        String selectFields = "id, taskstatus, flowrunode, updatestatustime, "
                + "flowrurole.id, flowrurole.roletype.name, handler.id,"
                + "handler.number, handler.name";
        QFilter filter = new QFilter("flowrunode", "in", nodeIds);
        return queryOriginalArray(selectFields, new QFilter[]{filter});
    }

    public DynamicObject[] queryTaskWithoutExpiredByNodeIds(List<Long> nodeIds) {
        String selectFields = "id, flowrunode.id, updatestatustime, flowrurole.id,"
                + "flowrurole.name, handler.name";
        QFilter filter = new QFilter("flowrunode", "in", nodeIds);
        // Only PROCESSED tasks are returned, oldest status change first.
        filter.and("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        return queryOriginalArray(selectFields, new QFilter[]{filter}, "updatestatustime ASC");
    }

    public DynamicObject[] queryCanSetHandlerTaskByNodeIds(List<Long> nodeIds) {
        String selectFields = "id, taskstatus, flowrunode, updatestatustime, "
                + "flowrurole.id, flowrurole.roletype.name, handler.number, handler.name";
        QFilter filter = new QFilter("flowrunode", "in", nodeIds);
        // Every status except PROCESSED, EXPIRED and RETURNED is kept.
        filter.and("taskstatus", "not in", Arrays.asList(FlowRuTaskStatusEnum.PROCESSED.getCode(),
                FlowRuTaskStatusEnum.EXPIRED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode()));
        return queryOriginalArray(selectFields, new QFilter[]{filter});
    }

    /**
     * All tasks of one role in any status, with the shared field list.
     */
    public DynamicObject[] queryTasksByRunRoleId(Long ruRoleId) {
        QFilter qFilter = new QFilter("flowrurole", "=", ruRoleId);
        return this.query(TASK_UPDATE_FIELDS, new QFilter[]{qFilter});
    }

    public DynamicObject[] queryTasksByRunRoleIds(List<Long> ruRoleIds) {
        QFilter qFilter = new QFilter("flowrurole", "in", ruRoleIds);
        return this.query(TASK_UPDATE_FIELDS, new QFilter[]{qFilter});
    }

    public DynamicObject[] queryTasksByIds(List<Long> taskIds) {
        // Includes isdeleteop and iscotask along with process, node and role ids.
        String selectFields = "id, taskstatus, updatestatustime, modifier, modifytime, flowrunode, "
                + "flowruproc.id,flowrunode.id,flowrunode.index,flowrurole.id,handler.id,isdeleteop,iscotask";
        QFilter qFilter = new QFilter("id", "in", taskIds);
        return this.query(selectFields, new QFilter[]{qFilter});
    }

    public DynamicObject[] queryOriginalTasksByIds(List<Long> taskIds) {
        // Same fields and filter as queryTasksByIds, read through queryOriginalArray.
        String selectFields = "id, taskstatus, updatestatustime, modifier, modifytime, flowrunode, "
                + "flowruproc.id,flowrunode.id,flowrunode.index,flowrurole.id,handler.id,isdeleteop,iscotask";
        QFilter qFilter = new QFilter("id", "in", taskIds);
        return this.queryOriginalArray(selectFields, new QFilter[]{qFilter});
    }

    public DynamicObject[] queryMergerMsgTasksByIds(List<Long> taskIds) {
        String selectFields = "id, taskstatus,flowrunode, flowruproc.id, flowruproc.workflowtype, flowrunode.id,flowrunode.index,flowrunode.name,flowrurole.id,handler.id,updatestatustime,modifier,createtime,modifytime";
        // Only tasks in the "20" or "30" codes among the ids come back, with node name and
        // workflow type.
        QFilter qFilter = new QFilter("id", "in", taskIds).and("taskstatus", "in", Arrays.asList("20", "30"));
        return this.query(selectFields, new QFilter[]{qFilter});
    }

    public Map<Long, String> queryTasksStatusByIds(List<Long> taskIds) {
        String selectFields = "id, taskstatus";
        QFilter qFilter = new QFilter("id", "in", taskIds);
        DynamicObject[] dynamicObjects = this.query(selectFields, new QFilter[]{qFilter});
        // Builds a map from task id to its status code; ids with no matching row are absent from
        // the map.
        return Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap((taskId) -> taskId.getLong("id"),
                        (taskStatus) -> taskStatus.getString("taskstatus")));
    }

    public DynamicObject[] loadTasksByIds(List<Long> taskIds) {
        QFilter qFilter = new QFilter("id", "in", taskIds);


        // Loads the full task objects for the ids, with no status filter.
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] queryRuTasksByIds(List<Long> taskIds) {
        QFilter qFilter = new QFilter("id", "in", taskIds);
        // Reads the entry indicator ids and the isrollbacked flag along with the reference ids.
        return this.query("id, taskstatus, updatestatustime, modifier, modifytime, flowrunode.id, flowruproc.id,flowrurole.id,handler.id,entryentity.indicatorid,isrollbacked", new QFilter[]{qFilter});
    }

    /**
     * 查询主任务的协作任务
     */
    public DynamicObject[] queryCoTasksByIds(List<Long> hostTaskIds) {
        // Matches tasks whose host task is in the list, so the host tasks themselves are not
        // returned; EXPIRED collaboration tasks are left out.
        QFilter qFilter = new QFilter("hosttask.id", "in", hostTaskIds);
        qFilter.and("taskstatus","!=",FlowRuTaskStatusEnum.EXPIRED.getCode());
        return this.query("id, taskstatus, updatestatustime, modifier, modifytime,hosttask.id", new QFilter[]{qFilter});
    }

    /**
     * 查询主任务及其协作任务
     */
    public DynamicObject[] queryHostTaskAndCoTaskByIds(List<Long> taskIds) {
        // Combines the host-task match, a guard against a zero host id, and an OR on the task's
        // own id, so both the listed tasks and their collaboration tasks can come back as full
        // objects.
        QFilter qFilter = new QFilter("hosttask.id", "in", taskIds);
        qFilter.and("hosttask.id","!=",0L);
        qFilter.or("id","in",taskIds);
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] loadTasksByRoleIds(List<Long> ruRoleIds) {
        // Full objects of the roles' tasks, leaving out EXPIRED ones.
        QFilter qFilter = new QFilter("flowrurole", "in", ruRoleIds);
        qFilter.and("taskstatus","!=",FlowRuTaskStatusEnum.EXPIRED.getCode());
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] queryTasksByRoleIds(List<Long> ruRoleIds) {
        // Same filter as loadTasksByRoleIds, with a selected field list instead of a full load.
        QFilter qFilter = new QFilter("flowrurole", "in", ruRoleIds);
        qFilter.and("taskstatus","!=",FlowRuTaskStatusEnum.EXPIRED.getCode());
        return this.query("id, taskstatus, updatestatustime, modifier, modifytime, flowrunode.id, flowruproc.id,flowrurole.id,handler.id,entryentity.indicatorid,isrollbacked", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryOriginalTasksByRoleIds(List<Long> ruRoleIds) {
        QFilter qFilter = new QFilter("flowrurole", "in", ruRoleIds);
        qFilter.and("taskstatus","!=",FlowRuTaskStatusEnum.EXPIRED.getCode());
        // Same filter again, reading only timestamps, role id and the entry entity with its
        // indicator ids.
        return this.queryOriginalArray("id, updatestatustime, modifytime,flowrurole.id,entryentity,entryentity.indicatorid", new QFilter[]{qFilter});
    }

    public DynamicObject[] loadTasksByProcIds(List<Long> ruProcIds) {
        // Full objects of the processes' tasks, leaving out EXPIRED ones.
        QFilter qFilter = new QFilter("flowruproc", "in", ruProcIds);
        qFilter.and("taskstatus","!=",FlowRuTaskStatusEnum.EXPIRED.getCode());
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 查询所有任务
     */
    public DynamicObject[] loadTasksByRowProcIds(List<Long> ruProcIds) {
        // No status filter, unlike loadTasksByProcIds, so EXPIRED tasks are included.
        QFilter qFilter = new QFilter("flowruproc", "in", ruProcIds);
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] queryAllTaskByRoleId(Long ruRoleId) {
        // Despite the query name, this loads full objects, with no status filter.
        QFilter qFilter = new QFilter("flowrurole", "=", ruRoleId);
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }
    public DynamicObject[] queryAllTaskByRoleIds(List<Long> ruRoleIds) {
        QFilter qFilter = new QFilter("flowrurole", "in", ruRoleIds);
        // Only NOT_ACTIVE, BE_WAITTING and PENDING tasks are returned, with role and node ids.
        qFilter.and("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(),FlowRuTaskStatusEnum.BE_WAITTING.getCode(), FlowRuTaskStatusEnum.PENDING.getCode()));
        return this.query("id,flowrurole.id,flowrunode.id", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryEffectTasksByRoleIds(Set<Long> ruRoleIds) {
        QFilter qFilter = new QFilter("flowrurole", "in", ruRoleIds);
        // Seven statuses are accepted; EXPIRED is not among them. The role is read through the
        // flowrurole_id column name.
        qFilter.and("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(),FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(),FlowRuTaskStatusEnum.PROCESSED.getCode(),FlowRuTaskStatusEnum.BE_WAITTING.getCode(),FlowRuTaskStatusEnum.RETURNED.getCode(), FlowRuTaskStatusEnum.PENDING.getCode()));
        return this.query("id, flowrurole_id", new QFilter[]{qFilter});
    }

    public boolean deleteAllTaskByProcInstId(List<Long> procIds) {
        QFilter qFilter = new QFilter("flowruproc", "in", procIds);
        // Goes through the overridden deleteByFilter, so the status monitor runs; false means no
        // task matched, since that method returns 0 without deleting when its lookup finds
        // nothing.
        return this.deleteByFilter(new QFilter[]{qFilter}) > 0 ? true : false;
    }

    public DynamicObject[] loadTasksByCusFilter(QFilter cusFilter) {
        // The caller's filter is used as given, with no status condition added.
        return this.loadDynamicObjectArray(new QFilter[]{cusFilter});
    }

    public DynamicObject[] queryNoOperateTasksById(List<Long> ids) {
        // Keeps the listed tasks whose status is neither "20" nor "30".
        QFilter qFilter = new QFilter("id", "in", ids).and("taskstatus", "not in", Arrays.asList("20", "30"));
        return this.query(TASK_UPDATE_FIELDS, new QFilter[]{qFilter});
    }

    public DynamicObject[] queryToImportScoreTasks(List<Long> procIds) {
        QFilter filter = new QFilter("flowruproc","in",procIds);
        // Five statuses qualify; NOT_ACTIVE, BE_WAITTING and EXPIRED tasks are not returned.
        filter.and("taskstatus","in", Arrays.asList(FlowRuTaskStatusEnum.PROCESSING.getCode(),FlowRuTaskStatusEnum.PROCESSED.getCode(),FlowRuTaskStatusEnum.WAITING.getCode(),FlowRuTaskStatusEnum.RETURNED.getCode(), FlowRuTaskStatusEnum.PENDING.getCode()));
        return this.query("id,flowrunode.id",new QFilter[]{filter});
    }

    public Map<Long, String> queryRoleStatusByIds(List<Long> taskIds) {
        String selectFields = "id, taskstatus,flowrurole.id,flowrurole.rolestatus";
        QFilter qFilter = new QFilter("id", "in", taskIds);
        DynamicObject[] tasks =  this.query(selectFields, new QFilter[]{qFilter});
        // Maps each task id to its role's rolestatus value.
        return Arrays.stream(tasks).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("flowrurole.rolestatus")));
    }

    public DynamicObject[] queryActeavlObjWorkflowTypeTasks(Long acteavlobj, String workflowType) {
        // Matches running tasks through the process's actevalobj and workflowtype.
        QFilter qFilter = new QFilter("taskstatus", "in", Arrays.asList("20", "30")).and("flowruproc.actevalobj", "=", acteavlobj).and("flowruproc.workflowtype", "=", workflowType);
        return this.query(TASK_UPDATE_FIELDS, new QFilter[]{qFilter});
    }

    /**
     * 一个任务完成后，是否具备相同评价人且任务完成的业务审核节点
     */
    public boolean queryHasSameHandlerCompleteTask(DynamicObject ruNode, Long handlerId) {
        // Looks for PROCESSED tasks of the same handler in the same process at a lower node index,
        // whose role has FINISHED. Example: current node index 3 checks nodes 0 to 2, then
        // requires node index 2 to be finished. The result is true only if such tasks exist, at
        // least one of their node definitions has type INDICATOR_AUDIT, and the node just before
        // is finished or absent.
        String selectFields = "id,flowrunode.flownodedef.id";
        QFilter qFilter = new QFilter("handler.id", "=", handlerId);
        qFilter.and("flowruproc.id", "=", ruNode.get("flowruproc.id"));
        qFilter.and("flowrunode.index", "<", ruNode.get("index"));
        qFilter.and("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        //任务的角色状态已经结束了才发生跳转
        qFilter.and("flowrurole.rolestatus", "=", FlowRuRoleStatusEnum.FINISHED.getCode());
        DynamicObject[] tasks = this.queryOriginalArray(selectFields, new QFilter[]{qFilter});
        // Distinct node definition ids, so the definition lookup reads each definition once.
        List<Long> nodeDefIdList = Arrays.stream(tasks).map(e -> e.getLong("flowrunode.flownodedef.id")).distinct().collect(Collectors.toList());
        DynamicObject[] nodeDefDyns = FLOW_NODEDEF_NODE_ENTITYSERVICE.getFlowDefNode(nodeDefIdList);
        boolean hasAuditNode = Boolean.FALSE;
        //是否有审核节点
        for (DynamicObject nodeDef : nodeDefDyns) {
            // The first audit-type definition is enough; the loop stops there.
            if (NodeTypeConstants.INDICATOR_AUDIT.equals(nodeDef.getLong("nodetype.id"))) {
                hasAuditNode = Boolean.TRUE;
                break;
            }
        }
        //前置节点是否结束，如果前置节点都没有那么仍然进行跳转
        DynamicObject preRuNodeDyn = FlowRuNodeEntityService.getInstance().queryRuNodeByIndex(ruNode.getLong("flowruproc.id"), ruNode.getInt("index") - 1);
        boolean isPreRuNodeFinished = Boolean.TRUE;
        // Any nodestatus other than FINISHED blocks the jump.
        if (null != preRuNodeDyn && !preRuNodeDyn.getString("nodestatus").equals(FlowRuNodeStatusEnum.FINISHED.getCode())) {
            isPreRuNodeFinished = Boolean.FALSE;
        }
        //有相同处理人已完成的审核节点，且前置节点已结束
        if (tasks.length > 0 && hasAuditNode && isPreRuNodeFinished) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 一个任务完成后，是否具备相同评价人且任务完成的业务节点，命中时记录跳转来源任务
     */
    public boolean queryHasSameHandlerCompleteTaskForEvalWorkflow(DynamicObject ruNode, DynamicObject runTask, Map<Long, Long> soureOfJumpTaskMap) {
        // Unlike the audit check, the node index bound is inclusive, so tasks of the current node
        // count too, while cross-evaluation tasks are excluded. On a hit, the caller's
        // soureOfJumpTaskMap receives runTask id mapped to the chosen source task id; the map is
        // changed in place.
        Long handlerId = runTask.getLong("handler.id");
        String selectFields = "id,flowrunode.flownodedef.id,flowrurole.turnoversort,flowrunode.id,updatestatustime";
        QFilter qFilter = new QFilter("handler.id", "=", handlerId);
        qFilter.and("flowruproc.id", "=", ruNode.get("flowruproc.id"));
        qFilter.and("flowrunode.index", "<=", ruNode.get("index"));
        qFilter.and("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        qFilter.and("iscrossevaluate", "=", Boolean.FALSE);
        log.info("【OPMC】-queryHasSameHandlerCompleteTaskForEvalWorkflow before add filter : flowrurole.rolestatus");
        //任务的角色状态已经结束了才发生跳转
        qFilter.and("flowrurole.rolestatus", "=", FlowRuRoleStatusEnum.FINISHED.getCode());
        log.info("【OPMC】-queryHasSameHandlerCompleteTaskForEvalWorkflow after  filter : flowrurole.rolestatus");
        // Rows come ordered by node index, then newest status change first.
        DynamicObject[] tasks = this.queryOriginalArray(selectFields, new QFilter[]{qFilter}, "flowrunode.index,updatestatustime DESC");
        // Groups the processed tasks by node definition id so each definition's tasks can be
        // scanned together.
        Map<Long, List<DynamicObject>> nodeTaskMap = Arrays.stream(tasks).collect(Collectors.groupingBy((e) -> e.getLong("flowrunode.flownodedef.id"), Collectors.mapping((ts) -> ts, Collectors.toList())));
        List<Long> nodeDefIdList = Arrays.stream(tasks).map(e -> e.getLong("flowrunode.flownodedef.id")).distinct().collect(Collectors.toList());
        DynamicObject[] nodeDefDyns = FLOW_NODEDEF_NODE_ENTITYSERVICE.getFlowDefNode(nodeDefIdList);
        List<DynamicObject> nodeDefDynsList = Arrays.stream(nodeDefDyns).collect(Collectors.toList());
        //以次序逆向排序
        nodeDefDynsList.sort((o1, o2) -> {
            Integer seq1 = o1.getInt("entryseq");
            Integer seq2 = o2.getInt("entryseq");
            return seq2.compareTo(seq1);
        });
        Boolean hasSameHandlerNode = Boolean.FALSE;
        //评价节点和批量评价汇总评分节点，排除当前节点同轮次的任务
        for (DynamicObject nodeDef : nodeDefDynsList) {
            // Only EVALUATE_SCORE and BATCH_EVALUSUMSCORE definitions can supply a jump source;
            // other node types are skipped.
            if (NodeTypeConstants.EVALUATE_SCORE.equals(nodeDef.getLong("nodetype.id")) || NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(nodeDef.getLong("nodetype.id"))) {
                List<DynamicObject> nodeTasks =  nodeTaskMap.get(nodeDef.getLong("id"));
                // Within one definition the newest status change is tried first.
                nodeTasks.sort((o1, o2) -> {
                    Date d1 = o1.getDate("updatestatustime");
                    Date d2 = o2.getDate("updatestatustime");
                    return d2.compareTo(d1);
                });
                for(DynamicObject task : nodeTasks){
                    // A task is chosen unless it is in the same run node and the same turnoversort
                    // as runTask. Example: runTask in node 5 with turnoversort 2 skips a task in
                    // node 5 with turnoversort 2, and takes one in node 5 with turnoversort 1.
                    if(!(ruNode.getLong("id")==task.getLong("flowrunode.id")) || !(runTask.getLong("flowrurole.turnoversort") == (task.getLong("flowrurole.turnoversort")))){
                        // Records the chosen source; the loops stop at the first hit, so at most
                        // one entry is written per call.
                        soureOfJumpTaskMap.put(runTask.getLong("id"),task.getLong("id"));
                        hasSameHandlerNode= Boolean.TRUE;
                        break;
                    }
                }
                if (hasSameHandlerNode) {
                    break;
                }
            }
        }
        //评价节点有相同处理人
        if (tasks.length > 0 && hasSameHandlerNode) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 统计流程中相同处理人在业务审核节点上状态为40的任务数
     */
    public int countAuditNodeHandlerProceedOrRollBackTasks(Long procId, Long handler) {
        // Counts the handler's tasks in this process on nodes whose definition type is
        // INDICATOR_AUDIT.
        QFilter qFilter = new QFilter("flowruproc.id", "=", procId);
        qFilter.and("flowrunode.flownodedef.nodetype", "=", NodeTypeConstants.INDICATOR_AUDIT)//业务审核节点
                .and("handler.id", "=", handler)//相同处理人
                .and("taskstatus", "in", Collections.singletonList("40"));
        return this.count("pbs_flowrutask", new QFilter[]{qFilter});
    }

    public Map<Long, String> getSubmitTaskStatus(List<Long> taskIds) {
        // Builds a map from task id to status code for the ids found. WAITING tasks are collected
        // separately so their process logs can be checked.
        Map<Long, String> taskStatusMap = new HashMap<>(16);
        String selectFields = "id, taskstatus";
        QFilter qFilter = new QFilter("id", "in", taskIds);
        DynamicObject[] taskDyns = this.queryOriginalArray(selectFields, new QFilter[]{qFilter});
        List<Long> needQueryTaskProcLogIdList = new ArrayList<>(10);
        for (DynamicObject task : taskDyns) {
            if (task.getString("taskstatus").equals(FlowRuTaskStatusEnum.WAITING.getCode())) {
                needQueryTaskProcLogIdList.add(task.getLong("id"));
            }
            taskStatusMap.put(task.getLong("id"), task.getString("taskstatus"));
        }
        // One log query covers all WAITING tasks gathered above.
        DynamicObject[] rutaskProcLogDyns = FLOW_RU_TASK_PROC_LOG_ENTITY_SERVICE.queryRuTaskProcLogByTaskIds(needQueryTaskProcLogIdList);
        for (DynamicObject rutaskProcLog : rutaskProcLogDyns) {
            // A WAITING task that already has a process log is reported as PROCESSED, overwriting
            // the stored status in the map.
            taskStatusMap.put(rutaskProcLog.getLong("flowrutask"), FlowRuTaskStatusEnum.PROCESSED.getCode());
        }
        return taskStatusMap;
    }

    public DynamicObject[] loadTasksByProcIdsAndStatus(List<Long> ruProcIds, List<String> taskStatusCodes, List<Long> currentNodeId) {
        QFilter qFilter = new QFilter("flowruproc", "in", ruProcIds);
        // All three conditions must hold: the listed processes, the listed status codes and the
        // listed nodes.
        qFilter.and("taskstatus", "in", taskStatusCodes).and("flowrunode", "in", currentNodeId);
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] queryBeWattingTaskByActevalObj(List<Long> actevalObjs, String workflowType) {
        QFilter qFilter = new QFilter("flowruproc.actevalobj", "in", actevalObjs);
        // Only tasks with the literal status code "70" for the given evaluation objects and
        // workflow type.
        qFilter.and("flowruproc.workflowtype", "=", workflowType).and("taskstatus", "=", "70");
        return this.queryOriginalArray("id,flowruproc.actevalobj,taskstatus",new QFilter[]{qFilter});
    }

    /**
     * 任务状态变更后置操作
     */
    protected void postProcessAfterTaskChange(DynamicObject[] oldTaskList, DynamicObject[] newTaskList) {
        // 任务状态切换监听
        log.info("taskStatusMonitor start,oldTaskList:{},newTaskList:{}", Arrays.asList(oldTaskList), Arrays.asList(
                newTaskList));
        // Runs after every save and delete below; deletes pass an empty new array.
        taskStatusMonitor(oldTaskList, newTaskList);
        log.info("taskStatusMonitor end");
    }

    /**
     * 任务状态切换监听
     */
    protected List<Map<Object, Object>> taskStatusMonitor(DynamicObject[] oldTaskList, DynamicObject[] newTaskList) {
        // The proxy wraps the default out-service and is keyed by the qualified method name given
        // as a string, so that string must follow the interface's method name.
        HRPluginProxy<IWorkFlowTaskOutService> proxy = new HRPluginProxy<>(I_WORK_FLOW_TASK_OUT_SERVICE,
                IWorkFlowTaskOutService.class,
                "kd.opmc.pbs.business.domain.workflow.outService.IWorkFlowTaskOutService#taskStatusMonitor",
                (PluginFilter) null);
        // The returned list is whatever the proxied taskStatusMonitor call yields.
        return proxy.callReplaceIfPresent((outservice) -> outservice.taskStatusMonitor(oldTaskList, newTaskList));
    }

    public DynamicObject[] save(DynamicObject[] tasks) {
        // Ids are gathered from every task, including unsaved ones, so the list is non-empty
        // whenever the array is.
        List<Long> taskIds = new ArrayList<>(10);
        for (DynamicObject task : tasks) {
            taskIds.add(task.getLong("id"));
        }
        // An empty old array is passed on when there is nothing to look up.
        DynamicObject[] oldTasks = new DynamicObject[0];
        if (CollectionUtils.isNotEmpty(taskIds)) {
            // Prior rows are read before the write; reading after super.save would return the new
            // state and the monitor could not see the change.
            oldTasks = this.queryTaskByPks(taskIds);
        }
        DynamicObject[] result = super.save(tasks);
        // The monitor receives the saved array itself as the new state.
        postProcessAfterTaskChange(oldTasks, tasks);
        return result;
    }

    @Override
    public Object saveOne(DynamicObject task) {
        // This passes through save(DynamicObject[]) above, so single saves get the old-task
        // lookup and the status monitor as well.
        return this.save(new DynamicObject[]{task});
    }

    public Object[] save(DynamicObjectCollection taskCollection) {
        // Collection saves pass through save(DynamicObject[]) above as well, so the status monitor
        // sees them too.
        return this.save((DynamicObject[]) taskCollection.toArray(new DynamicObject[0]));
    }

    public int deleteByFilter(QFilter[] filters) {
        // Matching rows are read first so the monitor learns which tasks disappeared.
        DynamicObject[] oldTasks = this.query(filters);
        // Nothing matched: no delete runs, the monitor is not called, and 0 is returned.
        if (oldTasks == null || oldTasks.length == 0) {
            return 0;
        }
        int i = super.deleteByFilter(filters);
        // Called only after the delete completes, with an empty array as the new state.
        postProcessAfterTaskChange(oldTasks, new DynamicObject[0]);
        return i;
    }

    public void delete(Object[] pks) {
        // Primary keys become an in filter so deletion runs through deleteByFilter and reaches the
        // monitor.
        QFilter filter = new QFilter("id", "in", Arrays.asList(pks));
        this.deleteByFilter(new QFilter[]{filter});
    }

    /**
     * Single-key delete, also routed through deleteByFilter.
     */
    public void deleteOne(Object pk) {
        QFilter filter = new QFilter("id", "=", pk);
        this.deleteByFilter(new QFilter[]{filter});
    }

    /**
     * Updates are saves; this and the three methods below go through save(DynamicObject[]) and its
     * monitor.
     */
    public Object[] update(DynamicObject[] dobjs) {
        return this.save(dobjs);
    }
    public Object updateOne(DynamicObject dobj) {
        return this.save(new DynamicObject[]{dobj});
    }
    public void updateDataOne(DynamicObject dobj) {
        this.save(new DynamicObject[]{dobj});
    }
    public void updateDatas(DynamicObject[] dobjs) {
        this.save(dobjs);
    }

    public boolean queryEffectiveTask(long ruNodeId, Long userId) {
        // True when the user has a WAITING or PROCESSING task on the node.
        QFilter qFilter = new QFilter("flowrunode", "=", ruNodeId).and("handler", "=", userId).and("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode()));
        return this.isExists(qFilter);
    }

    public DynamicObject[] loadCoopTasksByMainTaskIds(List<Long> mainTaskIds) {
        // Full collaboration tasks of the host tasks in any status; queryCoTasksByIds differs by
        // leaving out EXPIRED.
        QFilter qFilter = new QFilter("hosttask.id", "in", mainTaskIds);
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 查询主级任务
     */
    public DynamicObject[] queryMainTasks(List<Long> handlerList, Long activityId,String workflowType) {
        // No status filter; tasks of every status for these handlers in the activity and workflow
        // type come back.
        QFilter qFilter = new QFilter("handler.id", "in", handlerList);
        qFilter.and("activity","=",activityId);
        qFilter.and("flowruproc.workflowtype","=",workflowType);
        return this.queryOriginalArray("id,handler.id", new QFilter[]{qFilter});
    }

    /**
     * 根据节点定义查询待处理任务id
     */
    public DynamicObject getTaskId(Long nodeDefId) {
        // Matches WAITING tasks through the run node's node definition; a single row is returned
        // even when several match.
        QFilter qFilter = new QFilter("flowrunode.flownodedef.id", "=", nodeDefId);
        qFilter.and("taskstatus","=",FlowRuTaskStatusEnum.WAITING.getCode());
        return this.queryOriginalOne("id", new QFilter[]{qFilter});
    }
}
