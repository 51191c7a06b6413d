/*
 * Reads, saves and deletes performance cycle instances stored in pbs_perfcycleins, each linked to
 * its cycle through cecycle and carrying an insstatus code. Lookups select instances by cycle, by
 * instance id or by status: the running lookups filter on status "2" and the waiting ones on "1".
 * A single static helper serves every method, and callers obtain the service through
 * ServiceFactory.
 */
package kd.opmc.pbs.business.domain.perfcecycle.entityservice;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;

public class PerfCecycleEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_perfcycleins");

    public DynamicObject generateEmpty() {
        return HELPER.generateEmptyDynamicObject();
    }

    public static PerfCecycleEntityService getInstance() {
        return ServiceFactory.getService(PerfCecycleEntityService.class);
    }

    /**
     * Deletes only the instances of the given cycle whose status is "1", leaving instances in any
     * other state in place.
     */
    public void deleteRunTimeCycleIns(Long cycleId) {
        HELPER.deleteByFilter(new QFilter[]{
                new QFilter("cecycle.id", "in", cycleId).and(new QFilter("insstatus", "=", "1"))});
    }

    /**
     * Unlike the single-id overload, this matches instance ids directly and does not check status.
     */
    public void deleteRunTimeCycleIns(List<Long> cycleIds) {
        HELPER.deleteByFilter(new QFilter[]{
                new QFilter("id", "in", cycleIds)});
    }

    public void batchSave(DynamicObject[] insArr) {
        HELPER.save(insArr);
    }

    public void saveOne(DynamicObject ins) {
        HELPER.saveOne(ins);
    }

    /**
     * Returns every instance of one cycle sorted by start time, latest first, so index 0 is the
     * most recently started one.
     */
    public DynamicObject[] getCycleIns(Long cycelId) {
        return HELPER.query("id,name,enable,insstarttime,insendtime,insstatus,nextstarttime,nextavltime", new QFilter[]{
                new QFilter("cecycle.id", "=", cycelId)
        }, " insstarttime desc");
    }

    public DynamicObject getCycleInsById(Long insId) {
        return HELPER.queryOne("id,name,insstarttime,insendtime,insstatus,nextstarttime,nextavltime,cecycle,cecycle.enable", new QFilter[]{
                new QFilter("id", "=", insId)
        });
    }

    /**
     * Looks up the status "2" instance of one cycle.
     */
    public DynamicObject getRunTimeCycleIns(Long cycelId) {
        return HELPER.queryOne("id,name,insstarttime,insendtime,insstatus,nextstarttime,nextavltime", new QFilter[]{
                new QFilter("cecycle.id", "=", cycelId),
                new QFilter("insstatus", "=", "2")
        });
    }

    public DynamicObject getWaitRunTimeCycleIns(Long cycelId) {
        return HELPER.queryOne("id,name,insstarttime,insendtime,insstatus,nextstarttime,nextavltime", new QFilter[]{
                new QFilter("cecycle.id", "=", cycelId),
                new QFilter("insstatus", "=", "1")
        });
    }

    /**
     * Same status "2" lookup for many cycles at once; cecycle.id is also loaded so callers can
     * tell which cycle each result belongs to.
     */
    public DynamicObject[] getRunTimeCycleIns(List<Long> cycelIds) {
        return HELPER.query("id,name,insstarttime,insendtime,insstatus,nextstarttime,nextavltime,cecycle.id", new QFilter[]{
                new QFilter("cecycle.id", "in", cycelIds),
                new QFilter("insstatus", "=", "2")
        });
    }

    /**
     * Loads only ids of instances whose start time is at or before the current clock and whose
     * status is "1" or "2". For example, an instance that started yesterday and is still in status
     * "1" is included.
     */
    public DynamicObject[] getWaitTimeCycleInsIds() {
        return HELPER.query("id", new QFilter[]{
                new QFilter("insstarttime", "<=", new Date()),
                new QFilter("insstatus", "in", Arrays.asList("1", "2"))
        });
    }

    /**
     * Among status "2" instances of enabled cycles, sorts by span (end minus start) ascending and
     * returns the shortest, so a one-month instance is picked over a three-month one. Returns null
     * when no instance matches.
     */
    public DynamicObject getDefaultCycleIns() {
        QFilter filter = new QFilter("insstatus", "=", "2").and("cecycle.enable", "=", "1");
        DynamicObject[] dynIns = HELPER.query("id,name,insstarttime,insendtime,insstatus,nextstarttime,nextavltime,cecycle.id", new QFilter[]{filter}, "insendtime - insstarttime asc");
        if (dynIns.length > 0) {
            return dynIns[0];
        }
        return null;
    }

}
