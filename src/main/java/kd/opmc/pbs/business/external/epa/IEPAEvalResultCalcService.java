/*
 * Triggers result calculation for an evaluation object, either for the node given by ruNodeId or
 * for the process ruProcId within that node.
 */
package kd.opmc.pbs.business.external.epa;

import kd.opmc.pbs.business.ServiceFactory;

public interface IEPAEvalResultCalcService {

    public static IEPAEvalResultCalcService getInstance(){
        return ServiceFactory.getService(IEPAEvalResultCalcService.class);
    }

    void calcRuNodeResult(final Long ruNodeId, Long actEvalObjId);

    void calcRuProcResult(final Long ruNodeId,final Long ruProcId, Long actEvalObjId);

}
