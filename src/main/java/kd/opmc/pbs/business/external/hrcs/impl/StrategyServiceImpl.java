/*
 * Resolves the human-resource organization for an administrative organization through the remote
 * employee-management strategy lookup; getPerfOrgId reduces that lookup to a single id.
 */
package kd.opmc.pbs.business.external.hrcs.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.opmc.pbs.business.external.hrcs.IStrategyService;

/**
 * 策略实现
 */
public class StrategyServiceImpl implements IStrategyService {

    /**
     * 通过员工管理策略获取行政组织对应的人力组织
     */
    @Override
    public Map<String,Object> getPerfOrg(Long orgId) {
        // The org id is sent together with three fixed long arguments, 0, 1140 and 0, in that
        // order.
        return (Map<String,Object>)HRMServiceHelper.invokeHRMPService("hrcs",
                                                     "IHRCSStrategyService","getHrbuFromManageEmpStrategy",
                                                                                              new Object[]{orgId,0l,1140l,0l});
    }

    @Override
    public Long getPerfOrgId(Long orgId) {
        Map<String,Object> perfOrg = getPerfOrg(orgId);
        // An empty result map yields 0; otherwise the hrbu entry is read as a DynamicObject, so a
        // map holding an hrbu with id 42 returns 42.
        return CollectionUtils.isEmpty(perfOrg) ? 0L : ((DynamicObject)perfOrg.get("hrbu")).getLong("id");
    }
}
