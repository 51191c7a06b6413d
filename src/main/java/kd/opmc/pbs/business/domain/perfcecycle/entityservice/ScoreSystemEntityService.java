/*
 * Entity service for hbss_scoresystem: callers get instances from ServiceFactory, and the
 * OpmcEntityService base works against its single static helper.
 */
package kd.opmc.pbs.business.domain.perfcecycle.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ScoreSystemEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hbss_scoresystem");

    public static ScoreSystemEntityService getInstance() {
        return ServiceFactory.getService(ScoreSystemEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
