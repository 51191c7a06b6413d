/*
 * Task node states, each with a string code and a display colour written as #RRGGBB. Five of the
 * eight states get display text from FlowRuntimeConstants, and a lookup maps a code back to its
 * state.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import java.util.Arrays;

import kd.opmc.pbs.business.domain.workflow.constants.FlowRuntimeConstants;

/**
 * 流程任务节点状态
 *
 */
public enum FlowRuNodeStatusEnum {

    PENDING("10","#FB2323"),

    STOP("15","#FF991C"),

    RUNNING("20","#276FF5"),

    NOT_ACTIVE("30","#212121"),

    FINISHED("40","#1BA854"),

    EXPIRED("60","#808080"),

    BE_WAITTING("70","#EEE8AA"),

    RETURNED("80","#F08080");

    FlowRuNodeStatusEnum(String code,String colour) {
        this.code = code;
        this.colour = colour;
    }

    private final String code;
    private final String colour;

    public String getCode(){
        return code;
    }

    public String getColour(){
        return colour;
    }

    /**
     * EXPIRED, BE_WAITTING and RETURNED fall to the default branch, so they return an empty
     * string.
     */
    public String getText(){
        String res = "";
        switch(this){
            case PENDING:
                res =  FlowRuntimeConstants.getFlowRuProcPendingText();
                break;
            case STOP:
                res =  FlowRuntimeConstants.getFlowRuProcStopText();
                break;
            case RUNNING:
                res =  FlowRuntimeConstants.getFlowRuProcRunning2Text();
                break;
            case NOT_ACTIVE:
                res =  FlowRuntimeConstants.getFlowRuProcNotActiveText();
                break;
            case FINISHED:
                res =  FlowRuntimeConstants.getFlowRuProcFinishedText();
                break;
            default:
        }
        return res;
    }

    /**
     * Linear scan over the eight states: "60" gives EXPIRED, while a code with no state, such as
     * "50", or null gives null.
     */
    public static FlowRuNodeStatusEnum getFlowRuNodeStatusByCode(String code){
        return Arrays.stream(FlowRuNodeStatusEnum.values()).filter(outEnum -> outEnum.code.equals(code)).findFirst().orElse(null);
    }
}
