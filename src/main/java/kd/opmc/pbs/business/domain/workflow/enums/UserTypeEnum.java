/*
 * Tells a platform user ("10") apart from an HR person ("20"). getUserTypeEnumByCode maps a stored
 * code back to one of the two constants.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import java.util.Arrays;

/**
 * 用户类型
 */
public enum UserTypeEnum {
    /**
     * 平台用户
     */
    PLATFORM_USER("10"),

    /**
     * 人事人员
     */
    HRPI_PERSON("20");


    private final String code;

    UserTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Any code other than "10" or "20", null included, returns null rather than a default type.
     */
    public static UserTypeEnum getUserTypeEnumByCode(String code) {
        return Arrays.stream(UserTypeEnum.values())
                .filter(userTypeEnum -> userTypeEnum.getCode().equals(code))
                .findFirst().orElse(null);
    }
}
