/*
 * Codes the five ways a flow node's handler can be replaced, from "10" to "50".
 * getReplaceHandlerTypeByCode maps a stored code back to a constant.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import java.util.Arrays;

/**
 * 流程节点替换处理人类型
 */
public enum ReplaceHandlerTypeEnum {


    SUPERIOR("10"),

    SCHEME_CREATOR("20"),

    IN_CHARGE("30"),

    APPOINT("40"),

    INDIRECT_SUPERIOR("50");


    private final String code;

    ReplaceHandlerTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Checks each constant's code with equals against the argument. A null or unlisted code such
     * as "60" returns null, so callers must handle that case.
     */
    public static ReplaceHandlerTypeEnum getReplaceHandlerTypeByCode(String code) {
        return Arrays.stream(ReplaceHandlerTypeEnum.values())
                .filter(handlerTypeEnum -> handlerTypeEnum.getCode().equals(code))
                .findFirst().orElse(null);
    }
}
