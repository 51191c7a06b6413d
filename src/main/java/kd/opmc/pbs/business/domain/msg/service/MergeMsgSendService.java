/*
 * Sends a message built from a template that is resolved by id. Placeholders in the template are
 * filled from the business object and from two values taken out of the URL parameters, and the
 * result is handed to the inherited batch send. When a process name is supplied, a second
 * placeholder is filled as well.
 */
package kd.opmc.pbs.business.domain.msg.service;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;

public class MergeMsgSendService extends MsgSendDomainService{

    public static MergeMsgSendService getInstance(){
        return ServiceFactory.getService(MergeMsgSendService.class);
    }

    /**
     * 通过消息模板Id、接收人发送消息
     */
    @Override
    public void sendMessageWithUrl(Long templateId, List<Long> userIds, DynamicObject businessObject, Map<String, String> urlParams, String tag) {
        //通过模板Id查询消息模板
        DynamicObject msgTemplate = MSG_TEMPLATE_ENTITY.queryMsgTemplateById(templateId);
        // remove() changes the caller's map, so these keys are not forwarded as URL parameters to
        // the batch send; urlParams must not be null.
        String actevalobj = urlParams.remove("actevalobj");
        String procname = urlParams.remove("procname");
        Tuple<String, String> messageContextTuple;
        // Without procname the three-argument overload is used, and any "###" in the text is left
        // as it is.
        if(null == procname) {
            //处理消息体内容
            messageContextTuple = getMessageContextTuple(businessObject, msgTemplate, actevalobj);
        }else {
            messageContextTuple = getMessageContextTuple(businessObject, msgTemplate, actevalobj, procname);
        }
        //批量发送消息
        batchSendMessages(userIds, businessObject, urlParams, tag, msgTemplate, messageContextTuple);

    }

    /**
     * 处理消息内容，返回消息标题和消息内容
     * Tuple<String, String> titleContentTuple 标题和内容
     */
    private Tuple<String, String> getMessageContextTuple(DynamicObject businessDynamicObject, DynamicObject msgTemplateDyc, String actevalobj) {
        //消息模板content 例：您于@createtime@创建的@billname@等待%%%处理
        if(Objects.isNull(msgTemplateDyc)){
            // When no template is found, the title and content are both empty strings and the
            // batch send is still called.
            return Tuple.create("","");
        }else {
            //获取消息模板中标题替换完后的结果
            String msgTemplate = msgTemplateDyc.getLocaleString("msgtemplate").getLocaleValue();
            // Falls back to the zh_CN text of the template when the current locale has no value.
            if(HRStringUtils.isEmpty(msgTemplate)){
                msgTemplate = msgTemplateDyc.getLocaleString("msgtemplate").getLocaleValue_zh_CN();
            }
            // The same template text is passed once with the "title" selector and once with the
            // "content" selector to produce the two parts.
            String titleTuple = setParams(msgTemplate,businessDynamicObject,"title");
            // "%%%" is replaced by actevalobj, or removed when it is null or empty; for example
            // "等待%%%处理" with "X" becomes "等待X处理".
            String title = titleTuple.replace("%%%",HRStringUtils.isEmpty(actevalobj)?"":actevalobj);
            //获取消息模板中内容替换完后的结果
            String contentTuple = setParams(msgTemplate,businessDynamicObject,"content");
            String content = contentTuple.replace("%%%",HRStringUtils.isEmpty(actevalobj)?"":actevalobj);
            return Tuple.create(title, content);
        }
    }
    /**
     * 处理消息内容，返回消息标题和消息内容
     * Tuple<String, String> titleContentTuple 标题和内容
     */
    private Tuple<String, String> getMessageContextTuple(DynamicObject businessDynamicObject, DynamicObject msgTemplateDyc, String actevalobj, String procname) {
        //消息模板content 例：您于@createtime@创建的@billname@等待%%%处理
        if(Objects.isNull(msgTemplateDyc)){
            // A missing template again gives an empty title and empty content.
            return Tuple.create("","");
        }else {
            //获取消息模板中标题替换完后的结果
            String msgTemplate = msgTemplateDyc.getLocaleString("msgtemplate").getLocaleValue();
            if(HRStringUtils.isEmpty(msgTemplate)){
                msgTemplate = msgTemplateDyc.getLocaleString("msgtemplate").getLocaleValue_zh_CN();
            }
            String titleTuple = setParams(msgTemplate,businessDynamicObject,"title");
            String title = titleTuple.replace("%%%",HRStringUtils.isEmpty(actevalobj)?"":actevalobj);
            // "###" becomes procname in both title and content, after "%%%" has been replaced.
            title = title.replace("###",HRStringUtils.isEmpty(procname)?"":procname);
            //获取消息模板中内容替换完后的结果
            String contentTuple = setParams(msgTemplate,businessDynamicObject,"content");
            String content = contentTuple.replace("%%%",HRStringUtils.isEmpty(actevalobj)?"":actevalobj);
            content = content.replace("###",HRStringUtils.isEmpty(procname)?"":procname);
            return Tuple.create(title, content);
        }
    }
}
