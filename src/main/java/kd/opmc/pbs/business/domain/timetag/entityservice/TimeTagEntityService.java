/*
 * Looks up records of the hbss_timestamp entity by cycle type, either alone or together with a
 * name, through one static helper that getServiceHelper also hands to the base class. Instances
 * come from ServiceFactory, and both queries sort by number.
 */
package kd.opmc.pbs.business.domain.timetag.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * <p>时标实体服务</p>
 */
public class TimeTagEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hbss_timestamp");

    public static TimeTagEntityService getInstance() {
        return ServiceFactory.getService(TimeTagEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
	
	/**
	 * Loads only the cycletype field of each record whose cycle type equals the argument.
	 */
	public DynamicObject[] queryListByCycleType(Long cycleType){
		String selectFields = "cycletype";
		QFilter filter = new QFilter("cycletype","=",cycleType);
		return  HELPER.query(selectFields,new QFilter[]{filter},"number");
	}
	
	/**
	 * Both conditions must match, and id is loaded so callers can refer to the single record that
	 * queryOne returns.
	 */
	public DynamicObject queryListByCycleTypeNName(Long cycleType, String typeName){
		String selectFields = "id,cycletype";
		 QFilter filter = new QFilter("cycletype", "=", cycleType).and(new QFilter("name","=",typeName));
		return HELPER.queryOne(selectFields, new QFilter[]{filter}, "number");
	}
}
