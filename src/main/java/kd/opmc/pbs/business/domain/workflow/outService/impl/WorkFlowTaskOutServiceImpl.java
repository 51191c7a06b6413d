/*
 * Implements task status monitoring by returning null for any input without reading either task
 * array, so callers get no map back.
 */
package kd.opmc.pbs.business.domain.workflow.outService.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkFlowTaskOutService;

public class WorkFlowTaskOutServiceImpl implements IWorkFlowTaskOutService {

    @Override
    public Map<Object, Object> taskStatusMonitor(DynamicObject[] oldTaskArray, DynamicObject[] newTaskArray) {
        return null;
    }
}
