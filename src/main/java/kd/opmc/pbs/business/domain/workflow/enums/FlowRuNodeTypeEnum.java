/*
 * Node types as two-digit string codes from "10" (SELF) to "70" (AUDIT), with a lookup from code
 * back to type.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import java.util.Arrays;

/**
 * 节点类型
 *
 */
public enum FlowRuNodeTypeEnum {

    SELF("10"),

    TOGETHER("20"),

    SUPERIOR("30"),

    INDIRECT_SUPERIOR("40"),

    IN_CHARGE("50"),

    CUSTOM("60"),

    AUDIT("70");

    FlowRuNodeTypeEnum(String code) {
        this.code = code;
    }

    private final String code;

    public String getCode(){
        return code;
    }

    /**
     * Returns the first type whose code equals the argument, so "30" gives SUPERIOR; unmatched or
     * null codes give null.
     */
    public static FlowRuNodeTypeEnum getNodeTypeByCode(String code){
        return Arrays.stream(FlowRuNodeTypeEnum.values()).filter(nodeTypeEnum -> nodeTypeEnum.code.equals(code)).findFirst().orElse(null);
    }
}
