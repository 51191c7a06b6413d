/*
 * Mutable holder of one handler change on a started process, read and written only through plain
 * accessors; taskId may stay null, and no value is checked here.
 */
package kd.opmc.pbs.business.domain.workflow.dto;

/**
 * One handler change after the process has started: hand type 0-追加，1-替换,2-失效.
 */
public class AssignHandlerDTO {

    // 角色实例ID
    private Long roleId;
    // 任务ID，可为空
    private Long taskId;
    // 处理人ID
    private Long handlerId;
    // 操作类型
    private Short handType;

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

    public Long getHandlerId() {
        return handlerId;
    }

    public void setHandlerId(Long handlerId) {
        this.handlerId = handlerId;
    }

    /**
     * Boxed Short, so an unset hand type reads as null rather than 0.
     */
    public Short getHandType() {
        return handType;
    }

    public void setHandType(Short handType) {
        this.handType = handType;
    }
}
