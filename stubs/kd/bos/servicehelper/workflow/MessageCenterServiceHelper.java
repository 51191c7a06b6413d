/* Stand-in for the platform's message centre (the platform is not here): records one msg_message row per message sent, holding its receivers ("11,12"). */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import standin.DataStore;

public class MessageCenterServiceHelper {
    private static final String ENTITY = "msg_message";

    /** Result: {"success": Boolean, "data": {"successMsgIds": [the message's id]}}; no receiver means success false. */
    public static Map<String, Object> sendMessage(MessageInfo info) {
        if (info.getSendTime() == null) {
            info.setSendTime(new Date());
        }
        List<Long> users = info.getUserIds() == null ? Collections.<Long>emptyList() : info.getUserIds();
        StringBuilder receivers = new StringBuilder();
        for (Long user : users) {
            if (user != null && user != 0L) {
                receivers.append(receivers.length() == 0 ? "" : ",").append(user);
            }
        }
        ArrayList<Long> msgIds = new ArrayList<>();
        // This stub delivers nothing to users; it only saves one msg_message row listing every
        // receiver, whereas the platform's message centre sends the message to them.
        if (receivers.length() > 0) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(ENTITY));
            long id = DataStore.nextId();
            row.set("id", id);
            row.set("receiver", receivers.toString());
            row.set("title", info.getTitle());
            row.set("content", info.getContent());
            row.set("tag", info.getTag());
            row.set("contenturl", info.getContentUrl());
            row.set("sendtime", info.getSendTime());
            new HRBaseServiceHelper(ENTITY).save(new DynamicObject[]{row});
            msgIds.add(id);
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put("successMsgIds", msgIds);
        Map<String, Object> result = new HashMap<>();
        result.put("success", !msgIds.isEmpty());
        result.put("data", data);
        if (msgIds.isEmpty()) {
            result.put("message", "no receiver");
        }
        return result;
    }
}
