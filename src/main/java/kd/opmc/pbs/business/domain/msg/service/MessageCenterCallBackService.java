/*
 * Receives delivery results from the message center and turns each one into a DTO holding the
 * message id, the current time as a formatted string, and a succeeded or failed status. The DTO is
 * forwarded without forcing, so the status is normally buffered and applied to the logs in a later
 * batch.
 */
package kd.opmc.pbs.business.domain.msg.service;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.IMsgEventListener;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.msg.service.dto.MessageCenterCallBackDto;
import kd.opmc.pbs.common.enums.MsgLogStatusEnum;

/**
 * 消息中心回调处理
 *
 */
public class MessageCenterCallBackService implements IMsgEventListener {
    private static final Log LOG = LogFactory.getLog(MessageCenterCallBackService.class);

    /**
     * Shared domain service that every callback forwards to.
     */
    protected static final MsgLogDomainService MSG_LOG_DOMAIN_SERVICE = MsgLogDomainService.getInstance();

    public static MessageCenterCallBackService getInstance(){
        return ServiceFactory.getService(MessageCenterCallBackService.class);
    }

    /**
     * 成功回调方法
     *
     * @param msgId 消息
     * @param data 数据
     */
    @Override
    public void subSuccessMsgInfo(Long msgId, Map<String, Object> data) {
        // The callback data is only logged and is not used otherwise.
        LOG.info("MessageCenterCallBackService.subSuccessMsgInfo:data[{}]",data);

        // The time is stored as a string in the YYYY_MM_DD_HH_MM_MS pattern, and the same pattern
        // is used to parse it back when the logs are updated.
        MessageCenterCallBackDto successDto = new MessageCenterCallBackDto(msgId, DateUtils.dateToString(new Date(), DatePattern.YYYY_MM_DD_HH_MM_MS), MsgLogStatusEnum.SUCCEEDED.getValue());
        MSG_LOG_DOMAIN_SERVICE.updateMsgLogsByMsgId(successDto, false);
    }

    /**
     * 失败回调方法
     *
     * @param msgId 消息
     * @param data 数据
     */
    @Override
    public void subFailMsgInfo(Long msgId, Map<String, Object> data) {
        LOG.info("MessageCenterCallBackService.subFailMsgInfo:data[{}]",data);
        // Same flow as a success, with the status set to FAILED.
        MessageCenterCallBackDto failDto = new MessageCenterCallBackDto(msgId, DateUtils.dateToString(new Date(),DatePattern.YYYY_MM_DD_HH_MM_MS),MsgLogStatusEnum.FAILED.getValue());
        MSG_LOG_DOMAIN_SERVICE.updateMsgLogsByMsgId(failDto, false);
    }
}
