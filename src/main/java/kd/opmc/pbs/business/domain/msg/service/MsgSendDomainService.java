package kd.opmc.pbs.business.domain.msg.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.customservice.service.CustomSerService;
import kd.opmc.pbs.business.domain.msg.entityservice.MsgTemplateEntity;
import kd.opmc.pbs.business.domain.msg.extpoint.IMsgSendService;

/**
 * 消息发送领域服务
 *
 */
public class MsgSendDomainService {
    private static final Log LOG = LogFactory.getLog(MsgSendDomainService.class);

    protected static final MsgTemplateEntity MSG_TEMPLATE_ENTITY = MsgTemplateEntity.getInstance();

    /**
     * A template placeholder: a business object property between two @, e.g. @createtime@.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("@([\\w.]+)@");

    public static MsgSendDomainService getInstance(){
        return ServiceFactory.getService(MsgSendDomainService.class);
    }

    /**
     * 通过消息模板Id、接收人发送消息; the tag is the business object's entity.
     */
    public void sendMessageWithUrl(Long templateId, List<Long> userIds, DynamicObject businessObject, Map<String, String> urlParams) {
        // A null business object gives a null tag.
        String tag = businessObject == null ? null : businessObject.getDataEntityType().getName();
        sendMessageWithUrl(templateId, userIds, businessObject, urlParams, tag);
    }

    /**
     * 通过消息模板Id、接收人发送消息
     */
    public void sendMessageWithUrl(Long templateId, List<Long> userIds, DynamicObject businessObject, Map<String, String> urlParams, String tag) {
        // If no template is found, title and content stay empty and batchSendMessages returns
        // false without sending.
        DynamicObject msgTemplate = MSG_TEMPLATE_ENTITY.queryMsgTemplateById(templateId);
        Tuple<String, String> messageContextTuple = Tuple.create("", "");
        if (msgTemplate != null) {
            // The zh_CN text is used when the current locale's text is empty.
            String text = msgTemplate.getLocaleString("msgtemplate").getLocaleValue();
            if (HRStringUtils.isEmpty(text)) {
                text = msgTemplate.getLocaleString("msgtemplate").getLocaleValue_zh_CN();
            }
            // The template text is read twice, once for each part.
            messageContextTuple = Tuple.create(setParams(text, businessObject, "title"), setParams(text, businessObject, "content"));
        }
        batchSendMessages(userIds, businessObject, urlParams, tag, msgTemplate, messageContextTuple);
    }

    /**
     * 替换模板参数. The template text is either a JSON object holding a "title" and a "content"
     * text, or one plain text used for both parts; each @field@ takes the business object's value
     * (a referenced row gives its name, a date "yyyy-MM-dd HH:mm:ss", a missing value "").
     *
     * @param msgTemplate 模板文本
     * @param businessObject 业务数据
     * @param part "title" 或 "content"
     * @return 替换后的文本，不为null
     */
    protected String setParams(String msgTemplate, DynamicObject businessObject, String part) {
        String text = msgTemplate == null ? "" : msgTemplate;
        // Only text whose first non-blank character is { is read as JSON. A missing part gives "".
        if (text.trim().startsWith("{")) {
            JSONObject json = JSON.parseObject(text);
            text = json.getString(part) == null ? "" : json.getString(part);
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        // For example, "Due @createtime@" with a Date value becomes "Due 2025-01-15 10:00:00".
        while (matcher.find()) {
            Object value = businessObject == null ? null : businessObject.get(matcher.group(1));
            if (value instanceof DynamicObject) {
                // A referenced row gives its name property, not its id.
                value = ((DynamicObject) value).getString("name");
            } else if (value instanceof Date) {
                // A new formatter is made for each match, because a shared SimpleDateFormat is not
                // thread-safe.
                value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            }
            // quoteReplacement stops a $ or \ in a value from being read as a group reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * 批量发送消息: skipped when the custom service disables message sending or there is no
     * template or receiver; otherwise sent through the IMsgSendService extension point.
     *
     * @return 是否发送消息
     */
    protected boolean batchSendMessages(List<Long> userIds, DynamicObject businessObject, Map<String, String> urlParams, String tag, DynamicObject msgTemplate, Tuple<String, String> messageContextTuple) {
        // These checks run before the disable switch is read. Either one returns false without
        // calling the extension point.
        if (msgTemplate == null || userIds == null || userIds.isEmpty()) {
            LOG.info("【OPMC】-batchSendMessages skipped, no template or receiver");
            return false;
        }
        if (CustomSerService.getInstance().whetherDisableMessageSend()) {
            LOG.info("【OPMC】-batchSendMessages skipped, message sending is disabled");
            return false;
        }
        // Every registered service may return a result, but only the first one decides the
        // outcome.
        List<Boolean> results = HRPlugInProxyFactory.create(IMsgSendService.getInstance(), IMsgSendService.class,
                "kd.opmc.pbs.business.domain.msg.extpoint.IMsgSendService#batchSendMessages", (PluginFilter) null)
                .callReplaceIfPresent(service -> service.batchSendMessages(userIds, businessObject, urlParams, tag, msgTemplate, messageContextTuple));
        // A null or empty result list counts as not sent.
        return results != null && !results.isEmpty() && Boolean.TRUE.equals(results.get(0));
    }
}
