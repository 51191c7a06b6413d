/*
 * Entity service bound to the pbs_potlabel entity. The base class does its work through the helper
 * that getServiceHelper returns, and getInstance fetches the instance from ServiceFactory instead
 * of constructing one.
 */
package kd.opmc.pbs.business.domain.pot.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class PotLabelEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_potlabel");

    public static PotLabelEntityService getInstance() {
        return ServiceFactory.getService(PotLabelEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

}
