/*
 * Scheduled cleanup of the shared in-memory workflow cache WORKFLOW_MAP. An entry is removed when
 * the batch domain service grants its lock and its last-visited time is more than timethreshod
 * minutes old; entries with no time, or whose lock is refused, stay.
 */
package kd.opmc.pbs.business.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.common.constants.WorkFlowRuConstants;
import kd.opmc.pbs.common.utils.CommonWorkflowCacheBo;

/**
 * @description: 工作流实例缓存清理
 **/
public class WorkflowCacheCleanTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(WorkflowCacheCleanTask.class);
    private static FlowRuProcBatchDomainService FLOW_RUPROC_BATCH_DOMAIN_SERVICE = FlowRuProcBatchDomainService.getInstance();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> customMap) throws KDException {
        LOG.info("Start WorkflowCacheCleanTask");
        // timethreshod must be in customMap; a missing key throws NullPointerException, a
        // non-integer value NumberFormatException.
        int timethreshod = Integer.parseInt(customMap.get("timethreshod").toString());
        ConcurrentHashMap<Long, CommonWorkflowCacheBo> worflowCacheMap = WorkFlowRuConstants.WORKFLOW_MAP;
        for(Map.Entry<Long, CommonWorkflowCacheBo> entry : worflowCacheMap.entrySet()){
            if(FLOW_RUPROC_BATCH_DOMAIN_SERVICE.getWorkflowCacheLock(entry.getKey())){
                if(null != entry.getValue().getLastVistedTime()){
                    // 获取当前时间
                    Long currentTime = System.currentTimeMillis();
                    // 获取最后访问时间
                    Long lastVTime = entry.getValue().getLastVistedTime();
                    // 计算时间差，若大于阈值，则清理缓存
                    Long timeDiff = currentTime - lastVTime;
                    // Integer division truncates to whole minutes: with threshold 30, an entry
                    // idle 30 minutes 59 seconds gives 30, which is not greater, so it stays until
                    // 31.
                    if(timeDiff/1000/60 > timethreshod){
                        WorkFlowRuConstants.WORKFLOW_MAP.remove(entry.getKey());
                    }
                }
            }
        }
        LOG.info("End WorkflowCacheCleanTask");
    }
}
