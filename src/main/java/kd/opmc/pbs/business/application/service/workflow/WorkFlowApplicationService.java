/*
 * Application-layer entry point for workflow records. Most methods pass straight through to a
 * shared WorkFlowDomainService. A few build parameter objects for the HR history-model services
 * that enable or disable, version and delete records. Two lookups try a temporary record first and
 * fall back to the regular one when that comes back empty. validatorFlowData collects flow ids
 * from an entry collection, loads workflows of the current flow's type plus that flow's latest
 * record, and hands all three to FlowDefProcApplicationService for checking. Four static service
 * references are resolved once when the class initialises and are shared by every instance.
 */
package kd.opmc.pbs.business.application.service.workflow;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisDisabledService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisVersionChangeService;
import kd.hr.hbp.business.domain.service.newhismodel.IHisDisabledService;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.WorkFlowDomainService;

/**
 * Holds no instance state, so every instance behaves alike and all work runs through the static
 * services declared below.
 */
public class WorkFlowApplicationService {
    private static final WorkFlowDomainService WORK_FLOW_DOMAIN_SERVICE = WorkFlowDomainService.getInstance();
    private static final FlowDefProcApplicationService FLOW_DEF_PROC_APPLICATION_SERVICE = FlowDefProcApplicationService.getInstance();

    private static final FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
    private static final FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = FlowRuProcApplicationService.getInstance();

    /**
     * Returns whatever ServiceFactory yields for this class rather than constructing a new
     * instance here.
     */
    public static WorkFlowApplicationService getInstance(){
        return ServiceFactory.getService(WorkFlowApplicationService.class);
    }

    /**
     * Wraps the single id in a one-element list inside HisBaseBo and passes the disabled flag
     * unchanged. A new HisDisabledService is created on each call, so nothing carries over between
     * calls.
     */
    public void disableOrEnableFlow(boolean disabled, long id, String entityNumber) {
        HisBaseBo hisBo = new HisBaseBo();
        hisBo.setEntityNumber(entityNumber);
        hisBo.setBoIdList(Collections.singletonList(id));
        HisEnableParamBo hisEnableParamBo = new HisEnableParamBo();
        hisEnableParamBo.setDisabled(disabled);
        hisEnableParamBo.setHisBaseBo(hisBo);
        // The effect date is the moment of the call, so the change is stamped with the current
        // time rather than a date chosen by the caller.
        hisEnableParamBo.setEffectDate(new Date());
        IHisDisabledService hisDisabledService = new HisDisabledService();
        hisDisabledService.disableOrEnableBo(hisEnableParamBo);
    }

    /**
     * Unlike the id-based overload, this one never touches the history-model service; it only
     * saves the given object, so any change must already be set on the object.
     */
    public void disableOrEnableFlow(DynamicObject flow) {
        WORK_FLOW_DOMAIN_SERVICE.save(flow);
    }

    /**
     * Every call requests the SAVE_VERSION operation with the atomic-transaction flag set. Only
     * effImmediately, the entity number and the records themselves vary between calls.
     */
    public HisResponse<VersionChangeRespData> hisVersionChange(DynamicObject[] hisDyns, String entityNumber, boolean effImmediately) {
        HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
        hisVersionParamBo.setEffImmediately(effImmediately);
        hisVersionParamBo.setAtomicTrans(true);
        hisVersionParamBo.setEntityNumber(entityNumber);
        hisVersionParamBo.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
        hisVersionParamBo.setHisDyns(hisDyns);
        return HisVersionChangeService.getInstance().hisVersionChange(hisVersionParamBo);
    }

    /**
     * Deletes one record by id through a HisModelController created for this call alone.
     */
    public void deleteBo(long id, String entityNumber) {
        HisModelController hisModelController = new HisModelController();
        HisBaseBo hisBaseBo = new HisBaseBo();
        hisBaseBo.setBoIdList(Collections.singletonList(id));
        hisBaseBo.setEntityNumber(entityNumber);
        hisModelController.deleteBo(hisBaseBo);
    }

    //校验工作流数据
    public boolean validatorFlowData(DynamicObjectCollection flowEntry, long flowId, List<CheckFlowBo> checkFlowBos) {
        // Takes the flowid of each entry row in order. Duplicates are kept, and an empty entry
        // gives an empty list.
        List<Long> flowIds = flowEntry.stream().map(f -> f.getLong("flowid")).collect(Collectors.toList());
        // The current workflow is read only for its workflowtype, which limits the candidate flows
        // loaded on the next line to that type.
        DynamicObject currentWorkflow = WORK_FLOW_DOMAIN_SERVICE.getWorkflowById(flowId);
        DynamicObject[] workflows = WORK_FLOW_DOMAIN_SERVICE.getWorkflowsByIdAndFlowType(flowIds, currentWorkflow.getString("workflowtype"));
        // The flow under check is compared in its newest form, the temporary record if one exists
        // and otherwise the saved one.
        DynamicObject workflow = getLastWorkflow(flowId);
        return FLOW_DEF_PROC_APPLICATION_SERVICE.validatorFlowData(workflows, workflow, checkFlowBos);
    }

