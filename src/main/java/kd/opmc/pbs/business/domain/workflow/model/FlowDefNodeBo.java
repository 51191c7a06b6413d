/*
 * Pairs one flow-definition node, held as a DynamicObject, with the collection of role objects
 * bound to that node. Nothing here enforces that the roles actually belong to the node, so the
 * caller must keep them in step.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FlowDefNodeBo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 节点动态对象
     */
    private DynamicObject flowdefNodeDyn;

    /**
     * 节点绑定角色动态对象集合
     */
    private DynamicObjectCollection flowdefRoleDynColl;

    /**
     * Null until setFlowdefNodeDyn is called. The object is returned as held.
     */
    public DynamicObject getFlowdefNodeDyn() {
        return flowdefNodeDyn;
    }

    public void setFlowdefNodeDyn(DynamicObject flowdefNodeDyn) {
        this.flowdefNodeDyn = flowdefNodeDyn;
    }

    /**
     * Returns the role collection as set, or null if it was never set. Changes made to it are seen
     * by every holder of this object.
     */
    public DynamicObjectCollection getFlowdefRoleDynColl() {
        return flowdefRoleDynColl;
    }

    public void setFlowdefRoleDynColl(DynamicObjectCollection flowdefRoleDynColl) {
        this.flowdefRoleDynColl = flowdefRoleDynColl;
    }
}
