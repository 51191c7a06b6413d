/*
 * Forwards the workflow lookup by vids to epa's IEPAPerfWorkflowService through
 * HRMServiceHelper.invokeBizService and casts the reply to a DynamicObject array; a non-array
 * reply fails at the cast.
 */
package kd.opmc.pbs.business.external.epa.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.opmc.pbs.business.external.epa.IEPAPerfWorkflowService;

/**
 * 测评流程
 */
public class EPAPerfWorkflowServiceImpl implements IEPAPerfWorkflowService {

    @Override
    public DynamicObject[] getPerfWorkflowsByVid(List<Long> vids) {
        return (DynamicObject[]) HRMServiceHelper.invokeBizService("opmc","epa","IEPAPerfWorkflowService","getPerfWorkflowsByVid",new Object[]{vids});
    }
}
