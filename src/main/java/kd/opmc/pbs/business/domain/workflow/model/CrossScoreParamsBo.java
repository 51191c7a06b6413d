/*
 * Carries the input for cross-organisation scoring: the role details, a two-level map of assigned
 * evaluation-object indicators, and the flow node definition id. Every field is null until its
 * setter is called.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 跨组织评分入参bo
 *
 */
public class CrossScoreParamsBo implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * 跨组织角色信息
     */
    private List<CrossScoreRoleBo> crossScoreRoleBo;

    /**
     * 分配的考核对象指标
     */
    private Map<Long, Map<Long, Long>> actEvaObjIndMap;
    /**
     * 流程节点定义id
     */
    private Long nodeDefId;


    /**
     * Returns the list as held. Each entry is a CrossScoreRoleBo, and no order or duplicate check
     * is applied here.
     */
    public List<CrossScoreRoleBo> getCrossScoreRoleBo() {
        return crossScoreRoleBo;
    }

    public void setCrossScoreRoleBo(List<CrossScoreRoleBo> crossScoreRoleBo) {
        this.crossScoreRoleBo = crossScoreRoleBo;
    }

    /**
     * A map of Long keys to inner Long-to-Long maps, returned without copying. Changes made
     * through it change this object.
     */
    public Map<Long, Map<Long, Long>> getActEvaObjIndMap() {
        return actEvaObjIndMap;
    }

    public void setActEvaObjIndMap(Map<Long, Map<Long, Long>> actEvaObjIndMap) {
        this.actEvaObjIndMap = actEvaObjIndMap;
    }

    /**
     * Boxed Long, so it is null until set. Unboxing it before then throws a NullPointerException.
     */
    public Long getNodeDefId() {
        return nodeDefId;
    }

    public void setNodeDefId(Long nodeDefId) {
        this.nodeDefId = nodeDefId;
    }
}
