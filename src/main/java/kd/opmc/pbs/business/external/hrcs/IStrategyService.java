package kd.opmc.pbs.business.external.hrcs;

import java.util.Map;

import kd.opmc.pbs.business.ServiceFactory;

/**
 * 取策略接口
 */
public interface IStrategyService {

    /**
     * Resolved through ServiceFactory; getPerfOrgId is built on getPerfOrg.
     */
    static IStrategyService getInstance(){
        return ServiceFactory.getService(IStrategyService.class);
    }

    /**
     * 获取考核组织
     * @see #getPerfOrgId(Long)
     * @param orgId 行政组织
     * @return hrbu：人力组织
     */
    Map<String,Object> getPerfOrg(Long orgId);

    /**
     * 获取考核组织
     * @param orgId 行政组织
     * @return 人力组织
     */
    Long getPerfOrgId(Long orgId);
}
