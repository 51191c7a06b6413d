/*
 * Scheduled job that triggers the project organisation team status change in the application
 * service singleton, with start and end log lines and no use of its inputs.
 */
package kd.opmc.pbs.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.pbs.business.application.service.pot.ProjectOrgTeamApplicationService;

public class TeamStatusTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(TeamStatusTask.class);
    /**
     * Fetched once at class load and shared across runs.
     */
    private static final ProjectOrgTeamApplicationService POT_APPLICATION = ProjectOrgTeamApplicationService.getInstance();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> customMap) throws KDException {
        LOG.info("Start TeamStatusTask");
        POT_APPLICATION.TeamStatusChange();
        LOG.info("End TeamStatusTask");
    }

}
