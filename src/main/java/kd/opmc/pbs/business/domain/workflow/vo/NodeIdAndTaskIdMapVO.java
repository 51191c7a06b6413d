/*
 * Pairs a list of node ids with a map from task id to node id. Both are stored and returned as the
 * caller's own objects, without copying.
 */
package kd.opmc.pbs.business.domain.workflow.vo;

import java.util.List;
import java.util.Map;

/**
 * @DESCRIPTION 撤回节点Id，相关角色map
 **/
public class NodeIdAndTaskIdMapVO {

    /**
     * 待撤回的节点Ids
     */
    private List<Long> nodeId;

    /**
     * 任务Id对应节点ID
     */
    private Map<Long, Long> taskNodeIdMap;

    /**
     * Neither argument is checked, so either may be null.
     */
    public NodeIdAndTaskIdMapVO(List<Long> nodeId, Map<Long, Long> taskNodeIdMap) {
        this.nodeId = nodeId;
        this.taskNodeIdMap = taskNodeIdMap;
    }

    public List<Long> getNodeId() {
        return nodeId;
    }

    public void setNodeId(List<Long> nodeId) {
        this.nodeId = nodeId;
    }

    public Map<Long, Long> getTaskNodeIdMap() {
        return taskNodeIdMap;
    }

    public void setTaskNodeIdMap(Map<Long, Long> taskNodeIdMap) {
        this.taskNodeIdMap = taskNodeIdMap;
    }
}
