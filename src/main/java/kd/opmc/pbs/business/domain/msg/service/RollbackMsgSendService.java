/*
 * Sends a message built from a template that is resolved by id. Four values are taken out of the
 * URL parameters to fill extra placeholders, and the result is handed to the inherited batch send.
 * "%%%" and "###" are filled in both title and content, while "&&&" and "@@@" are filled only in
 * the content.
 */
package kd.opmc.pbs.business.domain.msg.service;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;

public class RollbackMsgSendService extends MsgSendDomainService{

    public static RollbackMsgSendService getInstance(){
        return ServiceFactory.getService(RollbackMsgSendService.class);
    }

    /**
     * 通过消息模板Id、接收人发送消息
     */
    @Override
    public void sendMessageWithUrl(Long templateId, List<Long> userIds, DynamicObject businessObject, Map<String, String> urlParams, String tag) {
        //通过模板Id查询消息模板
        DynamicObject msgTemplate = MSG_TEMPLATE_ENTITY.queryMsgTemplateById(templateId);
        // These removals change the caller's map, so the four keys are not forwarded as URL
        // parameters; urlParams must not be null.
        String actevalobj = urlParams.remove("actevalobj");
        String billno = urlParams.remove("billno");
        String reason = urlParams.remove("reason");
        String modifyer = urlParams.remove("modifyer");
        //处理消息体内容
        Tuple<String, String> messageContextTuple = getMessageContextTuple(businessObject, msgTemplate, actevalobj, billno, reason, modifyer);
        //批量发送消息
        batchSendMessages(userIds, businessObject, urlParams, tag, msgTemplate, messageContextTuple);

    }

    /**
     * 处理消息内容，返回消息标题和消息内容
     * Tuple<String, String> titleContentTuple 标题和内容
     */
    private Tuple<String, String> getMessageContextTuple(DynamicObject businessDynamicObject, DynamicObject msgTemplateDyc, String actevalobj, String billno, String reason, String modifyer) {
        //消息模板content 例：您于@createtime@创建的@billname@等待%%%处理
        if(Objects.isNull(msgTemplateDyc)){
            // When no template is found, the title and content are empty strings and the batch
            // send still runs.
            return Tuple.create("","");
        }else {
            //获取消息模板中标题替换完后的结果
            String msgTemplate = msgTemplateDyc.getLocaleString("msgtemplate").getLocaleValue();
            // Falls back to the zh_CN text when the current locale has none.
            if(HRStringUtils.isEmpty(msgTemplate)){
                msgTemplate = msgTemplateDyc.getLocaleString("msgtemplate").getLocaleValue_zh_CN();
            }
            String titleTuple = setParams(msgTemplate,businessDynamicObject,"title");
            String title = titleTuple.replace("%%%",HRStringUtils.isEmpty(actevalobj)?"":actevalobj);
            // "###" takes the bill number, or is removed when it is empty; for example "单据###已退回"
            // with "B01" becomes "单据B01已退回".
            title = title.replace("###",HRStringUtils.isEmpty(billno)?"":billno);
            //获取消息模板中内容替换完后的结果
            String item = setParams(msgTemplate,businessDynamicObject,"content");
            String content = item.replace("%%%",HRStringUtils.isEmpty(actevalobj)?"":actevalobj);
            content = content.replace("###",HRStringUtils.isEmpty(billno)?"":billno);
            // Reason and modifier are placed only in the content, so "&&&" or "@@@" in the title
            // text stay unreplaced.
            content = content.replace("&&&",HRStringUtils.isEmpty(reason)?"":reason);
            content = content.replace("@@@",HRStringUtils.isEmpty(modifyer)?"":modifyer);
            return Tuple.create(title, content);
        }
    }
}
