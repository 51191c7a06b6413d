/*
 * Merged message kinds in multi-person/single-person pairs for starting, urging, returning,
 * copying and cooperating across evaluation, target setting and interviews. Each constant carries
 * a template id, and getTag maps both members of a pair to one localized tag from the
 * opmc-pbs-business resources. Some ids repeat those of FlowRuMsgEnum; for example,
 * START_EVALUATE_SIN and FlowRuMsgEnum.START hold the same id, so one template can be reached
 * through either enum.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 流程任务流转消息类型
 *
 */
public enum FlowRuMsgMergeEnum {

    //启动评估多人
    START_EVALUATE_MUL(1803112644224269312L),
    //启动评估单人
    START_EVALUATE_SIN(1647281440557206528L),

    //启动制定多人
    START_FORMULATE_MUL(1803105688415677440L),
    //启动制定单人
    START_FORMULATE_SIN(1749224182215885824L),

    //评估-催办-多人
    URG_EVALUATE_MUL(1759582220793690112L),
    //评估-催办-单人
    URG_EVALUATE_SIN(1759581885811405824L),

    //制定-催办-多人
    URG_FORMULATE_MUL(1759580884622653440L),
    //制定-催办-单人
    URG_FORMULATE_SIN(1759565883350464512L),

    //退回重新评估多人
    RETURN_EVALUATE_MUL(1803122231623072768L),
    //退回重新评估单人
    RETURN_EVALUATE_SIN(1758104512457064448L),

    //退回重新制定多人
    RETURN_FORMULATE_MUL(1803125603558272000L),
    //退回重新制定单人
    RETURN_FORMULATE_SIN(1783433460178788352L),

    //评估抄送多人
    COPY_EVALUATE_MUL(1803128451717180416L),
    //评估抄送单人
    COPY_EVALUATE_SIN(0L),

    //指标制定抄送多人
    COPY_FORMULATE_MUL(1803130093283879936L),
    //指标制定抄送单人
    COPY_FORMULATE_SIN(0L),

    //面谈启动
    START_INTERVIEW_SIN(1923249507265473536L),
    START_INTERVIEW_MUL(0L),
    //面谈催办
    URG_INTERVIEW_SIN(1923250125640100864L),
    URG_INTERVIEW_MUL(0L),
    //面谈退回
    RETURN_INTERVIEW_SIN(1923250641556270080L),
    RETURN_INTERVIEW_MUL(0L),

    // 绩效评估协办
    PBS_EVALUATION_COOP(1778184480872339456L),
    /**
     * Cooperation pairs name the single-person member without a _SIN suffix; each _MUL constant
     * shares its partner's tag in getTag.
     */
    PBS_EVALUATION_COOP_MUL(1959362449169734656L),
    // 指标制定协办
    EPA_INDICATORFORMULATE_COOP(1778185911608154112L),
    EPA_INDICATORFORMULATE_COOP_MUL(1959367045816540160L);


    FlowRuMsgMergeEnum(Long templateId) {
        this.templateId = templateId;
    }

    /**
     * Returned as stored by getTemplateId; getTag does not depend on it.
     */
    private final Long templateId;

    public Long getTemplateId() {
        return this.templateId;
    }

    /**
     * All 26 constants fall into 13 two-case groups, each reading one key from
     * FlowRuMsgMergeEnum_0 to _12, so the empty default is reached only by a constant added
     * without a case. For example, URG_FORMULATE_SIN joins the URG_FORMULATE_MUL group and loads
     * key FlowRuMsgMergeEnum_3.
     */
    public String getTag(){
        String res = "";
        switch(this){
            case START_EVALUATE_MUL:
            case START_EVALUATE_SIN:
                res =  ResManager.loadKDString("启动评估","FlowRuMsgMergeEnum_0","opmc-pbs-business");
                break;
            case START_FORMULATE_MUL:
            case START_FORMULATE_SIN:
                res =  ResManager.loadKDString("启动制定","FlowRuMsgMergeEnum_1","opmc-pbs-business");
                break;
            case URG_EVALUATE_MUL:
            case URG_EVALUATE_SIN:
                res =  ResManager.loadKDString("评估-催办","FlowRuMsgMergeEnum_2","opmc-pbs-business");
                break;
            case URG_FORMULATE_MUL:
            case URG_FORMULATE_SIN:
                res =  ResManager.loadKDString("制定-催办","FlowRuMsgMergeEnum_3","opmc-pbs-business");
                break;
            case RETURN_EVALUATE_MUL:
            case RETURN_EVALUATE_SIN:
                res =  ResManager.loadKDString("退回重新评估","FlowRuMsgMergeEnum_4","opmc-pbs-business");
                break;
            case RETURN_FORMULATE_MUL:
            case RETURN_FORMULATE_SIN:
                res =  ResManager.loadKDString("退回重新制定","FlowRuMsgMergeEnum_5","opmc-pbs-business");
                break;
            // Copy pairs get one tag per area: both COPY_EVALUATE constants load key _6, and both
            // COPY_FORMULATE constants load key _7.
            case COPY_EVALUATE_MUL:
            case COPY_EVALUATE_SIN:
                res =  ResManager.loadKDString("绩效评估抄送","FlowRuMsgMergeEnum_6","opmc-pbs-business");
                break;
            case COPY_FORMULATE_MUL:
            case COPY_FORMULATE_SIN:
                res =  ResManager.loadKDString("指标制定抄送","FlowRuMsgMergeEnum_7","opmc-pbs-business");
                break;
            case START_INTERVIEW_MUL:
            case START_INTERVIEW_SIN:
                res =  ResManager.loadKDString("启动面谈","FlowRuMsgMergeEnum_8","opmc-pbs-business");
                break;
            case URG_INTERVIEW_MUL:
            case URG_INTERVIEW_SIN:
                res =  ResManager.loadKDString("面谈-催办","FlowRuMsgMergeEnum_9","opmc-pbs-business");
                break;
            case RETURN_INTERVIEW_MUL:
            case RETURN_INTERVIEW_SIN:
                res =  ResManager.loadKDString("退回绩效面谈","FlowRuMsgMergeEnum_10","opmc-pbs-business");
                break;
            case PBS_EVALUATION_COOP:
            case PBS_EVALUATION_COOP_MUL:
                res =  ResManager.loadKDString("绩效评估协办","FlowRuMsgMergeEnum_11","opmc-pbs-business");
                break;
            case EPA_INDICATORFORMULATE_COOP:
            case EPA_INDICATORFORMULATE_COOP_MUL:
                res =  ResManager.loadKDString("指标制定协办","FlowRuMsgMergeEnum_12","opmc-pbs-business");
                break;
            default:
        }
        return res;
    }
}
