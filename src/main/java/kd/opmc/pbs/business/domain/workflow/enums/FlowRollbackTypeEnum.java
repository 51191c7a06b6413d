/*
 * Rollback dimension codes for task, role, node or mixed, exposed only through getCode, with no
 * lookup from code back to constant.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

/**
 * 流程回退维度
 *
 */
public enum FlowRollbackTypeEnum {
    //任务
    TASK("10"),
    //角色
    ROLE("20"),
    //节点
    NODE("30"),
    //混合模式
    MIX("40");

    private final String code;

    FlowRollbackTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
