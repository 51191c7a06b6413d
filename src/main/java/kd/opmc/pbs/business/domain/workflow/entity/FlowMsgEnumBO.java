/*
 * Holds two FlowRuMsgEnum templates side by side: one for a single-operation to-do and one for a
 * multiple (batch) to-do. The caller reads whichever fits the number of items it handles.
 */
package kd.opmc.pbs.business.domain.workflow.entity;

import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgEnum;

public class FlowMsgEnumBO {

    /**
     * 单操作待办
     */
    private FlowRuMsgEnum single;

    /**
     * 多操作(批量)待办
     */
    private FlowRuMsgEnum multiple;

    public FlowMsgEnumBO(FlowRuMsgEnum single, FlowRuMsgEnum multiple) {
        this.single = single;
        this.multiple = multiple;
    }

    /**
     * Leaves both templates null; call the setters before either getter is read.
     */
    public FlowMsgEnumBO() {
    }

    public FlowRuMsgEnum getSingle() {
        return single;
    }

    public void setSingle(FlowRuMsgEnum single) {
        this.single = single;
    }

    public FlowRuMsgEnum getMultiple() {
        return multiple;
    }

    public void setMultiple(FlowRuMsgEnum multiple) {
        this.multiple = multiple;
    }
}
