/*
 * Serializable parameter holder that bundles three run-time record collections (node, role and
 * task) with status strings, an operation type, a remark, several ids and two flags, so one object
 * can carry them through a workflow step. Callers fill it with setters and read it with getters.
 * No method checks or links the values, and each setter stores the passed reference as it is
 * rather than a copy.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FlowParamBo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Starts as an empty collection, so the getter returns a usable collection until a setter
     * replaces it. The same holds for the role and task collections below, but a setter given null
     * makes its getter return null.
     */
    private DynamicObjectCollection ruNodeColl = new DynamicObjectCollection();
    private DynamicObjectCollection ruRoleColl = new DynamicObjectCollection();
    private DynamicObjectCollection ruTaskColl = new DynamicObjectCollection();
    /**
     * The status fields are free strings with no check on their values, and each is null until
     * set.
     */
    private String procStatus;
    private String remark;
    private String nodeStatus;
    private String roleStatus;
    private String taskStatus;
    private String opType;
    /**
     * The ids are boxed and null until set, so unboxing one that was never assigned throws
     * NullPointerException.
     */
    private Long ruProcId;
    private Long currentNodeId;
    private Long ruRoleId;
    /**
     * Null by default, not an empty list, unlike the three collections above.
     */
    private List<Long> taskIds;
    /**
     * Boxed and defaulted to false, but the setter accepts null, so unboxing getRollbackNode's
     * result after setRollbackNode(null) throws NullPointerException.
     */
    private Boolean isRollbackNode = false;

    public Boolean getCurrentNode() {
        return isCurrentNode;
    }

    public void setCurrentNode(Boolean currentNode) {
        isCurrentNode = currentNode;
    }

    /**
     * Although declared after its accessors, this initializer still runs with the other field
     * initializers at construction, so the flag reads false before any setter call.
     */
    private Boolean isCurrentNode=false;

    public DynamicObjectCollection getRuNodeColl() {
        return ruNodeColl;
    }

    public void setRuNodeColl(DynamicObjectCollection ruNodeColl) {
        this.ruNodeColl = ruNodeColl;
    }

    public DynamicObjectCollection getRuRoleColl() {
        return ruRoleColl;
    }

    public void setRuRoleColl(DynamicObjectCollection ruRoleColl) {
        this.ruRoleColl = ruRoleColl;
    }

    public DynamicObjectCollection getRuTaskColl() {
        return ruTaskColl;
    }

    public void setRuTaskColl(DynamicObjectCollection ruTaskColl) {
        this.ruTaskColl = ruTaskColl;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getProcStatus() {
        return procStatus;
    }

    public void setProcStatus(String procStatus) {
        this.procStatus = procStatus;
    }

    public String getNodeStatus() {
        return nodeStatus;
    }

    public void setNodeStatus(String nodeStatus) {
        this.nodeStatus = nodeStatus;
    }

    public String getRoleStatus() {
        return roleStatus;
    }

    public void setRoleStatus(String roleStatus) {
        this.roleStatus = roleStatus;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public Long getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Long currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public Long getRuRoleId() {
        return ruRoleId;
    }

    public void setRuRoleId(Long ruRoleId) {
        this.ruRoleId = ruRoleId;
    }

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public Long getRuProcId() {
        return ruProcId;
    }

    public void setRuProcId(Long ruProcId) {
        this.ruProcId = ruProcId;
    }

    public Boolean getRollbackNode() {
        return isRollbackNode;
    }

    public void setRollbackNode(Boolean rollbackNode) {
        isRollbackNode = rollbackNode;
    }
}
