/* Stand-in for the platform's ScheduleManager (the platform is not here); written from how this module calls it. */
package kd.bos.schedule.api;

public interface ScheduleManager {
    void disableJob(String jobId);

    void disableSchedule(String scheduleId);
}
