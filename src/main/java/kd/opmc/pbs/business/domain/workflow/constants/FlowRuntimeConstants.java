/*
 * Supplies localized display texts used while workflows run: process and task states, participant
 * role types, and two enumeration values for evaluation forms. Each getter loads its text with
 * ResManager.loadKDString under a FlowRuntimeConstants resource key in the opmc-pbs-business
 * project, so the result follows the current language. The class holds only static getters.
 */
package kd.opmc.pbs.business.domain.workflow.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>流程运行时常量</p>
 */
public class FlowRuntimeConstants {
    /**
     * Private, so the class cannot be instantiated from other classes and is used only through its
     * static getters.
     */
    private FlowRuntimeConstants() {
    }

    /* 流程状态 */
    public static String getFlowRuProcRunningText() {
        // Running state; getFlowRuProcRunning2Text has a separate key and a different wording for
        // running.
        return ResManager.loadKDString("执行中", "FlowRuntimeConstants_0", "opmc-pbs-business", new Object[0]);
    }

    public static String getFlowRuProcPendingText() {
        // Suspended state, kept apart under its own key from the paused state of
        // getFlowRuProcStopText.
        return ResManager.loadKDString("已挂起", "FlowRuntimeConstants_1", "opmc-pbs-business", new Object[0]);
    }

    public static String getFlowRuProcStopText() {
        return ResManager.loadKDString("已暂停", "FlowRuntimeConstants_2", "opmc-pbs-business", new Object[0]);
    }

    public static String getFlowRuProcDeprecatedText() {
        return ResManager.loadKDString("已废弃", "FlowRuntimeConstants_3", "opmc-pbs-business", new Object[0]);
    }

    public static String getFlowRuProcFinishedText() {
        return ResManager.loadKDString("已完成", "FlowRuntimeConstants_4", "opmc-pbs-business", new Object[0]);
    }
    
    public static String getFlowRuProcRejectedText() {
        return ResManager.loadKDString("已拒绝", "FlowRuntimeConstants_5", "opmc-pbs-business", new Object[0]);
    }
    
    public static String getFlowRuProcExpiredText() {
        return ResManager.loadKDString("已失效", "FlowRuntimeConstants_6", "opmc-pbs-business", new Object[0]);
    }
    
    public static String getFlowRuProcWaitingText() {
        // The next four texts cover states for waiting to be handled, not activated, being handled
        // and handled.
        return ResManager.loadKDString("待处理", "FlowRuntimeConstants_7", "opmc-pbs-business", new Object[0]);
    }
    
    public static String getFlowRuProcNotActiveText() {
        return ResManager.loadKDString("未激活", "FlowRuntimeConstants_8", "opmc-pbs-business", new Object[0]);
    }
    
    public static String getFlowRuProcProcessingText() {
        return ResManager.loadKDString("处理中", "FlowRuntimeConstants_9", "opmc-pbs-business", new Object[0]);
    }

    public static String getFlowRuProcProcessedText() {
        return ResManager.loadKDString("已处理", "FlowRuntimeConstants_10", "opmc-pbs-business", new Object[0]);
    }
    
    public static String getFlowRuProcRunning2Text() {
        return ResManager.loadKDString("运行中", "FlowRuntimeConstants_11", "opmc-pbs-business", new Object[0]);
    }
    
    /* 角色配置 */
    /** 角色类型- 本人 */
    public static String getFlowRuRoleTypeSelfText() {
        // Role-type labels follow under keys 12 to 17, with the audit role type further down under
        // key 20.
        return ResManager.loadKDString("本人", "FlowRuntimeConstants_12", "opmc-pbs-business", new Object[0]);
    }

    /** 角色类型- 指定人 */
    public static String getFlowRuRoleTypeAppointText() {
        return ResManager.loadKDString("指定人", "FlowRuntimeConstants_13", "opmc-pbs-business", new Object[0]);
    }

    /** 角色类型- 上级 */
    public static String getFlowRuRoleTypeSuperiorText() {
        return ResManager.loadKDString("上级", "FlowRuntimeConstants_14", "opmc-pbs-business", new Object[0]);
    }

    /** 角色类型- 下级 */
    public static String getFlowRuRoleTypeSubordinateText() {
        return ResManager.loadKDString("下级", "FlowRuntimeConstants_15", "opmc-pbs-business", new Object[0]);
    }

    /** 角色类型- 组织负责人 */
    public static String getFlowRuRoleTypeInChargeText() {
        return ResManager.loadKDString("组织负责人", "FlowRuntimeConstants_16", "opmc-pbs-business", new Object[0]);
    }

    /** 角色类型- 同事 */
    public static String getFlowRuRoleTypeTogetherText() {
        return ResManager.loadKDString("同事", "FlowRuntimeConstants_17", "opmc-pbs-business", new Object[0]);
    }

    /** 枚举值- 非指标 */
    public static String getNotMetricEnumValue() {
        // Enumeration value for the case without metrics, the evaluation form; getMetricEnumValue
        // returns the evaluation-form-area text for the case with metrics.
        return ResManager.loadKDString("评估表单", "FlowRuntimeConstants_18", "opmc-pbs-business", new Object[0]);
    }

    /** 枚举值- 有指标 */
    public static String getMetricEnumValue() {
        return ResManager.loadKDString("评估表单区域", "FlowRuntimeConstants_19", "opmc-pbs-business", new Object[0]);
    }

    /** 角色类型- 审核 */
    public static String getFlowRuRoleTypeAuditText() {
        // Audit role type, placed after the enumeration values under key 20.
        return ResManager.loadKDString("审核", "FlowRuntimeConstants_20", "opmc-pbs-business", new Object[0]);
    }

    public static String getFlowRuProcBeWaittingText() {
        // Waiting state, distinct from the waiting-to-be-handled text of getFlowRuProcWaitingText.
        return ResManager.loadKDString("等待中", "FlowRuntimeConstants_21", "opmc-pbs-business", new Object[0]);
    }

    public static String getFlowRuProcReturnedText() {
        // Returned state, under the highest key in the class.
        return ResManager.loadKDString("已退回", "FlowRuntimeConstants_22", "opmc-pbs-business", new Object[0]);
    }
}
