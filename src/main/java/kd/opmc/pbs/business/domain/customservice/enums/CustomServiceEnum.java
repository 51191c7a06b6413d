/*
 * Fixed primary keys of custom-service records; CustomSerService looks up MESSEAGE_SEND's id to
 * decide whether message sending is switched off.
 */
package kd.opmc.pbs.business.domain.customservice.enums;

/**
 * <p>自定义服务枚举</p>
 */
public enum CustomServiceEnum {


    /**
     * 消息发送
     */
    MESSEAGE_SEND(1804990732818278400L);


    /**
     * 自定义服务id
     */
    private final Long value;

    public Long getValue(){
        return this.value;
    }
     CustomServiceEnum(Long value) {
        this.value = value;
    }

}
