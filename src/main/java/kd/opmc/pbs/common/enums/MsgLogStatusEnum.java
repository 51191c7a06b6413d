/*
 * Lifecycle of a message log row: waiting for the message centre, then succeeded or failed, each
 * kept as a string code.
 */
package kd.opmc.pbs.common.enums;

/**
 * 消息日志状态（pbs_msglog.status）
 *
 */
public enum MsgLogStatusEnum {
    //已发送，等待消息中心回调
    WAITING("10"),
    //推送成功
    SUCCEEDED("20"),
    //推送失败
    FAILED("30");

    private final String value;

    MsgLogStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
