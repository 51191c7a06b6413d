/* Stand-in for the platform's ServiceFactory (the platform is not here): serves ScheduleManager, which records disabled jobs and schedules in the store. */
package kd.bos.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.schedule.api.ScheduleManager;
import standin.DataStore;

public class ServiceFactory {
    private static final ScheduleManager SCHEDULE_MANAGER = new ScheduleManager() {
        @Override
        public void disableJob(String jobId) {
            disable("sch_job", jobId);
        }

        @Override
        public void disableSchedule(String scheduleId) {
            disable("sch_schedule", scheduleId);
        }
    };

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ScheduleManager.class) {
            return (T) SCHEDULE_MANAGER;
        }
        throw new IllegalArgumentException("no platform service " + type.getName());
    }

    /** The row of entity with this number (created if absent) gets enable "0". */
    private static void disable(String entity, String number) {
        synchronized (DataStore.class) {
            List<DynamicObject> rows = DataStore.rows(entity);
            for (DynamicObject row : rows) {
                if (number.equals(row.getString("number"))) {
                    row.set("enable", "0");
                    return;
                }
            }
            DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
            row.set("id", DataStore.nextId());
            row.set("number", number);
            row.set("enable", "0");
            rows.add(row);
        }
    }
}
