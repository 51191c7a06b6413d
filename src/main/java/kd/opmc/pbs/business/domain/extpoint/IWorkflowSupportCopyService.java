/*
 * Extension point run after a process record has been copied, given the copied record and whether
 * the process had finished; the implementation is resolved through ServiceFactory.
 */
package kd.opmc.pbs.business.domain.extpoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;

/**
 * 流程支持复制
 *
 */
public interface IWorkflowSupportCopyService {

    static IWorkflowSupportCopyService getInstance() {
        return ServiceFactory.getService(IWorkflowSupportCopyService.class);
    }

    /**
     * 支持复制之后的逻辑
     *
     * @param ruProc 复制后的流程记录
     */
    void supportCopy(DynamicObject ruProc, boolean isProcFinished);
}
