/*
 * Implements the evaluation-record interface by forwarding each call to IEPAActEvalRecordService
 * in cloud "opmc", app "epa", through HRMServiceHelper.invokeBizService, passing the arguments in
 * declaration order as an Object array.
 */
package kd.opmc.pbs.business.external.epa.impl;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.opmc.pbs.business.external.epa.IEPAActEvalRecordService;

/**
 * 活动对象与考核结果接口实现类
 */
public class EPAActEvalRecordServiceImpl implements IEPAActEvalRecordService {

    @Override
    public boolean genEvalRecordForJump(Long taskId,Long actEvalObjId, List<Long> jumpTaskIds) {
        // The reply is cast to Boolean and unboxed, so a null or non-Boolean reply throws at this
        // line instead of reaching the caller.
        return (boolean)HRMServiceHelper.invokeBizService("opmc","epa","IEPAActEvalRecordService","genEvalRecordForJump",new Object[]{taskId,actEvalObjId,jumpTaskIds});
    }

    @Override
    public void updateGenAreaIndicatorCanEdit(List<Map<String, Object>> paramList) {
        HRMServiceHelper.invokeBizService("opmc","epa","IEPAActEvalRecordService","updateGenAreaIndicatorCanEdit",new Object[]{paramList});
    }

    @Override
    public void updateEvalRecordForAdjustEvalPer(Map<Long, List<Long>> taskIndicatorMap) {
        HRMServiceHelper.invokeBizService("opmc","epa","IEPAActEvalRecordService","updateEvalRecordForAdjustEvalPer",new Object[]{taskIndicatorMap});
    }
}
