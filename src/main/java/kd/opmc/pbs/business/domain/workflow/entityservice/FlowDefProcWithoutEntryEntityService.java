/*
 * Loads process definitions of entity pbs_flowdefproc_new, a separate entity from the
 * pbs_flowdefproc used by FlowDefProcEntityService, through one static HRBaseServiceHelper that
 * getServiceHelper also hands to the base class.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowDefProcWithoutEntryEntityService extends OpmcEntityService {


    private final static HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowdefproc_new");

    public static FlowDefProcWithoutEntryEntityService getInstance() {
        return ServiceFactory.getService(FlowDefProcWithoutEntryEntityService.class);
    }

    /**
     * 获取业务实体的ServiceHelper对象，用此对象处理业务实体相关逻辑，与重构业务实体无关。
     */
    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] getFlowDefProcWithoutEntry(List<Long> ids) {
        // Matches by the id list and returns a fully loaded object for each id found.
        QFilter filter = new QFilter("id", "in", ids);
        return HELPER.loadDynamicObjectArray(filter);
    }
}
