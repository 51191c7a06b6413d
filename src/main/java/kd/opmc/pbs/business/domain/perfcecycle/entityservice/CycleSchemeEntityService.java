/*
 * Entity service for the hbss_cyclescheme form: callers obtain it through ServiceFactory, and it
 * gives the inherited OpmcEntityService operations one shared static helper.
 */
package kd.opmc.pbs.business.domain.perfcecycle.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class CycleSchemeEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hbss_cyclescheme");

    public static CycleSchemeEntityService getInstance() {
        return ServiceFactory.getService(CycleSchemeEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
