/*
 * Declares the assessment-activity lookups pbs needs from epa: names for a batch of activity ids,
 * keyed by id, and the scheme creator of a single activity; getInstance resolves the
 * implementation through ServiceFactory.
 */
package kd.opmc.pbs.business.external.epa;

import java.util.List;
import java.util.Map;

import kd.opmc.pbs.business.ServiceFactory;

/**
 * 考核单服务
 */
public interface IEPAAssessActivityService {

    public static IEPAAssessActivityService getInstance(){
        return ServiceFactory.getService(IEPAAssessActivityService.class);
    }

    /**
     * 查询多个考核单的名称
     * @param activityIds
     * @return
     */
    public Map<Long,String> queryActivityNameByIds(List<Long> activityIds);

    /**
     * 查询考核单的考核方案创建人
     * @param activityId
     * @return
     */
    public Long queryActivitySchemeCreator(Long activityId);
}
