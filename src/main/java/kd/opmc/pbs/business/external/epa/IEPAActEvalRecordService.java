/*
 * Declares the evaluation-record operations the pbs side needs from the epa application:
 * generating records when a flow jumps to several tasks, and updating indicator editability and
 * records after an evaluator adjustment. getInstance resolves the implementation through
 * ServiceFactory.
 */
package kd.opmc.pbs.business.external.epa;

import java.util.List;
import java.util.Map;

import kd.opmc.pbs.business.ServiceFactory;

/**
 * 评估活动对象考核结果信息
 */
public interface IEPAActEvalRecordService {

    public static IEPAActEvalRecordService getInstance(){
        return ServiceFactory.getService(IEPAActEvalRecordService.class);
    }

    /**
     * 生成评价记录单-跳跃
     * @param taskId
     * @param actEvalObjId
     * @param jumpTaskIds 跳跃到的多个节点
     * @return
     */
    public boolean genEvalRecordForJump(Long taskId,Long actEvalObjId, List<Long> jumpTaskIds);

    void updateGenAreaIndicatorCanEdit(List<Map<String, Object>> paramList);

    void updateEvalRecordForAdjustEvalPer(final Map<Long, List<Long>> taskIndicatorMap);
}
