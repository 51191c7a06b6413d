/*
 * Builds and checks operation records of the pbs_flowruoprecord entity, each tied to a process
 * instance. generateOpRecord fills a new unsaved record from the process's fields, and
 * judgeIsExistTargetOpByProcId tells whether a record of a given operation type exists for a
 * process.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.common.enums.FLowOpEnum;

/**
 * 流程操作记录相关数据实体服务
 */

public class FlowRuOpEntityService extends OpmcEntityService {

    /**
     * All instances share one helper bound to pbs_flowruoprecord, and getServiceHelper passes it
     * to the inherited methods.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowruoprecord");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }


    public static FlowRuOpEntityService getInstance(){
        return ServiceFactory.getService(FlowRuOpEntityService.class);
    }

    /**
     * 根据流程实例生成操作记录（不保存）
     * @param ruProc
     * @return
     */
    public DynamicObject generateOpRecord(DynamicObject ruProc) {
        DynamicObject opRecord = generateEmptyDynamicObject();
        //从任务实例头取值
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        opRecord.set("creator", userId);
        opRecord.set("createtime", date);
        opRecord.set("modifier", userId);
        opRecord.set("modifytime", date);
        // The process is stored by its id rather than as the object.
        opRecord.set("flowruproc", ruProc.getLong("id"));
        opRecord.set("assessyear", ruProc.get("assessyear"));
        opRecord.set("assessperiod",ruProc.get("assessperiod"));
        opRecord.set("activity",ruProc.get("activity"));
        // perforg is set only when the process has one, and then as its id; otherwise the field
        // stays unset.
        if(!HRObjectUtils.isEmpty(ruProc.getDynamicObject("perforg"))){
            opRecord.set("perforg",ruProc.getDynamicObject("perforg").getLong("id"));
        }
        return opRecord;
    }

    /**
     * 根据procId判断该考核流程是否存在目标操作
     * @param procId
     * @param fLowOpEnum
     * @return
     */
    public boolean judgeIsExistTargetOpByProcId(Long procId,FLowOpEnum fLowOpEnum) {
        // The process and the enum's operation type value must both match; isExists answers
        // without loading any record.
        QFilter qFilter = new QFilter("flowruproc","=",procId);
        qFilter.and("optype","=",fLowOpEnum.getValue());
        return isExists(qFilter);
    }

}
