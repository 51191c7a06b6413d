/*
 * Reads process definitions of entity pbs_flowdefproc by id, either as fully loaded objects or as
 * queries limited to chosen fields. getCrossNodesByFlowDefId loads one definition through a static
 * instance of this same service and collects the ids of its nodeentry rows flagged crossscore.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowDefProcEntityService extends OpmcEntityService {

    /**
     * Obtained from ServiceFactory when the class initialises; only getCrossNodesByFlowDefId uses
     * it, for loadSingle.
     */
    private static final FlowDefProcEntityService FLOW_DEF_PROC_ENTITY_SERVICE = FlowDefProcEntityService.getInstance();

    public static FlowDefProcEntityService getInstance() {
        return ServiceFactory.getService(FlowDefProcEntityService.class);
    }

    private final static HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowdefproc");

    /**
     * 获取业务实体的ServiceHelper对象，用此对象处理业务实体相关逻辑，与重构业务实体无关。
     */
    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] getFlowDefProc(List<Long> ids) {
        QFilter filter = new QFilter("id", "in", ids);
        return HELPER.loadDynamicObjectArray(filter);
    }

    public DynamicObject getFlowDefProc(Long flowDef) {
        QFilter filter = new QFilter("id", "=", flowDef);
        return HELPER.loadDynamicObject(filter);
    }

    public DynamicObject[] getFlowDef(List<Long> flowDefId){
        QFilter filter = new QFilter("id", "in", flowDefId);
        // Returns only id and workflowtype for each definition, which is lighter than the full
        // load in getFlowDefProc.
        return HELPER.query("id,workflowtype", filter);
    }

    public DynamicObject getFlowDefProcByPkValue(Long pkValue) {
        QFilter filter = new QFilter("id", "=", pkValue);
        // Selects the id plus the seq, nodename, nodetype and crossscore fields of each nodeentry
        // row; no other fields are read.
        return HELPER.queryOne(
                "id, nodeentry,nodeentry.seq,nodeentry.nodename, " + "nodeentry.nodetype," + "nodeentry.crossscore",
                filter);
    }

    /**
     * 根据flowDefId的获取所有的跨Score节点
     *
     * @param flowDefId 流程定义Id
     * @return 返回结果为nodeDefId
     */
    public List<Long> getCrossNodesByFlowDefId(Long flowDefId) {
        // An empty list is returned when no row is flagged; the capacity of 10 is only an initial
        // size.
        List<Long> crossNodeList = new ArrayList<>(10);
        DynamicObject flowDef = FLOW_DEF_PROC_ENTITY_SERVICE.loadSingle(flowDefId);
        DynamicObjectCollection nodeDefList = flowDef.getDynamicObjectCollection("nodeentry");
        for (DynamicObject nodeDef : nodeDefList) {
            if (nodeDef.getBoolean("crossscore")) {
                // Collects the row's own id, in nodeentry order.
                crossNodeList.add(nodeDef.getLong("id"));
            }
        }
        return crossNodeList;
    }
}
