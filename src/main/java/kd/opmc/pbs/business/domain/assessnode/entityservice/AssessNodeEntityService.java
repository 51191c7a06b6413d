/*
 * Reads the enabled task-node records from the hbss_passessnode entity through one static
 * HRBaseServiceHelper. Callers get the instance from ServiceFactory.getInstance rather than
 * constructing it.
 */
package kd.opmc.pbs.business.domain.assessnode.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;

/**
 * 任务节点(activity) 实体操作服务
 *
 */
public class AssessNodeEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hbss_passessnode");

    public static AssessNodeEntityService getInstance() {
        return ServiceFactory.getService(AssessNodeEntityService.class);
    }

    /**
     * Keeps only rows whose enable field equals "1", fetches just id, number, name and index, and
     * sorts them by ascending id.
     */
    public DynamicObject[] queryActivityNode() {
        return HELPER.query("id,number,name,index", new QFilter[]{new QFilter("enable", "=", "1")}, "id asc");
    }
}
