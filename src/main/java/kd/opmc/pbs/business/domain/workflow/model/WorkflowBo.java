/*
 * Serializable holder for the definition side of a workflow: the workflow record, its flow
 * definition record, a list of FlowDefNodeBo entries and a setting mode string. It carries no
 * run-time data, whereas WorkflowRuProcBo holds the same two records plus a run-time process and
 * its node tree.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class WorkflowBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObject workflowDyn;
    private DynamicObject flowdefDyn;
    /**
     * Null until set, and the setter keeps the caller's list, so changes to that list show here.
     */
    private List<FlowDefNodeBo> flowdefNodeBoList;
    /**
     * Plain string with no check limiting its values.
     */
    private String settingMode;

    public DynamicObject getWorkflowDyn() {
        return workflowDyn;
    }

    public void setWorkflowDyn(DynamicObject workflowDyn) {
        this.workflowDyn = workflowDyn;
    }

    public DynamicObject getFlowdefDyn() {
        return flowdefDyn;
    }

    public void setFlowdefDyn(DynamicObject flowdefDyn) {
        this.flowdefDyn = flowdefDyn;
    }

    public List<FlowDefNodeBo> getFlowdefNodeBoList() {
        return flowdefNodeBoList;
    }

    public void setFlowdefNodeBoList(List<FlowDefNodeBo> flowdefNodeBoList) {
        this.flowdefNodeBoList = flowdefNodeBoList;
    }

    public String getSettingMode() {
        return settingMode;
    }

    public void setSettingMode(String settingMode) {
        this.settingMode = settingMode;
    }
}
