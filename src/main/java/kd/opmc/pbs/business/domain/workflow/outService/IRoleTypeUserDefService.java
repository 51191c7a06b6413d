package kd.opmc.pbs.business.domain.workflow.outService;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;

public interface IRoleTypeUserDefService {


    /**
     * Resolves the implementation through ServiceFactory, so callers depend only on this interface
     * and never construct an implementation themselves.
     */
    static IRoleTypeUserDefService getInstance() {
        return ServiceFactory.getService(IRoleTypeUserDefService.class);
    }

    /**
     *<ul>
     *<li>Description:根据用户自定义角色类型获取用户信息</li>
     *</ul>
     *
     * @param roleTypeId 用户自定义角色类型
     * @param ruProc 过程实例
     *
     *@return Map<Long,List<Long>> key:ruRole key:用户ID
     */
    Map<Long, List<Long>> getUserIdByUserDefRoleType(Long roleTypeId, DynamicObject ruProc);
}
