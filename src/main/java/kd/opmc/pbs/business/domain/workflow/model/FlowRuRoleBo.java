/*
 * Leaf level of the tree: pairs a definition role record with its run-time role record and the
 * run-time task records under it. FlowRuNodeBo keeps a list of these.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class FlowRuRoleBo implements Serializable {
    private static final long serialVersionUID = 1L;
    private DynamicObject flowDefRole;
    private DynamicObject flowRuRole;
    /**
     * Holds raw task records rather than wrapper objects, and is null until set, so callers must
     * check it before iterating.
     */
    private List<DynamicObject> flowRuTaskList;

    public DynamicObject getFlowDefRole() {
        return flowDefRole;
    }

    public void setFlowDefRole(DynamicObject flowDefRole) {
        this.flowDefRole = flowDefRole;
    }

    public DynamicObject getFlowRuRole() {
        return flowRuRole;
    }

    public void setFlowRuRole(DynamicObject flowRuRole) {
        this.flowRuRole = flowRuRole;
    }

    public List<DynamicObject> getFlowRuTaskList() {
        return flowRuTaskList;
    }

    public void setFlowRuTaskList(List<DynamicObject> flowRuTaskList) {
        this.flowRuTaskList = flowRuTaskList;
    }
}
