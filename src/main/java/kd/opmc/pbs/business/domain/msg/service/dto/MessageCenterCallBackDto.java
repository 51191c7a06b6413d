/*
 * Carries one message-center callback record: a message id, the push time kept as unparsed text,
 * and a message-log status value kept as its string code. The constructor sets all three fields
 * and the setters can replace any of them, and toString renders the record for logging.
 */
package kd.opmc.pbs.business.domain.msg.service.dto;

public class MessageCenterCallBackDto {
    private Long msgId;
    private String pushTimeStr;
    private String msgLogStatusEnumValue;

    public MessageCenterCallBackDto(Long msgId, String pushTimeStr, String msgLogStatusEnumValue) {
        this.msgId = msgId;
        this.pushTimeStr = pushTimeStr;
        this.msgLogStatusEnumValue = msgLogStatusEnumValue;
    }

    public Long getMsgId() {
        return msgId;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }

    public String getPushTimeStr() {
        return pushTimeStr;
    }

    public void setPushTimeStr(String pushTimeStr) {
        this.pushTimeStr = pushTimeStr;
    }

    public String getMsgLogStatusEnumValue() {
        return msgLogStatusEnumValue;
    }

    public void setMsgLogStatusEnumValue(String msgLogStatusEnumValue) {
        this.msgLogStatusEnumValue = msgLogStatusEnumValue;
    }

    /**
     * Wraps the two string fields in single quotes, so an empty push time prints as '' and cannot
     * be mistaken for a missing field.
     */
    @Override
    public String toString() {
        return "MessageCenterCallBackDto{" +
                "msgId=" + msgId +
                ", pushTimeStr='" + pushTimeStr + '\'' +
                ", msgLogStatusEnumValue='" + msgLogStatusEnumValue + '\'' +
                '}';
    }
}
