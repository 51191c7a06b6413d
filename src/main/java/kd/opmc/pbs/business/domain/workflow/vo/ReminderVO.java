/*
 * Holds a task id and a numeric error type from which the success flag and localized message are
 * derived. The constructor and setErrorType both rerun setErrorTypeMsg, so flag and message match
 * the latest type unless setSucess or setErrorMessage overwrite them afterwards.
 */
package kd.opmc.pbs.business.domain.workflow.vo;

import kd.bos.dataentity.resource.ResManager;

/**
 * @DESCRIPTION 催办VO
 **/
public class ReminderVO {

    private long taskId;

    private boolean isSucess;

    private String errorMessage;

    private short errorType;

    public ReminderVO(long taskId, short errorType) {
        this.taskId = taskId;
        this.errorType = errorType;
        setErrorTypeMsg(this.errorType);
    }

    public void setErrorTypeMsg(short errorType) {
        // Type 0 gives success with an empty message. Type 1 means a failed send, and type 2 a
        // task suspended because the handler's account is no longer valid. Any other value falls
        // back to the failed-send text; for example, 7 gives isSucess false with ReminderVO_0.
        switch (errorType) {
            case 0:
                this.isSucess = true;
                this.errorMessage = "";
                break;
            case 1:
                this.isSucess = false;
                this.errorMessage = ResManager.loadKDString("发送消息失败。",
                    "ReminderVO_0", "opmc-pbs-business");
                break;
            case 2:
                this.isSucess = false;
                this.errorMessage = ResManager.loadKDString("因处理人账户失效，任务挂起。",
                    "ReminderVO_1", "opmc-pbs-business");
                break;
            default:
                this.isSucess = false;
                this.errorMessage = ResManager.loadKDString("发送消息失败。",
                    "ReminderVO_0", "opmc-pbs-business");
                break;
        }
    }

    public Long getTaskId() {
        return taskId;
    }

    /**
     * The Long argument is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public short getErrorType() {
        return errorType;
    }

    public void setErrorType(short errorType) {
        this.errorType = errorType;
        setErrorTypeMsg(this.errorType);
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
