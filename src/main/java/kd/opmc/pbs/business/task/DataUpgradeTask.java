/*
 * One-shot scheduled job that runs the base data organisation upgrade inside a transaction, then
 * switches off its own job and schedule so it does not fire again, and logs the elapsed
 * milliseconds.
 */
package kd.opmc.pbs.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;

public class DataUpgradeTask extends AbstractTask {

  private static final Log LOG = LogFactory.getLog(DataUpgradeTask.class);

  @Override
  public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    long start = System.currentTimeMillis();
    LOG.info("数据升级任务 开始执行:");

    executeUpgrade();

    // Runs even when the upgrade failed, because executeUpgrade logs and swallows its exceptions.
    disableTask();

    LOG.info("数据升级任务: 执行完，共耗时 {} 毫秒", System.currentTimeMillis() - start);
  }

  private void executeUpgrade() {
    try (TXHandle ignore = TX.required()) {
      try {
        PBSBaseDataUpgradeTask upgrade = new PBSBaseDataUpgradeTask();
        // Only the database key opmc is read by this upgrade; the other arguments go unused.
        upgrade.afterExecuteSqlWithResult("", "", "opmc", "");
      } catch (Exception ex) {
        // Marks the enclosing required transaction for rollback so its writes are undone when the
        // handle closes, instead of rethrowing.
        ignore.markRollback();
        LOG.error("pbs upgrade error", ex);
      }
    }
  }

  private void disableTask() {
    ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
    // 禁用此任务
    scheduleManager.disableJob("3T1PCEFJD/DQ");
    scheduleManager.disableSchedule("3T1PRTPK=A20");
  }
}