    /**
     * Prefers the temporary record. When HRObjectUtils.isEmpty judges it empty, the method falls
     * back to getWorkflow. For example, if flow 7 has a temp record, that record is returned and
     * the saved one is never read.
     */
    public DynamicObject getLastWorkflow(long flowBoId) {
        DynamicObject workflow = this.getTempWorkflow(flowBoId);
        if (HRObjectUtils.isEmpty(workflow)) {
            workflow = this.getWorkflow(flowBoId);
        }
        return workflow;
    }

    public DynamicObject[] getWorkflows(List<Long> flowIds) {
        return WORK_FLOW_DOMAIN_SERVICE.getWorkflows(flowIds);
    }

    public DynamicObject[] getAllWorkflows(List<Long> flowIds) {
        return WORK_FLOW_DOMAIN_SERVICE.getAllWorkflows(flowIds);
    }

    public DynamicObject[] getWorkflowsByVid(List<Long> vids) {
        return WORK_FLOW_DOMAIN_SERVICE.getWorkflowsByVid(vids);
    }

    public DynamicObject[] getWorkflowsByVids(List<Long> vids) {
        return WORK_FLOW_DOMAIN_SERVICE.getWorkflowsByVids(vids);
    }

    public DynamicObject[] getPublishFlows(List<Long> flowIds) {
        return WORK_FLOW_DOMAIN_SERVICE.getPublishFlows(flowIds);
    }

    public DynamicObject getWorkflow(long flowId) {
        return WORK_FLOW_DOMAIN_SERVICE.getWorkflow(flowId);
    }

    public DynamicObject getTempWorkflow(long flowId) {
        return WORK_FLOW_DOMAIN_SERVICE.getTempWorkflow(flowId);
    }

    public DynamicObject getCurrentWorkflow(long flowId) {
        return WORK_FLOW_DOMAIN_SERVICE.getCurrentWorkflow(flowId);
    }

    public DynamicObject getCurrentTempWorkflow(long flowId) {
        return WORK_FLOW_DOMAIN_SERVICE.getCurrentTempWorkflow(flowId);
    }

    public DynamicObject[] getCurrentTempWorkflows(List<Long> flowIds) {
        return WORK_FLOW_DOMAIN_SERVICE.getCurrentTempWorkflows(flowIds);
    }

    public DynamicObject[] getCopyTempWorkflow(List<Long> flowIds) {
        return WORK_FLOW_DOMAIN_SERVICE.getCopyTempWorkflow(flowIds);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return WORK_FLOW_DOMAIN_SERVICE.generateEmptyDynamicObject();
    }

    public void deleteBackupFlows(List<Long> flowIds) {
        WORK_FLOW_DOMAIN_SERVICE.deleteBackupFlows(flowIds);
    }

    /**
     * Same fallback as getLastWorkflow, but it uses the "current" lookups: first
     * getCurrentTempWorkflow, then getCurrentWorkflow when the temp result is empty.
     */
    public DynamicObject getChangeLastWorkflow(long flowBoId) {
        DynamicObject workflow = this.getCurrentTempWorkflow(flowBoId);
        if (HRObjectUtils.isEmpty(workflow)) {
            workflow = this.getCurrentWorkflow(flowBoId);
        }
        return workflow;
    }

    public DynamicObject getWorkflowById(long flowId) {return WORK_FLOW_DOMAIN_SERVICE.getWorkflowById(flowId);}

    /**
     * Returns whatever the domain service's save returns for a single object.
     */
    public Object save(DynamicObject dynamicObject){
        return WORK_FLOW_DOMAIN_SERVICE.save(dynamicObject);
    }

    /**
     * The collection overload returns one result per saved object, as the domain service produces
     * them.
     */
    public Object[] save(DynamicObjectCollection dynamicObjects){
        return WORK_FLOW_DOMAIN_SERVICE.save(dynamicObjects);
    }

    public DynamicObject getWorkflowVersion(long flowId){
        return WORK_FLOW_DOMAIN_SERVICE.getWorkflowVersion(flowId);
    }

    /**
     * Reads task statuses from the run-time second domain service and returns a map keyed by task
     * id.
     */
    public Map<Long,String> queryTasksStatusByIds(List<Long> taskIds) {
        return FLOW_RU_SECOND_DOMAIN_SERVICE.queryTasksStatusByIds(taskIds);
    }

    public DynamicObject getSaveOrEffWorkflows(long flowId) {
        return WORK_FLOW_DOMAIN_SERVICE.getSaveOrEffWorkflows(flowId);
    }

    public DynamicObject[] loadWorkflows(Set<Long> workflowIds) {
        return WORK_FLOW_DOMAIN_SERVICE.loadWorkflows(workflowIds);
    }

    /**
     * Delegates to the run-time process application service, passing activity and
     * process-definition ids as boxed Longs, so null reaches it unchanged.
     */
    public DynamicObject[] haveInHandCompleteProcs(Long activityId, Long procDefId) {
        return FLOW_RU_PROC_APPLICATION_SERVICE.haveInHandCompleteProcs(activityId, procDefId);
    }
}
