/* Stand-in for the platform's MessageInfo (the platform is not here); the message fields this module fills and reads. */
package kd.bos.workflow.engine.msg.info;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class MessageInfo {
    private List<Long> userIds;
    private String title;
    private String content;
    private String contentUrl;
    private Map<String, Object> params;
    private String tag;
    private Date sendTime;

    public List<Long> getUserIds() { return userIds; }
    public void setUserIds(List<Long> userIds) { this.userIds = userIds; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getContentUrl() { return contentUrl; }
    public void setContentUrl(String contentUrl) { this.contentUrl = contentUrl; }
    public void setParams(Map<String, Object> params) { this.params = params; }
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public Date getSendTime() { return sendTime; }
    public void setSendTime(Date sendTime) { this.sendTime = sendTime; }
}
