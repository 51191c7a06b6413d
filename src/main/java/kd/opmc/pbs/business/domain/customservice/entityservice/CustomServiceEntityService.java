/*
 * Entity access for custom-service records in pbs_customservice. It hands its helper to the
 * OpmcEntityService base through getServiceHelper and adds a primary-key lookup that returns the
 * invocation coordinates (cloud id, app id, service name, method) that CustomSerService uses to
 * call a business service.
 */
package kd.opmc.pbs.business.domain.customservice.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * <p>自定义服务实体操作服务</p>
 */
public class CustomServiceEntityService extends OpmcEntityService {
    private static final Log LOG = LogFactory.getLog(CustomServiceEntityService.class);

    /**
     * Static helper shared by every instance, and returned to the base class through
     * getServiceHelper.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_customservice");

    public static CustomServiceEntityService getInstance() {
        return ServiceFactory.getService(CustomServiceEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * <p>根据id查询自定义服务</p>
     *
     * @param id 自定义服务id
     * @return 自定义服务DynamicObject
     */
    public DynamicObject queryCustomServiceByPk(Long id) {
         // Also filters on enable = "1", so a disabled record is treated exactly like a missing
         // id, and callers must handle getting no object back.
         return HELPER.queryOne("id , number , name , cloudid , appid , servicename , method",
                 new QFilter[]{new QFilter("id", "=", id),new QFilter("enable","=","1")});
    }


}
