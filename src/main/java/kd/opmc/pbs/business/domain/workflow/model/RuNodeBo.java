/*
 * Describes one run-time node by id, status, numeric type and the ids of its tasks. RuNodeTaskBo
 * collects a list of these. Unlike most holders in this package, it is not Serializable.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;

public class RuNodeBo {
    private Long ruNodeId;
    /**
     * Typed as FlowRuNodeStatusEnum rather than a string, unlike the status fields in FlowParamBo.
     */
    private FlowRuNodeStatusEnum nodeStatus;
    private Long nodeType;
    /**
     * Holds ids only, not task records, and is null until set.
     */
    private List<Long> ruTaskIdList;

    public Long getRuNodeId() {
        return ruNodeId;
    }

    public void setRuNodeId(Long ruNodeId) {
        this.ruNodeId = ruNodeId;
    }

    public List<Long> getRuTaskIdList() {
        return ruTaskIdList;
    }

    public void setRuTaskIdList(List<Long> ruTaskIdList) {
        this.ruTaskIdList = ruTaskIdList;
    }

    public FlowRuNodeStatusEnum getNodeStatus() {
        return nodeStatus;
    }

    public void setNodeStatus(FlowRuNodeStatusEnum nodeStatus) {
        this.nodeStatus = nodeStatus;
    }

    public Long getNodeType() {
        return nodeType;
    }

    public void setNodeType(Long nodeType) {
        this.nodeType = nodeType;
    }
}
