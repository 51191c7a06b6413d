/*
 * Entity service for pbs_projectorgteam that adds no queries of its own; all of its behavior comes
 * from the base class, which reaches the entity through the static helper that getServiceHelper
 * returns.
 */
package kd.opmc.pbs.business.domain.pot.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ProjectOrgTeamEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_projectorgteam");

    public static ProjectOrgTeamEntityService getInstance() {
        return ServiceFactory.getService(ProjectOrgTeamEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
