/*
 * Lists seven kinds of flow role, with codes from "10" to "70" and no colour. getText returns each
 * kind's label from a role-type getter in FlowRuntimeConstants, and getFlowRuRoleTypeByCode maps a
 * stored code back to a kind.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import java.util.Arrays;

import kd.opmc.pbs.business.domain.workflow.constants.FlowRuntimeConstants;

public enum FlowRuRoleTypeEnum {

    SELF("10"),

    APPOINT("20"),

    SUPERIOR("30"),

    SUBORDINATE("40"),

    INCHARGE("50"),

    TOGETHER("60"),

    AUDIT("70");

    private final String code;

    FlowRuRoleTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Each constant has its own label getter here, unlike the status enums that reuse process
     * texts. The empty default is returned only for a constant with no case.
     */
    public String getText() {
        String res = "";
        switch (this) {
            case SELF:
                res = FlowRuntimeConstants.getFlowRuRoleTypeSelfText();
                break;
            case APPOINT:
                res = FlowRuntimeConstants.getFlowRuRoleTypeAppointText();
                break;
            case SUPERIOR:
                res = FlowRuntimeConstants.getFlowRuRoleTypeSuperiorText();
                break;
            case SUBORDINATE:
                res = FlowRuntimeConstants.getFlowRuRoleTypeSubordinateText();
                break;
            case INCHARGE:
                res = FlowRuntimeConstants.getFlowRuRoleTypeInChargeText();
                break;
            case TOGETHER:
                res = FlowRuntimeConstants.getFlowRuRoleTypeTogetherText();
                break;
            case AUDIT:
                res = FlowRuntimeConstants.getFlowRuRoleTypeAuditText();
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Compares each constant's code to the argument with equals. A null code, or a code outside
     * "10" to "70", gives null.
     */
    public static FlowRuRoleTypeEnum getFlowRuRoleTypeByCode(String code) {
        return Arrays.stream(FlowRuRoleTypeEnum.values())
                .filter(timeStampEnums -> timeStampEnums.getCode().equals(code))
                .findFirst().orElse(null);
    }

}
