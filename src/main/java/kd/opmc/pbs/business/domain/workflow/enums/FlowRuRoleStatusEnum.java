/*
 * Lists the statuses a flow role can have. Each status has a code and one display colour, and
 * getText resolves a label through FlowRuntimeConstants. getFlowRuRoleStatusByCode maps a stored
 * code back to a status.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import java.util.Arrays;

import kd.opmc.pbs.business.domain.workflow.constants.FlowRuntimeConstants;

/**
 * 流程角色状态
 */
public enum FlowRuRoleStatusEnum {

    /**
     * The codes skip "40", so a lookup of "40" returns null. NOT_ACTIVE and BE_WAITTING share
     * #212121. BE_WAITTING and RETURNED use the same codes ("70", "80") and colours as the task
     * status enum.
     */
    PENDING("10", "#FB2323"),

    RUNNING("20", "#276FF5"),

    FINISHED("30", "#1BA854"),

    NOT_ACTIVE("50", "#212121"),

    EXPIRED("60", "#999999"),

    BE_WAITTING("70", "#212121"),

    RETURNED("80", "#F08080");

    private final String code;
    private final String colour;

    FlowRuRoleStatusEnum(String code, String colour) {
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
     * Some labels are shared with other enums. PENDING uses the process-pending text and RUNNING
     * uses the processing text, so a change to those constants also changes what the process and
     * task enums show.
     */
    public String getText() {
        String res = "";
        switch (this) {
            case PENDING:
                res = FlowRuntimeConstants.getFlowRuProcPendingText();
                break;
            case RUNNING:
                res = FlowRuntimeConstants.getFlowRuProcProcessingText();
                break;
            case FINISHED:
                res = FlowRuntimeConstants.getFlowRuProcFinishedText();
                break;
            case EXPIRED:
                res = FlowRuntimeConstants.getFlowRuProcExpiredText();
                break;
            case NOT_ACTIVE:
                res = FlowRuntimeConstants.getFlowRuProcNotActiveText();
                break;
            case BE_WAITTING:
                res = FlowRuntimeConstants.getFlowRuProcBeWaittingText();
                break;
            case RETURNED:
                res = FlowRuntimeConstants.getFlowRuProcReturnedText();
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Linear lookup by exact code match. A null or unknown code returns null rather than throwing.
     */
    public static FlowRuRoleStatusEnum getFlowRuRoleStatusByCode(String code) {
        return Arrays.stream(FlowRuRoleStatusEnum.values())
                .filter(timeStampEnums -> timeStampEnums.getCode().equals(code))
                .findFirst().orElse(null);
    }
}
