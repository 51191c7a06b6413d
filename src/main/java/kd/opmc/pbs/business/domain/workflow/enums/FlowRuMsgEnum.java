/*
 * Message kinds for flow task events, each carrying a template id and a localized tag. getTag
 * loads the tag through ResManager from the opmc-pbs-business resources, with the Chinese string
 * as default text. Single- and multi-person variants mostly share one tag. START and START_MUL
 * share one template id yet get different tags, so the template id alone does not identify a
 * constant.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 流程任务流转消息类型
 *
 */
public enum FlowRuMsgEnum {

    //启动评估单人
    START(1647281440557206528L),

    //启动评估多人
    START_MUL(1647281440557206528L),

    //重启
    RESTART(1632540531634597888L),

    //流程挂起
    PENDING(1647978202020296704L),

    //代替评估
    REPLACE(1647979815057340416L),

    //指标制定单人
    FORMULATE_SIN(1749224182215885824L),

    //指标审核单人
    FORMULATEAUDIT_SIN(1749226146743992320L),

    //指标确认单人
    FORMULATECONFIRM_SIN(1748785460928332800L),

    //指标确认多人
    FORMUL_CONFIRM_MUL(1749211349818294272L),

    //指标审核多人
    FORMUL_AUDIT_MUL(1749226944802604032L),

    //指标制定多人
    FORMULATE_MUL(1749225311465128960L),

    //绩效评估退回重新评估
    EVALUATION_ROLLBACK(1758104512457064448L),

    //绩效评估-催办-多人
    EPA_EVALUATION_REMINDER_MUL(1759582220793690112L),

    //绩效评估-催办-单人
    EPA_EVALUATION_REMINDER_SIN(1759581885811405824L),

    //指标制定-催办-单人
    EPA_INDICATORFORMUL_REMINDER_SIN(1759565883350464512L),

    //指标制定-催办-多人
    EPA_INDICATORFORMUL_REMINDER_MUL(1759580884622653440L);

    FlowRuMsgEnum(Long templateId) {
        this.templateId = templateId;
    }

    private final Long templateId;

    public Long getTemplateId() {
        return this.templateId;
    }

    /**
     * Every constant has a case, so the empty default is reached only by a constant added without
     * one. For example, FORMULATE_MUL falls through to FORMULATE_SIN's branch and yields the text
     * under key FlowRuMsgEnum_4.
     */
    public String getTag(){
        String res = "";
        switch(this){
            case START:
                res =  ResManager.loadKDString("启动评估","FlowRuMsgEnum_0","opmc-pbs-business");
                break;
            case RESTART:
                res =  ResManager.loadKDString("重启","FlowRuMsgEnum_1","opmc-pbs-business");
                break;
            case PENDING:
                res =  ResManager.loadKDString("流程挂起","FlowRuMsgEnum_2","opmc-pbs-business");
                break;
            case REPLACE:
                res =  ResManager.loadKDString("代替评估","FlowRuMsgEnum_3","opmc-pbs-business");
                break;
            case FORMULATE_SIN:
            case FORMULATE_MUL:
                res =  ResManager.loadKDString("指标制定","FlowRuMsgEnum_4","opmc-pbs-business");
                break;
            case EVALUATION_ROLLBACK:
                res =  ResManager.loadKDString("退回重新评估","FlowRuMsgEnum_5","opmc-pbs-business");
                break;
            case FORMULATEAUDIT_SIN:
            case FORMUL_AUDIT_MUL:
                res =  ResManager.loadKDString("指标审核","FlowRuMsgEnum_6","opmc-pbs-business");
                break;
            case FORMULATECONFIRM_SIN:
            case FORMUL_CONFIRM_MUL:
                res =  ResManager.loadKDString("指标确认","FlowRuMsgEnum_7","opmc-pbs-business");
                break;
            case EPA_EVALUATION_REMINDER_MUL:
            case EPA_EVALUATION_REMINDER_SIN:
                res =  ResManager.loadKDString("绩效评估-催办","FlowRuMsgEnum_8","opmc-pbs-business");
                break;
            case EPA_INDICATORFORMUL_REMINDER_SIN:
            case EPA_INDICATORFORMUL_REMINDER_MUL:
                res =  ResManager.loadKDString("指标制定-催办","FlowRuMsgEnum_9","opmc-pbs-business");
                break;
            // START_MUL is the only multi-person variant with its own key, FlowRuMsgEnum_10,
            // instead of sharing its single-person partner's tag.
            case START_MUL:
                res = ResManager.loadKDString("绩效评估", "FlowRuMsgEnum_10", "opmc-pbs-business");
                break;
            default:
        }
        return res;
    }
}
