/*
 * Carries the four ids for one handler lookup: the actual evaluation object, the evaluation node,
 * the indicator and the cross role. All four are boxed Long, so any of them may be null; the
 * constructor sets them together and each has a setter for later change.
 */
package kd.opmc.pbs.business.domain.workflow.dto;

public class QueryHandlerDTO {

    // 实际考核对象
    private Long actEvalObjId;
    // 考核节点
    private Long nodeId;
    // 指标ID
    private Long indicatorId;
    // 交叉角色ID
    private Long crossId;

    /**
     * Argument order is evaluation object, node, indicator, cross role, all of type Long, so two
     * swapped arguments still compile and go unnoticed.
     */
    public QueryHandlerDTO(Long actEvalObjId, Long nodeId, Long indicatorId, Long crossId) {
        this.actEvalObjId = actEvalObjId;
        this.nodeId = nodeId;
        this.indicatorId = indicatorId;
        this.crossId = crossId;
    }

    public Long getActEvalObjId() {
        return actEvalObjId;
    }

    public void setActEvalObjId(Long actEvalObjId) {
        this.actEvalObjId = actEvalObjId;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }

    public Long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(Long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public Long getCrossId() {
        return crossId;
    }

    public void setCrossId(Long crossId) {
        this.crossId = crossId;
    }
}
