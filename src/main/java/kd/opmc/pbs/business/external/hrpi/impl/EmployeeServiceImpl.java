/*
 * Delegates employee queries to the hrpi application's IHRPIEmployeeService via
 * HRMServiceHelper.invokeHRMPService. Each Java method name is reused as the remote method name,
 * and the returned Object is cast to a map. Nothing is cached or shared between calls.
 */
package kd.opmc.pbs.business.external.hrpi.impl;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.opmc.pbs.business.external.hrpi.IEmployeeService;

public class EmployeeServiceImpl implements IEmployeeService {
    @Override
    public Map<String, Object> getEmployee(Long employeeId) {
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIEmployeeService",
            "getEmployee", new Object[] {employeeId});
    }

    @Override
    public Map<String, Object> listPersonServiceAgeWithIds(Map<String, Object> requestMap) {
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIEmployeeService",
            "listPersonServiceAgeWithIds", new Object[] {requestMap});
    }

    @Override
    public Map<String, Object> listEmpJobRel(List<Long> employeeIds) {
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIEmployeeService",
                "listEmpJobRel", new Object[] {employeeIds});
    }

    /**
     * This calls the same remote method name as the one-argument overload but sends a two-element
     * array, employeeIds then customerFilter, so that order must match what the remote
     * listEmpJobRel expects.
     */
    @Override
    public Map<String, Object> listEmpJobRel(List<Long> employeeIds, QFilter customerFilter) {
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIEmployeeService",
                "listEmpJobRel", new Object[] {employeeIds, customerFilter});
    }
}
