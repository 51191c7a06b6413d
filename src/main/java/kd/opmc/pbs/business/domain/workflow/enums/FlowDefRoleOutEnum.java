/*
 * Three ways a role passes work on (first submitter, a set number of handlers, all handlers), each
 * with a two-digit code and a reverse lookup by code.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import java.util.Arrays;

/**
 * 流程定义角色出枚举
 *
 */
public enum FlowDefRoleOutEnum {

    /**首人提交*/
    FIRST_SUBMIT("10"),

    /**设定流出人数*/
    SET_OUT_NUM("20"),

    /**全部处理人*/
    ALL_HANDLER("30");

    FlowDefRoleOutEnum(String code) {
        this.code = code;
    }

    private final String code;

    public String getCode(){
        return code;
    }

    /**
     * "10" gives FIRST_SUBMIT; a code with no match, such as "40" or null, gives null.
     */
    public static FlowDefRoleOutEnum getOutEnumByCode(String code){
        return Arrays.stream(FlowDefRoleOutEnum.values()).filter(outEnum -> outEnum.code.equals(code)).findFirst().orElse(null);
    }
}
