/*
 * Implements the outward message-merge interface by passing the DTO list unchanged to the batch
 * flow handler domain service and returning its result map as is.
 */
package kd.opmc.pbs.business.domain.workflow.outService.impl;

import java.util.List;
import java.util.Map;

import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkFlowOutService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;

public class WorkFlowOutServiceImpl implements IWorkFlowOutService {

    /**
     * Resolved once at class load and shared by every instance of this class.
     */
    private static final FlowHandlerBatchDomainService FLOW_HANDLER_BATCH_DOMAIN_SERVICE = FlowHandlerBatchDomainService.getInstance();

    @Override
    public Map<Long, Boolean> sendMessageMerge(List<SendMessageDTO> sendMessageDtoList) {
        return FLOW_HANDLER_BATCH_DOMAIN_SERVICE.sendMessageMergeLogic(sendMessageDtoList);
    }
}
