/*
 * Reads role definitions of entity pbs_flowdefrole. It looks them up either by primary key through
 * the inherited loadSingle and loadDynamicObjectArray, or by the defnode field through the
 * inherited query with a fixed field list; instances come from ServiceFactory.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowDefRoleEntityService extends OpmcEntityService {


    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowdefrole");

    /**
     * 获取业务实体的ServiceHelper对象，用此对象处理业务实体相关逻辑，与重构业务实体无关。
     */
    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public static FlowDefRoleEntityService getInstance() {
        return ServiceFactory.getService(FlowDefRoleEntityService.class);
    }

    public DynamicObject queryRoleDefByPk(Long pkValue) {
        return loadSingle(pkValue);
    }

    public DynamicObject[] queryRoleDefByPks(Long[] pkValues) {
        return loadDynamicObjectArray(pkValues);
    }

    public DynamicObject[] getDefRoleByDefNodeId(Long nodeId) {
        QFilter filter = new QFilter("defnode", "=", nodeId);
        // For a single node the selection carries roleweight and turnoversort as well as id and
        // reviewercanedit.
        return query("id, roleweight,reviewercanedit,turnoversort", filter);
    }

    public DynamicObject[] getDefRoleByDefNodeIds(List<Long> nodeIds) {
        QFilter filter = new QFilter("defnode", "in", nodeIds);
        // The list variant drops roleweight and turnoversort but selects defnode, so callers can
        // tell which node each row belongs to.
        return query("id,reviewercanedit,defnode", filter);
    }

}
