/*
 * Gathers the inputs for one handler call into a serializable value. It holds a list of Long ids,
 * an array of DynamicObject records, a role and a node object, lists of position and organization
 * ids, and a replace flag. Nothing is checked or derived; every value is stored and returned by
 * reference.
 */
package kd.opmc.pbs.business.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class HandlerParamsBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> flowRuProcIds;

    /**
     * The array is kept as passed, so later writes to its slots by the caller are seen here, and
     * nothing ties its length to flowRuProcIds.
     */
    private DynamicObject[] ruProcDyns;

    private DynamicObject flowDefRole;

    private List<Long> positionIdList;

    private List<Long> orgIdList;

    /**
     * False until setReplace is called.
     */
    private boolean isReplace;

    private DynamicObject flowDefNode;


    public List<Long> getFlowRuProcIds() {
        return flowRuProcIds;
    }

    public void setFlowRuProcIds(List<Long> flowRuProcIds) {
        this.flowRuProcIds = flowRuProcIds;
    }

    public DynamicObject getFlowDefRole() {
        return flowDefRole;
    }

    public void setFlowDefRole(DynamicObject flowDefRole) {
        this.flowDefRole = flowDefRole;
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

    public void setReplace(boolean replace) {
        isReplace = replace;
    }

    public DynamicObject[] getRuProcDyns() {
        return ruProcDyns;
    }

    public void setRuProcDyns(DynamicObject[] ruProcDyns) {
        this.ruProcDyns = ruProcDyns;
    }

    public DynamicObject getFlowDefNode() {
        return flowDefNode;
    }

    public void setFlowDefNode(DynamicObject flowDefNode) {
        this.flowDefNode = flowDefNode;
    }
}
