/*
 * Scheduled job that runs the prompt upgrade service against the opmc database key, logging any
 * exception instead of letting it fail the task.
 */
package kd.opmc.pbs.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.pbs.business.upgrade.OpmcPromptUpgradeServiceImpl;

public class OpmcPromptUpgradeTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(OpmcPromptUpgradeTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info("=================OpmcPromptUpgradeTask start=================");
        try {
            OpmcPromptUpgradeServiceImpl opmcPromptUpgrade = new OpmcPromptUpgradeServiceImpl();
            // A new service instance is built per run; unlike DataUpgradeTask there is no
            // transaction here and the task does not disable itself afterwards.
            opmcPromptUpgrade.afterExecuteSqlWithResult("", "", "opmc", "");
        } catch (Exception exception) {
            LOG.error(exception);
        }
        LOG.info("=================OpmcPromptUpgradeTask end=================");
    }
}
