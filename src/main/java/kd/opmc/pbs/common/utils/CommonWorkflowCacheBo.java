/*
 * Cache entry for one workflow: its row, its definition, its role definitions by id, and the last
 * access time in milliseconds that decides eviction. Fields start null and are filled only through
 * the setters.
 */
package kd.opmc.pbs.common.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 流程缓存对象 (value of WorkFlowRuConstants.WORKFLOW_MAP)
 */
public class CommonWorkflowCacheBo {

    private DynamicObject workflow;

    private DynamicObject flowDef;

    /**
     * Map<角色定义id, 角色定义>; null until set.
     */
    private Map<Long, DynamicObject> flowRoleDefMap;

    /**
     * 最后访问时间（毫秒）; null until set, and such an entry is never evicted.
     */
    private Long lastVistedTime;

    public DynamicObject getWorkflow() {
        return workflow;
    }

    public void setWorkflow(DynamicObject workflow) {
        this.workflow = workflow;
    }

    public DynamicObject getFlowDef() {
        return flowDef;
    }

    public void setFlowDef(DynamicObject flowDef) {
        this.flowDef = flowDef;
    }

    /**
     * Returns the stored map itself, so additions made through it change the cached entry.
     */
    public Map<Long, DynamicObject> getFlowRoleDefMap() {
        return flowRoleDefMap;
    }

    public void setFlowRoleDefMap(Map<Long, DynamicObject> flowRoleDefMap) {
        this.flowRoleDefMap = flowRoleDefMap;
    }

    public Long getLastVistedTime() {
        return lastVistedTime;
    }

    public void setLastVistedTime(Long lastVistedTime) {
        this.lastVistedTime = lastVistedTime;
    }
}
