/*
 * Passes message-sending requests from the application layer straight through to the message
 * domain service, which is resolved once when the class loads and shared by all instances.
 */
package kd.opmc.pbs.business.application.service.msg;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.msg.service.MsgSendDomainService;

public class MsgSendApplication {

    /**
     *  获取领域服务
     */
    private static final MsgSendDomainService MSG_SEND_DOMAIN_SERVICE = MsgSendDomainService.getInstance();


    /**
     *  获取 MsgSendApplication 实例
     */
    public static MsgSendApplication getInstance() {
        return ServiceFactory.getService(MsgSendApplication.class);
    }

    /**
     * 消息发送
     * @param templateId 消息模版ID
     * @param userIds 用户id集合
     * @param bus 业务单据dy
     * @param urlParam url额外参数
     */
    public void sendMessageWithUrl(Long templateId, List<Long> userIds, DynamicObject bus, Map<String, String> urlParam) {
        // Arguments are passed on unchanged and in the same order; nothing here checks templateId,
        // userIds or urlParam for null or empty values.
        MSG_SEND_DOMAIN_SERVICE.sendMessageWithUrl(templateId,userIds,bus,urlParam);
    }

}
