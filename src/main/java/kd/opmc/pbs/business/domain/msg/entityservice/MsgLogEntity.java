/*
 * Builds unsaved message-log records for a sent message, one per recipient, and leaves saving to
 * the caller. Template fields, the send status, the message id, a task id taken from the URL
 * parameters, and audit fields are copied onto each record. Instances are obtained through
 * ServiceFactory, and every record is created and numbered against the "pbs_msglog" entity.
 */
package kd.opmc.pbs.business.domain.msg.entityservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.common.enums.MsgLogStatusEnum;

public class MsgLogEntity extends OpmcEntityService {
    /**
     * Helper bound to the "pbs_msglog" entity, which is the same key passed to the code rule
     * lookup when each record is numbered.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_msglog");

    public static MsgLogEntity getInstance(){
        return ServiceFactory.getService(MsgLogEntity.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper(){
        return HELPER;
    }

    /**
     * 根据msgId、模板数据生成消息日志实体数据
     *
     * @param msgId 消息实体id
     * @param msgTemplate 消息模板
     * @param messageInfo 消息实体
     * @return 消息日志实体集合
     */
    public List<DynamicObject> generateDynamicObjectByMsg(Long msgId, DynamicObject msgTemplate, MessageInfo messageInfo, MsgLogStatusEnum msgLogStatusEnum, Map<String, String> urlParams){
        // The capacity of 10 is only a sizing hint, since the list ends with one record per user
        // id; an empty recipient list yields an empty list.
        List<DynamicObject> msgLogs = new ArrayList<>(10);
        List<Long> userIds = messageInfo.getUserIds();
        DynamicObject msgLogObj ;
        for(Long userId : userIds){
            // A fresh empty object is created for each recipient, so no record shares state with
            // another.
            msgLogObj = MsgLogEntity.getInstance().generateEmptyDynamicObject();
            // A code-rule number is drawn per record, so a message to N recipients consumes N
            // numbers.
            String number = CodeRuleServiceHelper.getNumber("pbs_msglog", msgLogObj, null);
            msgLogObj.set("number", number);
            msgLogObj.set("user", userId);
            msgLogObj.set("msgchannels", msgTemplate.getString("msgchannel"));
            msgLogObj.set("status", msgLogStatusEnum.getValue());
            // pushtime starts empty and is filled in when a delivery status is later applied to
            // the log.
            msgLogObj.set("pushtime", null);
            msgLogObj.set("msgtemplatenumber", msgTemplate.get("number"));
            msgLogObj.set("msgtemplatename", msgTemplate.get("name"));
            msgLogObj.set("fmsgtype", msgTemplate.getString("msgtype"));
            DynamicObjectCollection msgSceneValues = msgTemplate.getDynamicObjectCollection("msgscenevalue");
            StringBuilder msgSceneIdsSb = new StringBuilder();
            // Joins the non-zero scene ids with a trailing comma each, skipping zero ids; for ids
            // 11, 0, 12 the builder holds "11,12,".
            for(DynamicObject msgSceneValue : msgSceneValues){
                long msgSceneId = msgSceneValue.getLong("fbasedataid_id");
                if(msgSceneId != 0){
                    msgSceneIdsSb.append(msgSceneId);
                    msgSceneIdsSb.append(",");
                }
            }
            // Trims the final comma, so the example gives "11,12"; when no scene id is non-zero
            // the field is left unset rather than set to an empty string.
            if(msgSceneIdsSb.length() > 0){
                msgLogObj.set("msgtemplatesc", msgSceneIdsSb.substring(0, msgSceneIdsSb.length() - 1));
            }

            msgLogObj.set("msgentity", msgTemplate.getDynamicObject("msgentity"));
            msgLogObj.set("msgtemplate", msgTemplate);
            // msgId is null for a failed send, which leaves the logs with no message to be matched
            // against later.
            msgLogObj.set("msg", msgId);
            // The first non-blank key wins, in the order batchTaskId, taskId, pkId; a non-numeric
            // value makes Long.valueOf throw NumberFormatException, and with no key present taskid
            // stays unset.
            if (urlParams != null && !HRStringUtils.isBlank(urlParams.get("batchTaskId"))) {
                msgLogObj.set("taskid", Long.valueOf(urlParams.get("batchTaskId")));
            } else if (urlParams != null && !HRStringUtils.isBlank(urlParams.get("taskId"))) {
                msgLogObj.set("taskid", Long.valueOf(urlParams.get("taskId")));
            } else if(urlParams != null && !HRStringUtils.isBlank(urlParams.get("pkId"))){
                msgLogObj.set("taskid", Long.valueOf(urlParams.get("pkId")));
            }
            // Create and modify times use the message's send time instead of the current time,
            // while creator and modifier are the current user.
            msgLogObj.set("createtime", messageInfo.getSendTime());
            msgLogObj.set("creator", UserServiceHelper.getCurrentUserId());
            msgLogObj.set("modifytime", messageInfo.getSendTime());
            msgLogObj.set("modifier", UserServiceHelper.getCurrentUserId());
            msgLogs.add(msgLogObj);
        }
        return msgLogs;
    }
}
