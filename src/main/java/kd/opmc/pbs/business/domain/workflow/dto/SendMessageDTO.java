/*
 * Describes one to-do message send: a FlowMsgMergeEnumBO template pair plus a target, which is
 * either an operation batch number or an explicit task list. The constructor chosen fixes
 * handleType (0 for batch mode, 1 for task mode) and leaves the other target field null. The
 * template parameter text in reason and the co-task flag are set afterwards through setters; the
 * flag defaults to false.
 */
package kd.opmc.pbs.business.domain.workflow.dto;

import java.util.List;

import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;

public class SendMessageDTO {

    //单操作/多操作待办消息模版
    private FlowMsgMergeEnumBO msgEnumBO;
    //操作批号
    private String batchNo;
    //具体任务
    private List<Long> tasks;
    //处理方式：0按批号，1按任务
    private Short handleType;
    //消息模版内容参数
    private String reason;

    /**
     * 是否合评任务
     */
    private boolean isCotaskSendMsg;

    /**
     * Batch mode: handleType becomes 0 and tasks stays null. Assigning the constant 0 to the Short
     * field compiles because an int constant that fits is narrowed and boxed.
     */
    public SendMessageDTO(String batchNo, FlowMsgMergeEnumBO msgEnumBO) {
        this.batchNo = batchNo;
        this.msgEnumBO = msgEnumBO;
        this.handleType = 0;
    }
    /**
     * Task mode: handleType becomes 1 and batchNo stays null. The list is kept by reference, so
     * later changes by the caller show up here.
     */
    public SendMessageDTO(List<Long> tasks, FlowMsgMergeEnumBO msgEnumBO) {
        this.tasks = tasks;
        this.msgEnumBO = msgEnumBO;
        this.handleType = 1;
    }


    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public FlowMsgMergeEnumBO getMsgEnumBO() {
        return msgEnumBO;
    }

    public void setMsgEnumBO(FlowMsgMergeEnumBO msgEnumBO) {
        this.msgEnumBO = msgEnumBO;
    }

    public List<Long> getTasks() {
        return tasks;
    }

    public void setTasks(List<Long> tasks) {
        this.tasks = tasks;
    }

    public Short getHandleType() {
        return handleType;
    }

    /**
     * Changing the mode here neither fills nor clears batchNo or tasks, so the caller must keep
     * the mode and the target field consistent.
     */
    public void setHandleType(Short handleType) {
        this.handleType = handleType;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public boolean isCotaskSendMsg() {
        return isCotaskSendMsg;
    }

    public void setCotaskSendMsg(boolean cotaskSendMsg) {
        isCotaskSendMsg = cotaskSendMsg;
    }

}
