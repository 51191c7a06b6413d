/*
 * Request row for a batch handler change. It names a task-indicator pair, the role definition, the
 * assessed or interviewed object and the process type, and it carries every handler the change
 * applies to. All fields are plain mutable state with no checks.
 */
package kd.opmc.pbs.business.domain.workflow.dto;

import java.util.List;

/**
 * One task-indicator pair of a batch handler change. workFlowType is the ruProc workflowtype
 * ("1" 指标制定, "2" 评估, "3" 面谈). Equality is identity.
 */
public class AssignHandlerParamDTO {

    // 请求行ID
    private Long id;
    // 角色定义ID
    private Long roleId;
    // 任务ID
    private Long taskId;
    // 指标ID
    private Long indicatorId;
    // 实际考核对象（或面谈对象）
    private Long actevaObj;
    // 流程类型
    private String workFlowType;
    // 处理人ID集合
    private List<Long> handlerIds;
    // 操作类型
    private Short handType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRoleId() {
        return roleId;
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(Long indicatorId) {
        this.indicatorId = indicatorId;
    }

    /**
     * Holds the interview object rather than the assessed one when the row belongs to an interview
     * flow.
     */
    public Long getActevaObj() {
        return actevaObj;
    }

    public void setActevaObj(Long actevaObj) {
        this.actevaObj = actevaObj;
    }

    public String getWorkFlowType() {
        return workFlowType;
    }

    public void setWorkFlowType(String workFlowType) {
        this.workFlowType = workFlowType;
    }

    public List<Long> getHandlerIds() {
        return handlerIds;
    }

    public void setHandlerIds(List<Long> handlerIds) {
        // The list is kept by reference, so later edits to the caller's list show up here.
        this.handlerIds = handlerIds;
    }

    /**
     * Boxed Short: an unset operation type reads as null, not 0.
     */
    public Short getHandType() {
        return handType;
    }

    public void setHandType(Short handType) {
        this.handType = handType;
    }
}
