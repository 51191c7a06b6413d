/*
 * Extension point asking whether a task should be skipped when no auditor can be found.
 * Implementations answer with a map keyed by the skip decision, and getInstance resolves them
 * through ServiceFactory.
 */
package kd.opmc.pbs.business.domain.extpoint;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;

/**
 * 找不到审核人时是否跳过任务
 *
 *
 */
public interface IJumpTaskForNoAuditorService {

    static IJumpTaskForNoAuditorService getInstance() {
        return ServiceFactory.getService(IJumpTaskForNoAuditorService.class);
    }

    /**
     * 校验是否需要跳过，并且返回需要跳过的任务
     *
     * @param task 要被校验的任务
     * @return 跳过的任务
     */
    Map<Boolean,DynamicObject> needJumpTasks(DynamicObject task);
}
