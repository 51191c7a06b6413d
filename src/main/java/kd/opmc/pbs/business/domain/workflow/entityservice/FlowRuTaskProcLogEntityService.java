/*
 * Records and updates the processing log of running tasks in entity pbs_flowrutaskproclog.
 * generateRuTaskLog writes one log per task with consume status "10", zero retries and the time it
 * was received. updateRuTaskProcLog later reloads the logs of the given tasks and sets each one to
 * "20" or "30" from a result map, stamping the time it was consumed. Both methods save their
 * records in a single batch call.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowRuTaskProcLogEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowrutaskproclog");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public static FlowRuTaskProcLogEntityService getInstance() {
        return ServiceFactory.getService(FlowRuTaskProcLogEntityService.class);
    }

    /**
     * Each task must carry assessyear, assessperiod, activity, perforg and the ids of its process,
     * node and role, because these are copied into its log.
     */
    public void generateRuTaskLog(List<DynamicObject> rutaskList) {
        List<DynamicObject> rutaskLogList = new ArrayList<>(rutaskList.size());
        for (DynamicObject rutask : rutaskList) {
            DynamicObject rutaskLog = this.generateEmptyDynamicObject();
            Date date = new Date();
            long userId = UserServiceHelper.getCurrentUserId();
            rutaskLog.set("creator", userId);
            rutaskLog.set("createtime", date);
            rutaskLog.set("modifier", userId);
            rutaskLog.set("modifytime", date);
            rutaskLog.set("description", null);
            // New logs start at consume status "10" with no consume time and no retries;
            // updateRuTaskProcLog moves them to "20" or "30".
            rutaskLog.set("consumestatus", "10");
            // The receive time is stored in epoch milliseconds, not as a Date.
            rutaskLog.set("receivems", System.currentTimeMillis());
            rutaskLog.set("consumems", null);
            rutaskLog.set("retrycount", 0);
            rutaskLog.set("assessyear", rutask.get("assessyear"));
            rutaskLog.set("assessperiod", rutask.get("assessperiod"));
            rutaskLog.set("activity", rutask.get("activity"));
            rutaskLog.set("flowruproc", rutask.getLong("flowruproc.id"));
            rutaskLog.set("flowrunode", rutask.getLong("flowrunode.id"));
            rutaskLog.set("flowrurole", rutask.getLong("flowrurole.id"));
            rutaskLog.set("flowrutask", rutask.getLong("id"));
            rutaskLog.set("perforg", rutask.getLong("perforg"));
            rutaskLogList.add(rutaskLog);
        }
        // All logs are saved together in one call after the loop.
        this.save(rutaskLogList.toArray(new DynamicObject[0]));
    }

    //根据rutask ID 批量获取rutaskproclog
    public DynamicObject[] queryRuTaskProcLogByTaskIds(List<Long> taskIds){
        QFilter qFilter = new QFilter("flowrutask", "in", taskIds);
        return query("flowrutask,consumestatus,consumems,", qFilter.toArray());
    }

    //更改状态
    public void updateRuTaskProcLog(List<Long> taskIds, Map<Long, Boolean> resultMap){
        DynamicObject[] ruTaskProcLogDyns = queryRuTaskProcLogByTaskIds(taskIds);
        long now = System.currentTimeMillis();
        for(DynamicObject ruTaskProcLog:ruTaskProcLogDyns){
            // A task id missing from resultMap counts as false, so that log becomes "30" instead
            // of failing on a null unboxing.
            boolean dealStatus = null != resultMap.get(ruTaskProcLog.getLong("flowrutask"))?resultMap.get(ruTaskProcLog.getLong("flowrutask")):Boolean.FALSE;

            ruTaskProcLog.set("consumestatus", dealStatus ?"20":"30");
            // Every log in the batch gets the same consume time, taken once before the loop.
            ruTaskProcLog.set("consumems", now);
        }
        this.save(ruTaskProcLogDyns);
    }

}
