/*
 * Status codes of one entry row in a batch-start task, each stored as the string that getValue
 * returns.
 */
package kd.opmc.pbs.business.domain.flowscan.enums;

/**
 * 批量发起任务分录状态（entryentity.entrytaskstatus）
 *
 */
public enum EntryTaskStatusEnum {
    //未执行
    UNEXECUTE("10"),
    //已完成
    COMPLETED("20"),
    //失败
    FAILED("30");

    private final String value;

    EntryTaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
