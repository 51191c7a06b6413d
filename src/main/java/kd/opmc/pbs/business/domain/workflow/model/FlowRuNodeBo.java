/*
 * Pairs a definition node record with its run-time node record and the FlowRuRoleBo entries under
 * that node, forming the middle level of the node, role and task tree that WorkflowRuProcBo holds.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class FlowRuNodeBo implements Serializable {
    private static final long serialVersionUID = 1L;
    private DynamicObject flowDefNode;
    private DynamicObject flowRuNode;
    /**
     * Null until set, and each entry carries a role record pair with its own task list.
     */
    private List<FlowRuRoleBo> flowRuRoleBoList;

    public DynamicObject getFlowDefNode() {
        return flowDefNode;
    }

    public void setFlowDefNode(DynamicObject flowDefNode) {
        this.flowDefNode = flowDefNode;
    }

    public DynamicObject getFlowRuNode() {
        return flowRuNode;
    }

    public void setFlowRuNode(DynamicObject flowRuNode) {
        this.flowRuNode = flowRuNode;
    }

    public List<FlowRuRoleBo> getFlowRuRoleBoList() {
        return flowRuRoleBoList;
    }

    public void setFlowRuRoleBoList(List<FlowRuRoleBo> flowRuRoleBoList) {
        this.flowRuRoleBoList = flowRuRoleBoList;
    }
}
