/*
 * Codes the kind of object a flow definition is linked to: a form ("10") or an area ("20"). Stored
 * codes are mapped back to constants by exact string match.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import java.util.Arrays;

//流程定义关联类型
public enum RefObjTypeEnum {

    FORM("10"),

    AREA("20");

    private final String code;

    RefObjTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns null for a null code or any code other than "10" or "20".
     */
    public static RefObjTypeEnum getRefObjTypeEnumByCode(String code) {
        return Arrays.stream(RefObjTypeEnum.values())
                .filter(refObjTypeEnum -> refObjTypeEnum.getCode().equals(code))
                .findFirst().orElse(null);
    }
}
