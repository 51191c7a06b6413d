/*
 * Maps each cycle-length code to a number of months; CUS_MONTH stands for a custom length and
 * carries 0 months.
 */
package kd.opmc.pbs.business.domain.perfcecycle.enums;

import kd.hr.hbp.common.util.HRStringUtils;

public enum CeCycleLenEnum {
    ONE_MONTH("1", 1),
    TWO_MONTH("2", 2),
    THREE_MONTH("3", 3),
    SIX_MONTH("6", 6),
    TWELVE_MONTH("12", 12),
    CUS_MONTH("0", 0);


    private final String value;
    private final int intValue;
    CeCycleLenEnum(String value, int intValue) {
        this.value = value;
        this.intValue = intValue;
    }

    public String getValue() {
        return this.value;
    }

    public int getIntValue() {
        return this.intValue;
    }

    /**
     * Scans the constants in declaration order and returns the first whose code equals the
     * argument. For example, "6" gives SIX_MONTH, and an unknown code such as "4" gives null.
     */
    public static CeCycleLenEnum getByValue(String value) {
        for (CeCycleLenEnum sexEnum : CeCycleLenEnum.values()) {
            if (HRStringUtils.equals(sexEnum.getValue(), value)) {
                return sexEnum;
            }
        }
        return null;
    }

}
