/*
 * Domain-layer entry point for workflow records linked to flows, backed by a single static
 * WorkFlowEntityService. Almost every method forwards its arguments unchanged and returns what the
 * entity service returns. Only loadWorkflows and getAllHisWorkFlowByBoids build their own
 * QFilters, both keyed on boid and split by the iscurrentversion flag. Callers get the shared
 * instance from ServiceFactory through getInstance.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;

/**
 * 流程与工作流关系实体domain service
 */
public class WorkFlowDomainService {

    /**
     * Every method below uses this one entity service; none of them keeps state of its own.
     */
    private static final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = WorkFlowEntityService.getInstance();

    public  static WorkFlowDomainService getInstance() {
        return ServiceFactory.getService(WorkFlowDomainService.class);
    }

    /**
     * The list-taking lookups pass the caller's list straight through, with no null or empty check
     * at this layer.
     */
    public DynamicObject[] getWorkflows(List<Long> flowIds) {
        return WORK_FLOW_ENTITY_SERVICE.getWorkflows(flowIds);
    }
    
    public DynamicObject[] getAllWorkflows(List<Long> flowIds){
        return WORK_FLOW_ENTITY_SERVICE.getAllWorkflows(flowIds);
    }
    
    public DynamicObject[] getWorkflowsByVid(List<Long> vids){
        return WORK_FLOW_ENTITY_SERVICE.getWorkflowsByVid(vids);
    }
    
    public DynamicObject[] getWorkflowsByVids(List<Long> vids){
        return WORK_FLOW_ENTITY_SERVICE.getWorkflowsByVids(vids);
    }

    public DynamicObject[] getPublishFlows(List<Long> flowIds) {
        return WORK_FLOW_ENTITY_SERVICE.getPublishFlows(flowIds);
    }

    public DynamicObject getWorkflow(long flowId) {
        return WORK_FLOW_ENTITY_SERVICE.getWorkflow(flowId);
    }

    public DynamicObject getTempWorkflow(long flowId) {
        return WORK_FLOW_ENTITY_SERVICE.getTempWorkflow(flowId);
    }

    public DynamicObject getCurrentWorkflow(long flowId) {
        return WORK_FLOW_ENTITY_SERVICE.getCurrentWorkflow(flowId);
    }

    public DynamicObject getCurrentTempWorkflow(long flowId) {
        return WORK_FLOW_ENTITY_SERVICE.getCurrentTempWorkflow(flowId);
    }

    public DynamicObject[] getCurrentTempWorkflows(List<Long> flowIds) {
        return WORK_FLOW_ENTITY_SERVICE.getCurrentTempWorkflows(flowIds);
    }

    public DynamicObject[] getCopyTempWorkflow(List<Long> flowIds) {
        return WORK_FLOW_ENTITY_SERVICE.getCopyTempWorkflow(flowIds);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return WORK_FLOW_ENTITY_SERVICE.generateEmptyDynamicObject();
    }

    public void deleteBackupFlows(List<Long> flowIds) {
        WORK_FLOW_ENTITY_SERVICE.deleteBackupFlows(flowIds);
    }

    /**
     * 查询工作流主键-查获取当前版本
     */
    public DynamicObject getWorkflowById(long flowId) {
        return WORK_FLOW_ENTITY_SERVICE.getWorkflowById(flowId);
    }

    /**
     * 获取流程关联的暂存态流程或当前版本流程
     * @param flowId 流程主键
     */
    public DynamicObject getSaveOrEffWorkflows(long flowId){
        return WORK_FLOW_ENTITY_SERVICE.getSaveOrEffWorkflows(flowId);
    }

    /**
     * @description: 保存DynamicObject对象
     */
    public Object save(DynamicObject dynamicObject) {
        return WORK_FLOW_ENTITY_SERVICE.save(dynamicObject);
    }

    /**
     * @description: 保存DynamicObject对象
     */
    public Object[] save(DynamicObjectCollection dynamicObjects) {
        return WORK_FLOW_ENTITY_SERVICE.save(dynamicObjects);
    }

    /**
     * @description: 根据工作流查询并判断是否存在暂存或者已经启用状态的流程
     */
    public DynamicObject getWorkflowVersion(long flowId) {
        return WORK_FLOW_ENTITY_SERVICE.getWorkflowVersion(flowId);
    }

    /**
     * 根据流程ID集合和流程类型获取工作流列表
     * @param flowIds 流程ID列表
     * @param flowType 流程类型
     * @return DynamicObject数组
     */
    public DynamicObject[] getWorkflowsByIdAndFlowType(List<Long> flowIds, String flowType) {
        return WORK_FLOW_ENTITY_SERVICE.getWorkflowsByIdAndFlowType(flowIds, flowType);
    }
    
    /**
     * Despite the parameter name, the ids are matched against boid, not id. Only rows whose
     * iscurrentversion is "1" are returned, loaded as full objects.
     */
    public DynamicObject[] loadWorkflows(Set<Long> workflowIds) {
        // Both conditions are combined with and(), so a row must be the current version and have a
        // listed boid.
        QFilter qFilter = new QFilter("iscurrentversion", QCP.equals, "1").and("boid", QCP.in, workflowIds);
        return WORK_FLOW_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * This is the counterpart of loadWorkflows for past versions: it returns iscurrentversion "0"
     * rows for the given boids, minus those whose hisversion is COPYTEMP.
     */
    public DynamicObject[] getAllHisWorkFlowByBoids(List<Long> boids) {
        // For example, a boid with one current version and two older ones, one of them marked
        // COPYTEMP, yields a single row.
        QFilter qFilter = new QFilter("iscurrentversion", QCP.equals, "0").and("boid", QCP.in, boids).and("hisversion", QCP.not_equals, "COPYTEMP");
        // Only id and name are selected, so any other property read from these objects has no
        // loaded value.
        return WORK_FLOW_ENTITY_SERVICE.queryOriginalArray("id,name", new QFilter[]{qFilter});
    }

}
