/*
 * Lists the nine statuses a flow task can have. Each has a code and a display colour, and getText
 * maps it to a label from FlowRuntimeConstants. getFlowRuTaskStatusByCode turns a stored code back
 * into a status.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import java.util.Arrays;

import kd.opmc.pbs.business.domain.workflow.constants.FlowRuntimeConstants;

/**
 * 流程任务状态
 */
public enum FlowRuTaskStatusEnum {

    /**
     * Codes run without gaps from "10" to "90". NOT_ACTIVE and BE_WAITTING share #212121, and
     * REJECTED and PENDING share #FB2323, so colour is not unique across statuses.
     */
    NOT_ACTIVE("10", "#212121"),

    WAITING("20", "#FF991C"),

    PROCESSING("30", "#276FF5"),

    PROCESSED("40", "#1BA854"),

    REJECTED("50", "#FB2323"),

    EXPIRED("60", "#999999"),

    BE_WAITTING("70", "#212121"),

    RETURNED("80", "#F08080"),

    PENDING("90", "#FB2323");

    private final String code;
    private final String colour;

    FlowRuTaskStatusEnum(String code, String colour) {
        this.code = code;
        this.colour = colour;
    }

    public String getCode() {
        return code;
    }

    public String getColour() {
        return colour;
    }

    /**
     * The labels come from the getFlowRuProc* getters, so NOT_ACTIVE, EXPIRED, RETURNED,
     * BE_WAITTING, PENDING and PROCESSING show the same text as the matching role or process
     * states. The empty default is returned only for a constant with no case.
     */
    public String getText() {
        String res = "";
        switch (this) {
            case NOT_ACTIVE:
                res = FlowRuntimeConstants.getFlowRuProcNotActiveText();
                break;
            case WAITING:
                res = FlowRuntimeConstants.getFlowRuProcWaitingText();
                break;
            case PROCESSING:
                res = FlowRuntimeConstants.getFlowRuProcProcessingText();
                break;
            case PROCESSED:
                res = FlowRuntimeConstants.getFlowRuProcProcessedText();
                break;
            case REJECTED:
                res = FlowRuntimeConstants.getFlowRuProcRejectedText();
                break;
            case EXPIRED:
                res = FlowRuntimeConstants.getFlowRuProcExpiredText();
                break;
            case RETURNED:
                res = FlowRuntimeConstants.getFlowRuProcReturnedText();
                break;
            case BE_WAITTING:
                res = FlowRuntimeConstants.getFlowRuProcBeWaittingText();
                break;
            case PENDING:
                res = FlowRuntimeConstants.getFlowRuProcPendingText();
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Returns the first constant whose code equals the argument. A null code, or one such as "00"
     * that is not listed, yields null.
     */
    public static FlowRuTaskStatusEnum getFlowRuTaskStatusByCode(String code) {
        return Arrays.stream(FlowRuTaskStatusEnum.values())
                .filter(timeStampEnums -> timeStampEnums.getCode().equals(code))
                .findFirst().orElse(null);
    }
}
