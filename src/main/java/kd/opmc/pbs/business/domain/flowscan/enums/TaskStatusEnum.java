/*
 * Stages of a batch-start task (pending, processing, processed and pushing), each kept as the
 * string code that getValue returns.
 */
package kd.opmc.pbs.business.domain.flowscan.enums;

/**
 * 批量发起任务状态（pbs_batchstartevaobj.taskstatus）
 *
 */
public enum TaskStatusEnum {
    //待处理
    UNPROCESS("10"),
    //处理中
    PROCESSING("20"),
    //已处理
    PROCESSED("30"),
    //推送中
    PUSHED("40");

    private final String value;

    TaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
