/*
 * Fulfils the batch subordinate-organization query by forwarding the id list and date to the
 * remote haos service's batchGetAllSubOrg method, then casting the untyped result back to a list
 * of maps.
 */
package kd.opmc.pbs.business.external.haos.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.opmc.pbs.business.external.haos.IHAOSBatchAdminOrgInfoQueryService;

/**
 * 批量查询规划内下级组织接口
 */
public class HAOSBatchAdminOrgInfoQueryServiceImpl implements IHAOSBatchAdminOrgInfoQueryService {
    /**
     * 获取行政组织中的所有下级组织，不包括本组织
     * @param orgIdList 行政组织id列表
     * @param asOfDate 查询日期，为空时取当前日期
     * @return 查询到的下级组织列表，List<Map>
     * */
    @Override
    public List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIdList, Date asOfDate) {
        // A null asOfDate becomes new Date() here, so the remote call always receives a date.
        return (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(
                "haos",
                "IHAOSBatchAdminOrgInfoQueryService",
                "batchGetAllSubOrg",
                new Object[]{
                        orgIdList,
                        asOfDate != null ? asOfDate : new Date()
                });
    }
}
