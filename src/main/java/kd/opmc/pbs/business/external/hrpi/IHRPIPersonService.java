/*
 * Declares person lookups: active persons of an organization, user ids for groups of person ids,
 * base and full person info by id, and a set of user ids for each listed position id.
 */
package kd.opmc.pbs.business.external.hrpi;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.opmc.pbs.business.ServiceFactory;

/**
 * function: 调用员工RPC服务接口
 **/
public interface IHRPIPersonService {

    /**
     * Interface constants are implicitly public static final, so every implementer shares this
     * service name.
     */
    String IHRPIPERSONSERVICE = "IHRPIPersonService";

    static IHRPIPersonService getInstance() {
        return ServiceFactory.getService(IHRPIPersonService.class);
    }

    /**
     * 根据组织获取在职人员
     */
    Map<String, List<Map<String, Object>>> getActivePersonByOrg(Long orgId);

    /**
     * 获取个人userId
     */
    Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> personInfoMap);

    /**
     * 获取人员基本信息
     */
    Map<String, Object> getPersonBaseInfo(Long personId);

    /**
     * RPC接口：获取人员信息接口
     */
    Map<String, Object> getPersonInfo(Long personId);

    /**
     * RPC接口：获取岗位用户列表
     * @return key:岗位id，value：用户id
     */
    Map<Long, Set<Long>> getAllUsersOfPosition(String ePublicEntityPosition, List<Long> positionNumberList);
}
