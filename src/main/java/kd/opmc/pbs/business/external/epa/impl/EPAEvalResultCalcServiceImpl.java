/*
 * Forwards both result-calculation requests to epa's IEPAEvalResultCalcService through
 * HRMServiceHelper.invokeBizService, discarding any reply.
 */
package kd.opmc.pbs.business.external.epa.impl;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.opmc.pbs.business.external.epa.IEPAEvalResultCalcService;

public class EPAEvalResultCalcServiceImpl implements IEPAEvalResultCalcService {

    @Override
    public void calcRuNodeResult(Long ruNodeId, Long actEvalObjId) {
        HRMServiceHelper.invokeBizService("opmc","epa","IEPAEvalResultCalcService","calcRuNodeResult",new Object[]{ruNodeId,actEvalObjId});
    }

    @Override
    public void calcRuProcResult(Long ruNodeId, Long ruProcId, Long actEvalObjId) {
        // Argument order must match the remote method: node id, process id, then evaluation object
        // id.
        HRMServiceHelper.invokeBizService("opmc","epa","IEPAEvalResultCalcService","calcRuProcResult",new Object[]{ruNodeId,ruProcId,actEvalObjId});
    }
}
