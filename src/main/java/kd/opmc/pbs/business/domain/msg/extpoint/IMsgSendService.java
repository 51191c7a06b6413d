package kd.opmc.pbs.business.domain.msg.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;

/**
 * Sending contract resolved through ServiceFactory, so callers get whichever implementation is
 * registered.
 */
public interface IMsgSendService {

    static IMsgSendService getInstance(){
        return ServiceFactory.getService(IMsgSendService.class);
    }

    /**
     * 批量发送消息全流程
     *
     * @param userIds 消息接收人
     * @param businessObject 订阅该消息的主数据
     * @param urlParams url参数
     * @param tag businessObject的实体标识，即主数据所在实体
     * @param msgTemplateDyc 消息模板
     * @param messageContextTuple 消息内容
     * @return 是否发送消息
     */
    boolean batchSendMessages(List<Long> userIds, DynamicObject businessObject, Map<String, String> urlParams, String tag, DynamicObject msgTemplateDyc, Tuple<String, String> messageContextTuple);
}
