/*
 * Scheduled job that hands its request context and parameter map unchanged to the batch flow task
 * service for a flow scan, logging the current request's trace id at start.
 */
package kd.opmc.pbs.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;

/**
 * @description: 流程扫描服务任务
 **/
public class FlowScanTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(FlowScanTask.class);
    /**
     * Service singleton fetched once at class load and shared by every run of this task.
     */
    private final static BatchFlowTaskService BATCH_FLOW_TASK_SERVICE = BatchFlowTaskService.getInstance();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info("Start FlowScanTask,traceId is {}.", RequestContext.get().getTraceId());
        BATCH_FLOW_TASK_SERVICE.batchFlowTaskScanExe(requestContext, map);
        LOG.info("End FlowScanTask");
    }


}
