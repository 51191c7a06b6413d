/*
 * Default IMsgSendService implementation: it turns the caller's url parameters into both a params
 * map and a query string, fills one platform MessageInfo with the receivers, title, content and
 * tag, and sends it through MessageCenterServiceHelper. It then hands the request and the reply to
 * MsgLogDomainService, and reads its boolean result from the reply's success entry.
 */
package kd.opmc.pbs.business.domain.msg.extpoint.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.opmc.pbs.business.domain.msg.extpoint.IMsgSendService;
import kd.opmc.pbs.business.domain.msg.service.MsgLogDomainService;

/**
 * 默认消息发送实现: sends one message to all receivers through the platform message centre and
 * records a log row per receiver.
 */
public class MsgSendServiceImpl implements IMsgSendService {

    @Override
    public boolean batchSendMessages(List<Long> userIds, DynamicObject businessObject, Map<String, String> urlParams, String tag, DynamicObject msgTemplateDyc, Tuple<String, String> messageContextTuple) {
        Map<String, Object> params = new HashMap<>(16);
        StringBuilder url = new StringBuilder();
        if (urlParams != null) {
            // Sorted, so the same parameters always give the same url.
            for (Map.Entry<String, String> entry : new TreeMap<>(urlParams).entrySet()) {
                params.put(entry.getKey(), entry.getValue());
                // The first entry gets '?' because the builder is still empty, and later entries
                // get '&'; for example {b=2, a=1} becomes ?a=1&b=2. Keys and values are appended
                // unencoded.
                url.append(url.length() == 0 ? "?" : "&").append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setUserIds(userIds);
        messageInfo.setTitle(messageContextTuple.getItem1());
        messageInfo.setContent(messageContextTuple.getItem2());
        messageInfo.setContentUrl(url.toString());
        messageInfo.setParams(params);
        messageInfo.setTag(tag);
        messageInfo.setSendTime(new Date());
        Map<String, Object> result = MessageCenterServiceHelper.sendMessage(messageInfo);
        // Logging happens before the success check, so failed sends are logged as well.
        MsgLogDomainService.getInstance().recordLogs(msgTemplateDyc, messageInfo, result, urlParams);
        // A missing or non-Boolean success entry counts as not sent.
        return Boolean.TRUE.equals(result.get("success"));
    }
}
