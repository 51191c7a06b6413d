package kd.opmc.pbs.business.domain.flowscan.enums;

/**
 * 批量发起任务类型（pbs_batchstartevaobj.tasktype）. The pre-instantiation types only create the
 * process instances; the start types also start them and notify the handlers.
 *
 */
public enum TaskTypeEnum {
    //指标制定预生成实例
    INDICATOR_PRE_INSTANTIATION("10"),
    //开始指标制定
    INDICATOR_START("20"),
    //评估预生成实例
    EVAL_PRE_INSTANTIATION("30"),
    //开始评估
    EVAL_START("40"),
    //面谈预生成实例
    INT_PRE_INSTANTIATION("50"),
    //开始面谈
    INTERVIEW_START("60");

    private final String value;

    TaskTypeEnum(String value) {
        this.value = value;
    }

    /**
     * The code stored in tasktype. Within each stage, the start type is ten above its
     * pre-instantiation type, e.g. 10 and 20.
     */
    public String getValue() {
        return value;
    }
}
