/*
 * Forwards time-tag lookups by cycle type to a domain service held in a static field that all
 * instances share.
 */
package kd.opmc.pbs.business.application.service.timetag;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.timetag.service.TimeTagDomainService;

public class TimeTagApplicationService {

    private static final TimeTagDomainService DOMAIN_SERVICE = TimeTagDomainService.getInstance();

    public static TimeTagApplicationService getInstance() {
        return ServiceFactory.getService(TimeTagApplicationService.class);
    }

    /**
     * 查询周期类型相同时间标签
     */
    public DynamicObject[] queryListByCycleType(Long cycleType) {
        return DOMAIN_SERVICE.queryListByCycleType(cycleType);
    }

    /**
     * Unlike queryListByCycleType, this variant also takes typeName and returns a single
     * DynamicObject rather than an array.
     */
    public DynamicObject queryListByCycleTypeNName(Long cycleType, String typeName) {
        return DOMAIN_SERVICE.queryListByCycleTypeNName(cycleType, typeName);
    }
}
