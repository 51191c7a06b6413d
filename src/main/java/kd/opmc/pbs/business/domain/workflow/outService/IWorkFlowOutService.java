/*
 * Exposes workflow message merging to other modules: callers get the implementation through
 * ServiceFactory and pass message DTOs, receiving a map from Long keys to Boolean results.
 */
package kd.opmc.pbs.business.domain.workflow.outService;

import java.util.List;
import java.util.Map;

import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;

public interface IWorkFlowOutService {

    static IWorkFlowOutService getInstance() {
        return ServiceFactory.getService(IWorkFlowOutService.class);
    }

    /**
     *<ul>
     *<li>Description:合并消息 </li>
     *</ul>
     *@param sendMessageDtoList 参数
     *@return java.util.Map<java.lang.Long, java.lang.Boolean>
     */
     Map<Long, Boolean> sendMessageMerge(List<SendMessageDTO> sendMessageDtoList);


}
