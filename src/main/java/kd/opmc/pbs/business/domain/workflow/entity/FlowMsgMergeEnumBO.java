/*
 * Uses the same single/multiple pairing as FlowMsgEnumBO, but over FlowRuMsgMergeEnum values.
 * SendMessageDTO carries one of these as its message template pair.
 */
package kd.opmc.pbs.business.domain.workflow.entity;

import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;

public class FlowMsgMergeEnumBO {
    /**
     * 单操作待办
     */
    private FlowRuMsgMergeEnum single;

    /**
     * 多操作(批量)待办
     */
    private FlowRuMsgMergeEnum multiple;

    public FlowMsgMergeEnumBO(FlowRuMsgMergeEnum single, FlowRuMsgMergeEnum multiple) {
        this.single = single;
        this.multiple = multiple;
    }

    /**
     * Both templates stay null until setSingle and setMultiple are called.
     */
    public FlowMsgMergeEnumBO() {
    }

    public FlowRuMsgMergeEnum getSingle() {
        return single;
    }

    public void setSingle(FlowRuMsgMergeEnum single) {
        this.single = single;
    }

    public FlowRuMsgMergeEnum getMultiple() {
        return multiple;
    }

    public void setMultiple(FlowRuMsgMergeEnum multiple) {
        this.multiple = multiple;
    }
}
