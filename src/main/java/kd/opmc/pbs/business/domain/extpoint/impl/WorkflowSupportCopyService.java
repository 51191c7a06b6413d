/*
 * Default copy hook that ignores both the copied record and the finished flag, so copying a
 * process triggers no extra behaviour.
 */
package kd.opmc.pbs.business.domain.extpoint.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.extpoint.IWorkflowSupportCopyService;

/**
 * <p>默认全部不支持复制</p>
 *
 */
public class WorkflowSupportCopyService implements IWorkflowSupportCopyService {

    @Override
    public void supportCopy(DynamicObject ruProc, boolean isProcFinished) {

    }
}
