/*
 * Settles a submitted runtime approval task together with the tasks flagged iscotask that hang off
 * the same host task, then persists the changes. The submitted task is always marked PROCESSED
 * first. If it is itself a co-task, its host task is also marked PROCESSED with iscohandlerdeal
 * set true, and every other co-task of that host is set to EXPIRED. If it is a host task, its
 * iscohandlerdeal is set false, it is saved at once, and all of its co-tasks are set to EXPIRED.
 * Status changes go through FlowRunSupDomainService, while loads and saves go through
 * FlowRuTaskEntityService.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.OpmcLogUtils;

public class FlowCooperateRuProcDomainService {
    private static Log LOGGER = OpmcLogUtils.getLogger(FlowCooperateRuProcDomainService.class);
    public static FlowCooperateRuProcDomainService getInstance() {
        return ServiceFactory.getService(FlowCooperateRuProcDomainService.class);
    }
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
    private static final FlowRunSupDomainService FLOW_RUSUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();


    /**
     * The task must carry iscotask, its id and, when it is a co-task, hosttask.id. The date and
     * user are read once, so every task touched in this call gets the same timestamp and operator.
     */
    protected void dealTaskStatusForSubmit(DynamicObject task) {
        List<DynamicObject> needSaveTaskList = new ArrayList<>(10);
        Date currentDate = new Date();
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // 更新当前任务的状态
        FLOW_RUSUP_DOMAIN_SERVICE.updateTaskStatus(task, FlowRuTaskStatusEnum.PROCESSED.getCode(), currentDate, currentUserId);

        // 当前审批人为协办审批人
        if (task.getBoolean("iscotask")) {
            needSaveTaskList.add(task);
            Long hostTaskId = task.getLong("hosttask.id");
            DynamicObject mainTask = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(hostTaskId);
            FLOW_RUSUP_DOMAIN_SERVICE.updateTaskStatus(mainTask, FlowRuTaskStatusEnum.PROCESSED.getCode(), currentDate, currentUserId);
            // 审批人已处理
            mainTask.set("iscohandlerdeal", Boolean.TRUE);
            needSaveTaskList.add(mainTask);

            // The host's co-task list includes the submitting task itself, so it is filtered out
            // by id below; otherwise the task just marked PROCESSED would be overwritten as
            // EXPIRED.
            DynamicObject[] coopTasks = FLOW_RU_TASK_ENTITY_SERVICE.loadCoopTasksByMainTaskIds(Collections.singletonList(hostTaskId));
            DynamicObject[] needUpdateCoopTasks = Arrays.stream(coopTasks)
                    .filter(ct -> ct.getLong("id") != task.getLong("id"))
                    .toArray(DynamicObject[]::new);
            // The empty guard keeps updateTaskStatus from being called with an empty array when
            // the submitter is the host's only co-task.
            if (needUpdateCoopTasks.length > 0) {
                FLOW_RUSUP_DOMAIN_SERVICE.updateTaskStatus(needUpdateCoopTasks, FlowRuTaskStatusEnum.EXPIRED.getCode());
                needSaveTaskList.addAll(Arrays.asList(needUpdateCoopTasks));
            }
        } else { // 当前审批人是主审批人
            task.set("iscohandlerdeal", Boolean.FALSE);
            // The host task is saved here on its own, carrying both the PROCESSED status set above
            // and the false flag, so it is never added to needSaveTaskList.
            FLOW_RU_TASK_ENTITY_SERVICE.saveOne(task);
            Long hostTaskId = task.getLong("id");
            DynamicObject[] coopTasks = FLOW_RU_TASK_ENTITY_SERVICE.loadCoopTasksByMainTaskIds(Collections.singletonList(hostTaskId));
            if (coopTasks.length > 0) {
                FLOW_RUSUP_DOMAIN_SERVICE.updateTaskStatus(coopTasks, FlowRuTaskStatusEnum.EXPIRED.getCode());
                needSaveTaskList.addAll(Arrays.asList(coopTasks));
            }
        }
        // The list can only be empty on the host branch when there are no co-tasks; the host
        // itself was already saved by saveOne.
        if (!CollectionUtils.isEmpty(needSaveTaskList)) {
            FLOW_RU_TASK_ENTITY_SERVICE.save(needSaveTaskList.toArray(new DynamicObject[0]));
        }
    }
}
