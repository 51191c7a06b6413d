/*
 * Declares role-hierarchy lookups keyed by employment or organization ids: direct superiors of
 * subordinates, main persons in charge of organizations, and special-type subordinates under
 * superiors, each returned as plain maps.
 */
package kd.opmc.pbs.business.external.hrpi;

import java.util.List;
import java.util.Map;

import kd.opmc.pbs.business.ServiceFactory;

/**
 * 角色相关RPC接口
 */
public interface IHRPIWorkRoleService {

    /**
     * Implicitly a public static final constant holding a remote service name.
     */
    String IHRPI_WORKROLE_SERVICE = "IHRPIWorkRoleService";

    static IHRPIWorkRoleService getInstance(){
        return ServiceFactory.getService(IHRPIWorkRoleService.class);
    }

    /**
     * 根据任职id获得有效上级的基本信息
     */
    Map<Long,List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> subordinateIdList);

    /**
     * 获取直接上级
     */
    Map<Long,List<Map<String, Object>>> getDirectSuperior( List<Long> subordinateIdList );

    /**
     * 根据单据行政组织获取有效主管人员信息
     */
    List<Map<String, Object>> getMainChargeInfoByOrg(List<Long> orgIdList);

    /**
     * 根据上级任职id获取特殊类型下级数据
     */
    Map<Long, List<Map<String, Object>>> getInDirectSuperior(List<Long> supDepEmpIdList);
}
