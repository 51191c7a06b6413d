/*
 * Supplies localized messages for workflow configuration checks: labels for what was checked (a
 * flow or a node), the check category, and the text shown when a check fails. Each method loads
 * its text through ResManager.loadKDString with a Chinese default, a resource key and the
 * opmc-pbs-business project, so the returned string follows the current language. Only
 * getCheckInfoRoleRepeat takes an argument and fills it into its message.
 */
package kd.opmc.pbs.business.domain.workflow.constants;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>工作流配置校验结果信息常量类</p>
 */
public class FlowCheckConfigConstants {
    /**
     * Check-type labels: this one and getCheckTypeNode tell whether a failure belongs to a whole
     * flow or to one of its nodes.
     */
    public static String getCheckTypeFlow() {
        return ResManager.loadKDString("流程", "FlowCheckConfigConstants_0", "opmc-pbs-business", new Object[0]);
    }

    public static String getCheckTypeNode() {
        return ResManager.loadKDString("节点", "FlowCheckConfigConstants_1", "opmc-pbs-business", new Object[0]);
    }

    /**
     * Check-category label for required-field checks; the methods that follow cover uniqueness,
     * node configuration, weight and role configuration.
     */
    public static String getCheckClassifyMust() {
        return ResManager.loadKDString("必填校验", "FlowCheckConfigConstants_2", "opmc-pbs-business", new Object[0]);
    }

    public static String getCheckClassifyUnique() {
        return ResManager.loadKDString("唯一性校验", "FlowCheckConfigConstants_3", "opmc-pbs-business", new Object[0]);
    }
    
    public static String getCheckClassifyNodeConf() {
        return ResManager.loadKDString("节点配置", "FlowCheckConfigConstants_4", "opmc-pbs-business", new Object[0]);
    }

    public static String getCheckClassifyWeight() {
        return ResManager.loadKDString("权重校验", "FlowCheckConfigConstants_5", "opmc-pbs-business", new Object[0]);
    }

    public static String getCheckClassifyRoleConf() {
        return ResManager.loadKDString("角色配置", "FlowCheckConfigConstants_6", "opmc-pbs-business", new Object[0]);
    }
    
    /**
     * Duplicate-name rule for sub-flows within one matrix flow, as against getCheckInfoFlowRepeat,
     * which covers flow names within one performance flow.
     */
    public static String getCheckInfoFlowMatrixRepeat() {
        return ResManager.loadKDString("同一矩阵流程下，不支持“子流程名称”重复。", "FlowCheckConfigConstants_7", "opmc-pbs-business", new Object[0]);
    }

    public static String getCheckInfoFlowRepeat() {
        return ResManager.loadKDString("同一个绩效流程下不支持“流程名称”重复。", "FlowCheckConfigConstants_8", "opmc-pbs-business", new Object[0]);
    }

    public static String getCheckInfoNodeCount() {
        return ResManager.loadKDString("请至少设置一个流程节点。", "FlowCheckConfigConstants_9", "opmc-pbs-business", new Object[0]);
    }

    /**
     * All node weights of a flow must add up to 100%, for example 40 plus 60;
     * getCheckInfoRoleWeight holds the same rule for the roles of one node.
     */
    public static String getCheckInfoNodeWeight() {
        return ResManager.loadKDString("流程所有节点权重之和须为100%。", "FlowCheckConfigConstants_10", "opmc-pbs-business", new Object[0]);
    }
    
	public static String getCheckInfoNodeRepeat() {
        return ResManager.loadKDString("同一流程下，不支持“节点名称”重复。", "FlowCheckConfigConstants_11", "opmc-pbs-business", new Object[0]);
    }
	
    public static String getCheckInfoNodeNameMust() {
        return ResManager.loadKDString("请按要求填写“节点名称”。", "FlowCheckConfigConstants_12", "opmc-pbs-business", new Object[0]);
    }
	
    public static String getCheckInfoNodeTypeMust() {
        return ResManager.loadKDString("请按要求填写“节点类型”。", "FlowCheckConfigConstants_13", "opmc-pbs-business", new Object[0]);
    }
	
    public static String getCheckInfoNodeHandlerMust() {
        return ResManager.loadKDString("请按要求填写“指定人”。", "FlowCheckConfigConstants_14", "opmc-pbs-business", new Object[0]);
    }
	
    /**
     * Uses the same resource key and default text as getCheckInfoNodeHandlerMust, so both methods
     * return an identical string.
     */
    public static String getCheckInfoNodeApproveMust() {
        return ResManager.loadKDString("请按要求填写“指定人”。", "FlowCheckConfigConstants_14", "opmc-pbs-business", new Object[0]);
    }

    public static String getCheckInfoRoleCount() {
        return ResManager.loadKDString("请设置角色。", "FlowCheckConfigConstants_15", "opmc-pbs-business", new Object[0]);
    }

    public static String getCheckInfoRoleWeight() {
        return ResManager.loadKDString("节点下角色权重之和需等于100%。", "FlowCheckConfigConstants_16", "opmc-pbs-business", new Object[0]);
    }
	
