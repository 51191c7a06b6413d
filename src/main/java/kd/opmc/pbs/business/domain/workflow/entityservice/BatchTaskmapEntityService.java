/*
 * Stores and reads rows of the "pbs_batchtaskmap" entity, each linking a batch task id to one flow
 * runtime task and to the evaluation object of that task's process. The read methods all fetch the
 * same field list (SELECTPROPERTIES) and differ only in their filter. generateBatchTask first
 * loads the runtime tasks through FlowRuTaskEntityService to find each task's evaluation object,
 * then saves one row per task. Rows can be removed by evaluation object.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * @Description 交叉打分批次任务实体服务
 */
public class BatchTaskmapEntityService extends OpmcEntityService {

    /**
     * getServiceHelper returns this helper, so the inherited query, save and delete methods all
     * act on "pbs_batchtaskmap".
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_batchtaskmap");

    /**
     * 查询属性
     */
    private static final String SELECTPROPERTIES = "id,rutask.id,rutask.taskstatus,actevaobj.id,batchtask";

    public static BatchTaskmapEntityService getInstance() {
        return ServiceFactory.getService(BatchTaskmapEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject queryBatchTaskByPk(Long pk) {
        return queryOne(SELECTPROPERTIES, pk);
    }

    public DynamicObject[] queryBatchTaskByPkIds(List<Long> pkIds) {
        QFilter qFilter = new QFilter("id", QCP.in, pkIds);
        return query(SELECTPROPERTIES, new QFilter[]{qFilter});
    }

    public DynamicObject[] queryBatchTaskByFilter(QFilter qFilter) {
        return query(SELECTPROPERTIES, new QFilter[]{qFilter});
    }

    /**
     * 查询除已过期之外的流程生效的任务
     */
    public DynamicObject[] queryEffectTaskByBatchTaskIds(List<Long> batchTaskIds, QFilter cusFilter) {
        QFilter qFilter = new QFilter("batchtask", QCP.in, batchTaskIds);
        // Rows whose runtime task has the EXPIRED status code are dropped; any caller filter is
        // then ANDed on, so it can only narrow the result further.
        qFilter.and(new QFilter("rutask.taskstatus", QCP.not_in,
                Collections.singletonList(FlowRuTaskStatusEnum.EXPIRED.getCode())));
        if (null != cusFilter) {
            qFilter.and(cusFilter);
        }
        return query(SELECTPROPERTIES, new QFilter[]{qFilter});
    }

    /**
     * 根据批量任务查询流程任务列表
     */
    public DynamicObject[] queryTaskByBatchTaskIds(List<Long> batchTaskIds) {
        QFilter qFilter = new QFilter("batchtask", QCP.in, batchTaskIds);
        return query(SELECTPROPERTIES, new QFilter[]{qFilter});
    }


    /**
     * 生成任务批次关系
     */
    public Object[] generateBatchTask(Long batchTaskId, List<Long> taskIdList) {
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        DynamicObject[] taskDyns = FlowRuTaskEntityService.getInstance().queryTasksByIds(taskIdList);
        // Maps task id to the evaluation object of its process (flowruproc.actevalobj); a
        // requested id that the task query does not return has no key, so get yields null and that
        // row's actevaobj is set to null.
        Map<Long, Long> taskEvaObjMap = new HashMap<>(16);
        for (DynamicObject task : taskDyns) {
            taskEvaObjMap.put(task.getLong("id"), task.getLong("flowruproc.actevalobj"));
        }
        List<DynamicObject> batchTaskList = new ArrayList<>(10);
        // One row per list entry, so a duplicated task id gives two rows; every row shares the
        // same timestamp and the current user as creator and modifier.
        for (Long taskId : taskIdList) {
            DynamicObject batchTask = generateEmptyDynamicObject();
            batchTask.set("creator", userId);
            batchTask.set("createtime", date);
            batchTask.set("modifier", userId);
            batchTask.set("modifytime", date);
            batchTask.set("rutask", taskId);
            batchTask.set("actevaobj", taskEvaObjMap.get(taskId));
            batchTask.set("batchtask", batchTaskId);
            batchTaskList.add(batchTask);
        }
        return save(batchTaskList.toArray(new DynamicObject[0]));
    }

    /**
     * 根据考核对象ids,删除交叉打分任务关系表数据
     *
     * @param actevalobjs 考核对象ids
     */
    public boolean deleteByActevalObjs(List<Long> actevalobjs) {
        QFilter qFilter = new QFilter("actevaobj", QCP.in, actevalobjs);
        // True only when deleteByFilter reports more than zero rows removed; no matching rows
        // gives false.
        return deleteByFilter(new QFilter[]{qFilter}) > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

}
