/*
 * Reaches person data in the hrpi application by calling IHRPIPersonService through
 * HRMServiceHelper.invokeHRMPService, making one remote call per method under the same method
 * name. Arguments are placed into an Object array in declared order, and the returned Object is
 * cast to the declared map type. The class holds no fields.
 */
package kd.opmc.pbs.business.external.hrpi.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;

public class HRPIPersonService implements IHRPIPersonService {
    @Override
    public Map<String, List<Map<String, Object>>> getActivePersonByOrg(Long adminOrgId) {
        return  (Map<String, List<Map<String, Object>>>)
                HRMServiceHelper.invokeHRMPService("hrpi","IHRPIPersonService",
                "getActivePersonByOrg",new Object[]{adminOrgId});
    }

    @Override
    public Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> personInfo) {
        return  (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi","IHRPIPersonService",
                "getUserIdByPersonInfo",new Object[]{personInfo});
    }

    @Override
    public Map<String, Object> getPersonBaseInfo(Long personId) {
        return  (Map<String, Object>)
                HRMServiceHelper.invokeHRMPService("hrpi","IHRPIPersonService",
                "getPersonBaseInfo",new Object[]{personId});
    }
    /**
     * This takes the same person id as getPersonBaseInfo but calls a different remote method, so
     * the two can return different field sets.
     */
    @Override
    public Map<String, Object> getPersonInfo(Long personId) {
        return  (Map<String, Object>)
                HRMServiceHelper.invokeHRMPService("hrpi","IHRPIPersonService",
                "getPersonInfo",new Object[]{personId});
    }

    /**
     * posType goes first and positionIds second in the argument array. The result is cast to a map
     * from Long to a Set of Long, a shape the remote side must supply.
     */
    @Override
    public Map<Long, Set<Long>> getAllUsersOfPosition(String posType, List<Long> positionIds) {
        return (Map<Long, Set<Long>>)HRMServiceHelper.invokeHRMPService("hrpi","IHRPIPersonService",
                "getAllUsersOfPosition",new Object[]{posType,positionIds});
    }
}
