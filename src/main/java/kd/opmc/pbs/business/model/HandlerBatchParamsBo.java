/*
 * Gathers one batch of inputs into a serializable value. It holds a single role and a single node
 * DynamicObject, a list of role objects, a Long-keyed map of further objects, lists of position
 * and organization ids, and a replace flag. There is no logic: each field is set and read through
 * its accessor with no checks, and the lists and the map are kept by reference, not copied.
 */
package kd.opmc.pbs.business.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class HandlerBatchParamsBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObject flowDefRole;

    private List<DynamicObject> flowRuRoles;

    /**
     * Keys are Longs whose meaning is set by the code that fills the map; a key that is absent
     * gives null from get.
     */
    private Map<Long, DynamicObject> ruRoleProcMap;

    private List<Long> positionIdList;

    private List<Long> orgIdList;

    private DynamicObject flowDefNode;

    private boolean isReplace;

    public List<DynamicObject> getFlowRuRoles() {
        return flowRuRoles;
    }

    public void setFlowRuRoles(List<DynamicObject> flowRuRoles) {
        this.flowRuRoles = flowRuRoles;
    }

    public Map<Long, DynamicObject> getRuRoleProcMap() {
        return ruRoleProcMap;
    }

    public void setRuRoleProcMap(Map<Long, DynamicObject> ruRoleProcMap) {
        this.ruRoleProcMap = ruRoleProcMap;
    }

    public List<Long> getPositionIdList() {
        return positionIdList;
    }

    public void setPositionIdList(List<Long> positionIdList) {
        this.positionIdList = positionIdList;
    }

    public List<Long> getOrgIdList() {
        return orgIdList;
    }

    public void setOrgIdList(List<Long> orgIdList) {
        this.orgIdList = orgIdList;
    }

    public boolean isReplace() {
        return isReplace;
    }

    /**
     * Assigns without this because the parameter is named replace; the flag is false until set.
     */
    public void setReplace(boolean replace) {
        isReplace = replace;
    }

    public DynamicObject getFlowDefRole() {
        return flowDefRole;
    }

    public void setFlowDefRole(DynamicObject flowDefRole) {
        this.flowDefRole = flowDefRole;
    }

    public DynamicObject getFlowDefNode() {
        return flowDefNode;
    }

    public void setFlowDefNode(DynamicObject flowDefNode) {
        this.flowDefNode = flowDefNode;
    }
}
