/*
 * Declares how pbs resolves operator user ids from a role-type definition for a set of evaluation
 * objects, given either the role-type record or its id. It also looks up the organisation ids
 * behind each evaluation object. Results map an evaluation object id to a list of ids, and
 * RoleTypeCustomPo carries the evaluation object ids. getInstance resolves the implementation
 * through ServiceFactory.
 */
package kd.opmc.pbs.business.external.epa;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.external.epa.po.RoleTypeCustomPo;

/**
 * <p>角色定义获得操作人</p>
 */
public interface IEPARoleTypeService {

    public static IEPARoleTypeService getInstance() {
        return ServiceFactory.getService(IEPARoleTypeService.class);
    }

    /**
     * 根据角色定义单信息获得操作人,角色定义单"类型"字段
     *
     * @param dyno     角色定义
     * @param custompo key为评估对象id,vluse为评估表的绩效档案id集合
     * @return Map,key为评估对象id,vluse为操作权限id集合
     */
    public Map<Long, List<Long>> getUserIdByRoleType(DynamicObject dyno, RoleTypeCustomPo custompo);

    /**
     * 评估活动对象id,获得业务组织,返回Map集合为key为评估活动对象id,vluse为组织id集合
     * @param actevalobjIdList
     * @return
     */
    public Map<Long,List<Long>> getOrgIdsByActevalobjIds(List<Long> actevalobjIdList);

    /**
     *根据角色类型id获取操作人
     */
    public Map<Long, List<Long>> getUserIdByRoleTypeId(Long roleTypeId, RoleTypeCustomPo custompo);


}
