/*
 * Implements the assessment-activity interface by forwarding both calls to epa's
 * IEPAAssessActivityService through HRMServiceHelper.invokeBizService and casting the reply.
 */
package kd.opmc.pbs.business.external.epa.impl;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.opmc.pbs.business.external.epa.IEPAAssessActivityService;

public class EPAAssessActivityServiceImpl implements IEPAAssessActivityService {

    @Override
    public Map<Long, String> queryActivityNameByIds(List<Long> activityIds) {
        return (Map<Long, String>) HRMServiceHelper.invokeBizService("opmc","epa","IEPAAssessActivityService","queryActivityNameByIds",new Object[]{activityIds});
    }

    @Override
    public Long queryActivitySchemeCreator(Long activityId) {
        // Cast to the Long wrapper, not long, so a null reply is returned as null rather than
        // throwing.
        return (Long) HRMServiceHelper.invokeBizService("opmc","epa","IEPAAssessActivityService","queryActivitySchemeCreator",new Object[]{activityId});
    }
}
