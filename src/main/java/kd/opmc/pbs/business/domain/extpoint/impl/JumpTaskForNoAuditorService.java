/*
 * Default implementation that never marks a task for skipping.
 */
package kd.opmc.pbs.business.domain.extpoint.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.extpoint.IJumpTaskForNoAuditorService;

/**
 * <p>空实现</p>
 *
 */
public class JumpTaskForNoAuditorService implements IJumpTaskForNoAuditorService {

    @Override
    public Map<Boolean, DynamicObject> needJumpTasks(DynamicObject task) {
        // Builds a new map with the single entry false → task, so a caller reading key true gets
        // null and the task is handed back unchanged.
        Map<Boolean, DynamicObject> result = new HashMap<>();
        result.put(false,task);
        return result;
    }
}
