/*
 * Three cooperator operations (add, adjust, delete), each with a two-digit string code, plus a
 * lookup from code back to constant.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import java.util.Arrays;

/**
 * 流程协作人配置操作类型
 *
 **/
public enum FlowCooperatorEnum {

    /**增加协作人*/
    ADD_COOPERATOR("10"),

    /**调整协作人*/
    ADJUST_COOPERATOR("20"),

    /**删除协作人*/
    DEL_COOPERATOR("30");

    FlowCooperatorEnum(String code) {
        this.code = code;
    }

    private final String code;

    public String getCode(){
        return code;
    }

    /**
     * Scans the constants in order: "20" gives ADJUST_COOPERATOR, while an unknown or null code
     * gives null.
     */
    public static FlowCooperatorEnum getOutEnumByCode(String code){
        return Arrays.stream(FlowCooperatorEnum.values()).filter(outEnum -> outEnum.code.equals(code)).findFirst().orElse(null);
    }
}