    public static String getCheckInfoRoleTypeMust() {
        return ResManager.loadKDString("请按要求填写“角色类型”。", "FlowCheckConfigConstants_17", "opmc-pbs-business", new Object[0]);
    }
	
    /**
     * Each role in a node needs a minimum participant count of at least 1;
     * getCheckInfoMinumParticipate has its own key and wording about participant counts.
     */
    public static String getCheckInfoRoleNumMinMust() {
        return ResManager.loadKDString("同一节点下，角色的最少参与人数须大于等于1。", "FlowCheckConfigConstants_18", "opmc-pbs-business", new Object[0]);
    }
	
    public static String getCheckInfoRoleSortMust() {
        return ResManager.loadKDString("同一节点下，角色的流转顺序不支持设置为空。", "FlowCheckConfigConstants_19", "opmc-pbs-business", new Object[0]);
    }
	
    public static String getCheckInfoWorkflowNameIsEmpty() {
        return ResManager.loadKDString("请按要求填写“流程名称”。", "FlowCheckConfigConstants_20", "opmc-pbs-business", new Object[0]);
    }
	
    /**
     * Message for an adjustment score range whose upper limit is not above the lower one;
     * checkAdjustScoreLimitZero covers both limits being set to 0.
     */
    public static String checkAdjustScore() {
        return ResManager.loadKDString("“上限分数”应大于“下限分数”。", "FlowCheckConfigConstants_35", "opmc-pbs-business", new Object[0]);
    }
	
    public static String checkAdjustScoreLimitZero() {
        return ResManager.loadKDString("调整分上下限不支持同时设置为0。", "FlowCheckConfigConstants_22", "opmc-pbs-business", new Object[0]);
    }
	
    public static String getOnlyOneAuditNode() {
        return ResManager.loadKDString("只支持设置一个审核节点。", "FlowCheckConfigConstants_36", "opmc-pbs-business", new Object[0]);
    }
	
    public static String getCopyPersonIsEmpty() {
        return ResManager.loadKDString("请选择“抄送人”。", "FlowCheckConfigConstants_24", "opmc-pbs-business", new Object[0]);
    }
	 
    public static String getAppointDepIsEmpty() {
        return ResManager.loadKDString("请按要求填写“行政组织”。", "FlowCheckConfigConstants_25", "opmc-pbs-business", new Object[0]);
    }
	 
    public static String getAppointPosIsEmpty() {
        return ResManager.loadKDString("请按要求填写“岗位”。", "FlowCheckConfigConstants_26", "opmc-pbs-business", new Object[0]);
    }
	
    public static String getSubstituteIsEmpty() {
        // Message for a substitute left empty while the handler is also empty.
        return ResManager.loadKDString("处理人为空时代替人不能为空","FlowCheckConfigConstants_27", "opmc-pbs-business", new Object[0]);
    }
	 
    public static String getSubstituteNameIsEmpty() {
        return ResManager.loadKDString("请按要求填写“姓名”。", "FlowCheckConfigConstants_28", "opmc-pbs-business", new Object[0]);
    }
    
	public static String getCheckInfoRoleType() {
        // Same default text as getCheckInfoRoleTypeMust but under a separate resource key, so the
        // translations of the two can differ.
        return ResManager.loadKDString("请按要求填写“角色类型”。", "FlowCheckConfigConstants_29", "opmc-pbs-business", new Object[0]);
    }
	
	public static String getCheckInfoMinumParticipate() {
        return ResManager.loadKDString("参与人数需大于1人。", "FlowCheckConfigConstants_30", "opmc-pbs-business", new Object[0]);
    }
	public static String getCheckInfoRoleRepeat(String roleName) {
        // The localized pattern goes to MessageFormat, which puts roleName at {0}; a role named
        // Reviewer yields the duplicate-role message naming Reviewer.
        return MessageFormat.format(ResManager.loadKDString("节点下角色名称“{0}”不支持重复设置。",  "FlowCheckConfigConstants_31", "opmc-pbs-business", new Object[0]), roleName);
    }
    public static String getCheckInfoRoleNameIsEmpty() {
        return ResManager.loadKDString("请按要求填写“角色名称”。",  "FlowCheckConfigConstants_32", "opmc-pbs-business", new Object[0]);
    }

    public static String getCheckInfoNodeNameMaxLength() {
        // Length limit of 60 characters for node names; getCheckInfoRoleNameMaxLength holds the
        // same limit for role names.
        return ResManager.loadKDString("节点名称应小于等于60个字符。", "FlowCheckConfigConstants_33", "opmc-pbs-business", new Object[0]);
    }

    public static String getCheckInfoRoleNameMaxLength() {
        return ResManager.loadKDString("角色名称应小于等于60个字符。", "FlowCheckConfigConstants_34", "opmc-pbs-business", new Object[0]);
    }

    public static String getCheckInterviewFlowWriteNodeMust() {
        // Calls the loadKDString overload without the empty argument array; the message asks an
        // interview flow for at least one node of the fill-in type.
        return ResManager.loadKDString("面谈流程至少有一个“填写”类型的节点", "FlowCheckConfigConstants_808", "opmc-pbs-business");
    }

}
