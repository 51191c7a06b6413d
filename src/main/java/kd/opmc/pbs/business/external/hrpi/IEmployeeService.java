/*
 * Declares employee lookups: one employee by id, service-age data from a parameter map, and main
 * job records for a list of employees, optionally narrowed by an extra QFilter.
 */
package kd.opmc.pbs.business.external.hrpi;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.ServiceFactory;

/**
 * function: 调用员工RPC服务接口
 **/
public interface IEmployeeService {

    /**
     * Holds a remote service name as a shared constant; interface fields are implicitly public
     * static final.
     */
    String HRPI_EMPLOYEE_SERVICE = "IHRPIEmployeeService";

    static IEmployeeService getInstance() {
        return ServiceFactory.getService(IEmployeeService.class);
    }

    Map<String, Object> getEmployee(Long employeeId);
    /**
     * 获取服务年限
     */
    Map<String,Object> listPersonServiceAgeWithIds(Map<String, Object> params);
    /**
     * 查询人员主任职记录
     */
    Map<String, Object> listEmpJobRel(List<Long> employeeIds);

    Map<String, Object> listEmpJobRel(List<Long> employeeIds, QFilter extendFilter);

}
