package kd.opmc.pbs.business.external.hrpi;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;

/**
 * function: 调用人员任职rpc服务
 **/
public interface IDepempService {

    /**
     * Remote service name, kept as a constant so implementations share one spelling.
     */
    String HRPI_DEPEMP_SERVICE="IHRPIDepempService";

    /**
     * Resolved through ServiceFactory; results are untyped maps from the remote service.
     */
    static IDepempService getInstance(){
        return ServiceFactory.getService(IDepempService.class);
    }

    /**
     * 根据人员任职id获取人员任职信息
     *
     * @param depEmpId 任职人员实体id
     * @return 任职人员实体对象
     */
    Map<String, Object> getDepemp(Long depEmpId);

    /**
     * 根据人员任职关系id获取人员任职信息
     *
     * @param employeeOrgRelId 任职人员关系id
     * @return 任职人员关系对象
     */
    Map<String, Object> getEmpOrgrel(Long employeeOrgRelId);

    /**
     * 根据人员任职id获取人员任职信息
     *
     * @param depEmpId 任职人员实体id
     * @return 任职id
     */
    Map<String, Long> getDepempIds(Long depEmpId);

    //根据人员任职关系id，获取人员任职关系id对应的任职关系数据
    List<DynamicObject> listDataEmpOrgrelDys(List<Long> iSearchEmpIdList);

    //根据人员任职id，批量获取人员任职记录信息
    Map<String,Object> listDepEmpInfo(List<Map<String, Object>> depEmpQueryParams);

    //批量获取任职与主任职任职关系id
    Map<String,Object> listEmpOrgRelGroup(Map<String, Object> params);
}
