/*
 * Entity service for hbss_perflevel, obtained through ServiceFactory. It hands its static helper
 * to the OpmcEntityService base and overrides the single-record lookup.
 */
package kd.opmc.pbs.business.domain.perfcecycle.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class PerfLevelEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hbss_perflevel");

    public static PerfLevelEntityService getInstance() {
        return ServiceFactory.getService(PerfLevelEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Passes the primary-key lookup straight to the hbss_perflevel helper.
     */
    @Override
    public DynamicObject queryOne(Object pk) {
        return HELPER.queryOne(pk);
    }
}
