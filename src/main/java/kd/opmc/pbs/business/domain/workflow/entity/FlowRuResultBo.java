/*
 * Result of running one flow step: the running process id, a map of role id to the parameter text
 * for the message template, the handler get mode, and a pending flag. isPending is a primitive
 * boolean and defaults to false, while ruProcId and the map start null.
 */
package kd.opmc.pbs.business.domain.workflow.entity;

import java.util.Map;

public class FlowRuResultBo {

    private Long ruProcId;

    /**
     * 发送消息模版的参数消息
     */
    private Map<Long, String> roleMsg;

    private String handlerGetMode;
    private boolean isPending;

    public Long getRuProcId() {
        return ruProcId;
    }

    public void setRuProcId(Long ruProcId) {
        this.ruProcId = ruProcId;
    }

    public Map<Long, String> getRoleMsg() {
        return roleMsg;
    }

    public void setRoleMsg(Map<Long, String> roleMsg) {
        this.roleMsg = roleMsg;
    }

    public String getHandlerGetMode() {
        return handlerGetMode;
    }

    public void setHandlerGetMode(String handlerGetMode) {
        this.handlerGetMode = handlerGetMode;
    }

    public boolean isPending() {
        return isPending;
    }

    /**
     * The parameter shares the field's name, so the this prefix is what assigns the field instead
     * of the parameter.
     */
    public void setPending(boolean isPending) {
        this.isPending = isPending;
    }
}
