/*
 * Lists the six states a running flow instance can be in. Each state carries a two-character code,
 * a text colour and a background colour, all as hex strings. getText looks up a display label
 * through FlowRuntimeConstants for each state. getFlowRuProcStatusByCode turns a stored code back
 * into a state.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import java.util.Arrays;

import kd.opmc.pbs.business.domain.workflow.constants.FlowRuntimeConstants;

/**
 * 运行流程实例状态
 */
public enum FlowRuProcStatusEnum {

    /**
     * Codes go up by ten from "00" to "50". NOTACTIVE and RUNNING have the same colour pair, so
     * colour alone cannot tell these two states apart.
     */
    NOTACTIVE("00", "#5582F3", "#f2f9ff"),

    RUNNING("10", "#5582F3", "#f2f9ff"),

    PENDING("20", "#FB2323", "#fff2f4"),

    STOP("30", "#FF991C", "#fffbf2"),

    DEPRECATED("40", "#666666", "#f5f5f5"),

    FINISHED("50", "#1BA854", "#f2fff5");


    private final String code;
    private final String colour;
    private final String backColour;

    FlowRuProcStatusEnum(String code, String colour, String backColour) {
        this.code = code;
        this.colour = colour;
        this.backColour = backColour;
    }

    public String getBackColour() {
        return backColour;
    }

    public String getCode() {
        return code;
    }

    public String getColour() {
        return colour;
    }

    /**
     * The label is fetched from FlowRuntimeConstants on every call and not kept on the constant.
     * The empty-string default is returned only for a constant that has no case in this switch.
     */
    public String getText() {
        String res = "";
        switch (this) {
            case RUNNING:
                res = FlowRuntimeConstants.getFlowRuProcRunningText();
                break;
            case PENDING:
                res = FlowRuntimeConstants.getFlowRuProcPendingText();
                break;
            case STOP:
                res = FlowRuntimeConstants.getFlowRuProcStopText();
                break;
            case DEPRECATED:
                res = FlowRuntimeConstants.getFlowRuProcDeprecatedText();
                break;
            case FINISHED:
                res = FlowRuntimeConstants.getFlowRuProcFinishedText();
                break;
            case NOTACTIVE:
                res = FlowRuntimeConstants.getFlowRuProcNotActiveText();
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Scans values() in declaration order and compares each constant's code to the argument with
     * equals. A null argument or an unknown code such as "60" matches nothing and yields null, so
     * callers must check for null.
     */
    public static FlowRuProcStatusEnum getFlowRuProcStatusByCode(String code) {
        return Arrays.stream(FlowRuProcStatusEnum.values())
                .filter(timeStampEnums -> timeStampEnums.getCode().equals(code))
                .findFirst().orElse(null);
    }
}
