package kd.opmc.pbs.common.constants;

/**
 * 节点类型常量: ids of the preset pbs_nodetype rows (src/main/resources/preset-data.json). The first
 * four equal the ids FlowNodeBo holds under the same names.
 */
public interface NodeTypeConstants {
    //指标制定
    Long INDICATOR_FORMULATE = 1732063251983807488L;
    //指标审核
    Long INDICATOR_AUDIT = 1732770972878042112L;
    //指标确认
    Long INDICATOR_CONFIRM = 1736911115461485568L;
    //评估打分
    Long EVALUATE_SCORE = 1732060830863766528L;
    //批量评估汇总评分
    Long BATCH_EVALUSUMSCORE = 1732061402387982336L;
    //批量调整汇总评分
    Long BATCH_ADJUSTSUMSCORE = 1732061908753720320L;
    //评估过程审核
    Long EVALUATE_AUDIT = 1732062464113125376L;
    //面谈填写
    Long INTERVIEW_WRITE = 1800512470213931008L;
    //面谈审核
    Long INTERVIEW_AUDIT = 1800512837500742656L;
}
