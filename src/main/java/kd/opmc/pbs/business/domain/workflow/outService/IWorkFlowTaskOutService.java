/*
 * Exposes workflow task status monitoring to other modules: callers get the implementation through
 * ServiceFactory and pass old and new task arrays, receiving an untyped map.
 */
package kd.opmc.pbs.business.domain.workflow.outService;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;

public interface IWorkFlowTaskOutService {

    static IWorkFlowTaskOutService getInstance(){
        return ServiceFactory.getService(IWorkFlowTaskOutService.class);
    }

    /**
     * 工作流任务状态监控
     * @param oldTaskArray 旧任务
     * @param newTaskArray 新任务
     */
    Map<Object, Object> taskStatusMonitor(DynamicObject[] oldTaskArray, DynamicObject[] newTaskArray);

}
