/*
 * Forwards each depemp query to the hrpi application's IHRPIDepempService through
 * HRMServiceHelper.invokeHRMPService. The remote method name is always the same as the Java
 * method's name. The single argument is wrapped in an Object array, and the returned Object is
 * cast to the declared type. No state is kept, so calls may come in any order, and the shape of
 * each result comes from the remote service.
 */
package kd.opmc.pbs.business.external.hrpi.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.opmc.pbs.business.external.hrpi.IDepempService;

public class DepempServiceImpl implements IDepempService {
    @Override
    public Map<String, Object> getDepemp(Long depempId) {
        // If the remote call returns something that is not a Map, the cast fails here with a
        // ClassCastException; the generic key and value types are not checked at runtime.
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIDepempService",
            "getDepemp", new Object[] {depempId});
    }

    @Override
    public Map<String, Long> getDepempIds(Long depempId) {
        return (Map<String, Long>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIDepempService",
            "getDepempIds", new Object[] {depempId});
    }

    @Override
    public Map<String, Object> getEmpOrgrel(Long depempId) {
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIDepempService",
            "getEmpOrgrel", new Object[] {depempId});
    }

    @Override
    public List<DynamicObject> listDataEmpOrgrelDys(List<Long> demEmpIds) {
        // The whole id list goes as one array element, so the remote side receives a single List
        // rather than separate ids.
        return (List<kd.bos.dataentity.entity.DynamicObject>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIDepempService",
            "listDataEmpOrgrelDys", new Object[] {demEmpIds});
    }

    @Override
    public Map<String, Object> listDepEmpInfo(List<Map<String, Object>> requestList) {
        return (Map<String, Object> ) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIDepempService",
            "listDepEmpInfo", new Object[] {requestList});
    }

    @Override
    public Map<String, Object> listEmpOrgRelGroup(Map<String, Object> requestMap) {
       return (Map<String, Object> ) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIDepempService",
            "listEmpOrgRelGroup", new Object[] {requestMap});
    }
}
