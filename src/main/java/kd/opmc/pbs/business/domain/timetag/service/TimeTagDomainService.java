/*
 * Passes time-tag queries straight to TimeTagEntityService, with no filtering or conversion of its
 * own; the domain service itself is obtained from ServiceFactory.
 */
package kd.opmc.pbs.business.domain.timetag.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.timetag.entityservice.TimeTagEntityService;

/**
 * <p>时标相关业务服务类</p>
 */
public class TimeTagDomainService {
    /**
     * Resolved once when the class loads, so every instance shares the same entity service.
     */
    private final static TimeTagEntityService ENTITY_SERVICE = TimeTagEntityService.getInstance();

    public static TimeTagDomainService getInstance() {
        return ServiceFactory.getService(TimeTagDomainService.class);
    }
	
	public DynamicObject[] queryListByCycleType(Long cycleType){
		return  ENTITY_SERVICE.queryListByCycleType(cycleType);
	}
	
	public DynamicObject queryListByCycleTypeNName(Long cycleType, String typeName){
		return  ENTITY_SERVICE.queryListByCycleTypeNName(cycleType,typeName);
	}
    
}
