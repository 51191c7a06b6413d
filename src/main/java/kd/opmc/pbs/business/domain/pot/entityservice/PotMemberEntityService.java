/*
 * Queries pot member records of the pbs_potmember entity through one shared static helper. Records
 * can be looked up by record id, by user, by the user of the current request, or by a set of pots.
 * The current-user list and the per-pot list keep only rows with isedit false and enable "1",
 * while the existence check filters on enable alone.
 */
package kd.opmc.pbs.business.domain.pot.entityservice;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class PotMemberEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_potmember");

    public static PotMemberEntityService getInstance() {
        return ServiceFactory.getService(PotMemberEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject generateEmpty() {
        return HELPER.generateEmptyDynamicObject();
    }

    public DynamicObject getPotMember(Long dutyPersonId) {
        // The given value is matched against the record id field, not a person field, and only
        // person and pot are loaded.
        return HELPER.queryOne("person, pot", new QFilter[]{new QFilter("id", "in", dutyPersonId)});
    }

    public DynamicObject getPotMemberByUser(Long userId) {
        // The query is sorted by id ascending, so when one user has several rows their order is
        // set by record id.
        return HELPER.queryOne("id, person, pot",
                new QFilter[]{new QFilter("user", "in", userId)}, "id asc");
    }

    public DynamicObject[] getPotMemberByCurrentUser() {
        QFilter userFilter = new QFilter("user", QCP.equals, RequestContext.get().getCurrUserId());
        QFilter editFilter = new QFilter("isedit", QCP.equals, Boolean.FALSE);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        return HELPER.query("id, pot, teamrole, parent, person", new QFilter[]{userFilter, editFilter, enableFilter}, "id asc");
    }

    public boolean isPotMemberOfCurrentUser() {
        long userId = RequestContext.get().getCurrUserId();
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        // Unlike getPotMemberByCurrentUser, this check also counts rows whose isedit is true.
        return HELPER.isExists(new QFilter[]{new QFilter("user", QCP.equals, userId), enableFilter});
    }

    public DynamicObject[] getTeamMembers(Set<Long> potIds) {
        QFilter potFilter = new QFilter("pot", QCP.in, potIds);
        QFilter editFilter = new QFilter("isedit", QCP.equals, Boolean.FALSE);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        return HELPER.query(new QFilter[]{potFilter, editFilter, enableFilter});
    }
}
