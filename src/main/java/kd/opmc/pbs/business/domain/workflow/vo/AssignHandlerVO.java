/*
 * Per-row outcome of a handler assignment: it echoes the request row, role, task, handler and
 * indicator ids, and adds a success flag with an error text.
 */
package kd.opmc.pbs.business.domain.workflow.vo;

/**
 * 分配处理人结果VO
 **/
public class AssignHandlerVO {

    private Long id;

    private Long roleId;

    private Long taskId;

    private Long handlerId;

    private Long indicatorId;

    /**
     * Primitive boolean, so a result that nobody marked reads as failed, while the boxed ids read
     * as null.
     */
    private boolean isSucess;

    /**
     * Stays null unless set; nothing here keeps it in step with the success flag.
     */
    private String errorMessage;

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

    public Long getHandlerId() {
        return handlerId;
    }

    public void setHandlerId(Long handlerId) {
        this.handlerId = handlerId;
    }

    public Long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(Long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public boolean isSucess() {
        return isSucess;
    }

    public void setSucess(boolean sucess) {
        isSucess = sucess;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
