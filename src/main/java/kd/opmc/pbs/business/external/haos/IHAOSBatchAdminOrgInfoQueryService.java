/*
 * Declares the contract for fetching, in one batch, every subordinate organization under a list of
 * administrative organizations as of a date, excluding those organizations; callers obtain it
 * through getInstance.
 */
package kd.opmc.pbs.business.external.haos;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.opmc.pbs.business.ServiceFactory;

/**
 * 批量查询规划内下级组织接口
 */
public interface IHAOSBatchAdminOrgInfoQueryService {

	static IHAOSBatchAdminOrgInfoQueryService getInstance(){
		return ServiceFactory.getService(IHAOSBatchAdminOrgInfoQueryService.class);
	}
	/**
	 * 获取行政组织中的所有下级组织，不包括本组织
	 * @param orgIdList 行政组织id列表
	 * @param asOfDate 查询日期
	 * @return 查询到的下级组织列表，List<Map>
	 * */
	List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIdList, Date asOfDate);
}
