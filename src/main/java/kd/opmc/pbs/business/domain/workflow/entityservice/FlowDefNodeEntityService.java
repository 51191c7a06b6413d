/*
 * Reads node definitions of entity pbs_flowdefnode through one shared HRBaseServiceHelper,
 * matching id or the defproc field with "in" for lists and "=" for single values, and returns
 * fully loaded objects. getAllNodeDefByWorkflowId takes another path: it goes from a workflow to
 * its process definition through the two entity services held in static fields, and returns that
 * definition's nodeentry rows.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowDefNodeEntityService extends OpmcEntityService {


    /**
     * Bound to pbs_flowdefnode and shared by every instance; it is also what getServiceHelper
     * hands to the base class.
     */
    private final static HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowdefnode");
    private final static WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = WorkFlowEntityService.getInstance();
    private final static FlowDefProcEntityService FLOW_DEF_PROC_ENTITY_SERVICE = FlowDefProcEntityService.getInstance();

    public static FlowDefNodeEntityService getInstance() {
        return ServiceFactory.getService(FlowDefNodeEntityService.class);
    }

    /**
     * 获取业务实体的ServiceHelper对象，用此对象处理业务实体相关逻辑，与重构业务实体无关。
     */
    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] getFlowDefNode(List<Long> ids) {
        QFilter pkFilter = new QFilter("id", "in", ids);
        return HELPER.loadDynamicObjectArray(pkFilter);
    }

    /**
     * Matches nodes by their defproc reference, so the result holds every node of all the given
     * process definitions.
     */
    public DynamicObject[] getFlowDefNodeByDefProcId(List<Long> defProcId) {
        QFilter defProcFilter = new QFilter("defproc", "in", defProcId);
        return HELPER.loadDynamicObjectArray(defProcFilter);
    }

    public DynamicObject[] getFlowDefNodeByDefProcId(Long defProcId) {
        QFilter defProcFilter = new QFilter("defproc", "=", defProcId);
        return HELPER.loadDynamicObjectArray(defProcFilter);
    }

    public DynamicObject getFlowDefNode(Long pkValue) {
        QFilter filter = new QFilter("id", "=", pkValue);
        return HELPER.loadDynamicObject(filter);
    }

    /**
     * Builds the same id "in" filter and load as getFlowDefNode(List).
     */
    public DynamicObject[] batchGetFlowDefNode(List<Long> defNodeIdList) {
        QFilter filter = new QFilter("id", "in", defNodeIdList);
        return HELPER.loadDynamicObjectArray(filter);
    }

    /**
     * 根据工作流id获取所有节点定义
     *
     * @param workflowId 工作流id
     * @return 节点定义
     */
    public DynamicObjectCollection getAllNodeDefByWorkflowId(Long workflowId) {
        DynamicObject workFlow = WORK_FLOW_ENTITY_SERVICE.loadSingle(workflowId);
        // Assumes the workflow has at least one entryentity row; only the first row's flowdefproc
        // is followed, and any further rows are ignored.
        Long flowDefId = workFlow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
        DynamicObject flowDef = FLOW_DEF_PROC_ENTITY_SERVICE.loadSingle(flowDefId);
        // These rows come from the process definition's nodeentry, not from pbs_flowdefnode as
        // queried through HELPER.
        DynamicObjectCollection nodeDefColl = flowDef.getDynamicObjectCollection("nodeentry");
        return nodeDefColl;
    }

}
