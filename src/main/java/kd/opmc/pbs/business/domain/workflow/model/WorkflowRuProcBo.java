/*
 * Serializable holder for one run-time process: the workflow record, the flow definition record,
 * the run-time process record and the FlowRuNodeBo tree beneath it, which nests FlowRuRoleBo
 * entries and their task records. Nothing here keeps the three records consistent with one another
 * or with the tree.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class WorkflowRuProcBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObject workflowDyn;
    private DynamicObject flowdefDyn;
    private DynamicObject flowruproc;
    /**
     * Top level of the node, role and task tree, null until set.
     */
    private List<FlowRuNodeBo> flowRuNodeBoList;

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

    public DynamicObject getFlowruproc() {
        return flowruproc;
    }

    public void setFlowruproc(DynamicObject flowruproc) {
        this.flowruproc = flowruproc;
    }

    public List<FlowRuNodeBo> getFlowRuNodeBoList() {
        return flowRuNodeBoList;
    }

    public void setFlowRuNodeBoList(List<FlowRuNodeBo> flowRuNodeBoList) {
        this.flowRuNodeBoList = flowRuNodeBoList;
    }
}
