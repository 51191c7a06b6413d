/*
 * Gives the application layer access to process definitions and their nodes. It saves definitions
 * with their items, validates scheme data, initialises nodes, loads definitions and grouped nodes,
 * maps persons to users, and creates empty definition and node objects. All of the work is done by
 * one domain service held in a static field. That service is obtained once when the class loads
 * and shared by every instance, so the class itself holds no state.
 */
package kd.opmc.pbs.business.application.service.workflow;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.model.FlowDefProcBo;
import kd.opmc.pbs.business.model.FlowDefProcItemBo;

/**
 * 流程定义相关应用服务
 *
 */
public class FlowDefProcApplicationService {

    /**
     * 流程定义业务服务
     */
    private static final FlowDefProcDomainService FLOW_DEF_PROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();

    /**
     * 获取 FlowDefProcApplicationService 实例
     */
    public static FlowDefProcApplicationService getInstance() {
        return ServiceFactory.getService(FlowDefProcApplicationService.class);
    }

    /**
     * 保存流程定义和流程定义节点
     */
    public List<Long> saveFlowDefProc(List<FlowDefProcItemBo> flowDefProcItems) {
        return FLOW_DEF_PROC_DOMAIN_SERVICE.saveFlowDefProc(flowDefProcItems);
    }


    /**
     * 校验方案数据
     */
    public boolean validatorFlowData(DynamicObject[] workflows, DynamicObject workflow, List<CheckFlowBo> errorFlowData) {
        // The caller's errorFlowData list itself is handed over, not a copy, so any entries the
        // domain service adds to it are visible to the caller afterwards.
        return FLOW_DEF_PROC_DOMAIN_SERVICE.validatorFlowData(workflows, workflow, errorFlowData);
    }


    /**
     * 初始化流程定义节点
     */
    public void initFlowNode(List<FlowDefProcBo> newFlowDefProc, List<FlowDefProcItemBo> newFlowDefProcItem, List<Long> newDefProcs) {
        // Returns nothing, so any results reach the caller only through the three lists it passes
        // in, which are forwarded as the same objects.
        FLOW_DEF_PROC_DOMAIN_SERVICE.initFlowNode(newFlowDefProc, newFlowDefProcItem, newDefProcs);
    }

    public DynamicObject[] getFlowDefProcWithoutEntry(List<Long> newDefProcs) {
        return FLOW_DEF_PROC_DOMAIN_SERVICE.getFlowDefProcWithoutEntry(newDefProcs);
    }


    public Map<Long, List<DynamicObject>> getFlowDefNode(List<Long> defIds) {
        // The map is keyed by Long, with a list of node objects per key, exactly as the domain
        // service builds it.
        return FLOW_DEF_PROC_DOMAIN_SERVICE.getFlowDefNode(defIds);
    }

    public void saveProcAndNode(DynamicObjectCollection newFlowDefs, DynamicObjectCollection newNodes) {
        FLOW_DEF_PROC_DOMAIN_SERVICE.saveProcAndNode(newFlowDefs, newNodes);
    }

    public Map<Long, Long> getUserIdsByPersonIds(List<Long> personIds) {
        return FLOW_DEF_PROC_DOMAIN_SERVICE.getUserIdsByPersonIds(personIds);
    }

    public DynamicObject generateDefProcEmptyDynamicObject() {
        return FLOW_DEF_PROC_DOMAIN_SERVICE.generateDefProcEmptyDynamicObject();
    }

    public DynamicObject generateDefNodeEmptyDynamicObject() {
        return FLOW_DEF_PROC_DOMAIN_SERVICE.generateDefNodeEmptyDynamicObject();
    }
}
