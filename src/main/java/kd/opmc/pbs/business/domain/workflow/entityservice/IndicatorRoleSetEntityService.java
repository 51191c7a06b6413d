/*
 * Reads the indicator role settings of entity pbs_indroleset. The records are selected either by
 * one node definition and a list of indicator ids, or by a filter that the caller builds. Both
 * methods load whole records.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class IndicatorRoleSetEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_indroleset");
    private static final String SELECTPROPERTIES = "id,indicatorid,crossrolesetno,evaobjid,arearegid";

    public static IndicatorRoleSetEntityService getInstance() {
        return ServiceFactory.getService(IndicatorRoleSetEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    // select * from indroleset where nodedef = ? and indicatorid in (...)
    public DynamicObject[] queryCrossRoleSet(Long nodeId, List<Long> indicatorIdList) {
        QFilter qFilter = new QFilter("indicatorid", "in", indicatorIdList);
        qFilter.and("nodedef", "=", nodeId);
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * The caller's filter is used as it is, with no added conditions, so its scope decides which
     * records are loaded.
     */
    public DynamicObject[] queryCrossRoleSetByCusFilter(QFilter cusFilter) {
        return loadDynamicObjectArray(new QFilter[]{cusFilter});
    }


}
