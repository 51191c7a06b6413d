package kd.opmc.pbs.common.enums;

/**
 * 流程操作类型（pbs_flowruoprecord.optype）. RESET is only passed along as an operation type and
 * is never stored.
 *
 */
public enum FLowOpEnum {
    //重启
    START("10"),
    //暂停
    PAUSE("20"),
    //结束
    STOP("30"),
    //退出
    EXIT("40"),
    //回退
    ROLLBACK("50"),
    //恢复
    RESTORE("60"),
    //重置
    RESET("70");

    private final String value;

    FLowOpEnum(String value) {
        this.value = value;
    }

    /**
     * The code stored in optype. Codes rise by ten in declaration order, from 10 to 70.
     */
    public String getValue() {
        return value;
    }
}
