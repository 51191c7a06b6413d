/*
 * Scheduled job whose only work is one call to the performance cycle service, bracketed by start
 * and end log lines.
 */
package kd.opmc.pbs.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.pbs.business.domain.perfcecycle.service.PerfCecycleSerivce;

public class CeCycleInsTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(CeCycleInsTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> customMap) throws KDException {
        LOG.info("Start CeCycleInsTask");
        // Takes nothing from the context or custom map; the service singleton does all the work.
        PerfCecycleSerivce.getInstance().updateRunTimeCeCycleIns();
        LOG.info("End CeCycleInsTask");
    }
}
