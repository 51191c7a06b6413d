/*
 * Team status codes stored as strings, with a rule that derives a team's status from its enable
 * flag and its effect date.
 */
package kd.opmc.pbs.business.domain.pot.enums;

import java.util.Date;

import kd.bos.dataentity.utils.StringUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public enum POTStatusEnum {
    PREPARATION("10"),
    RUNNING("20"),
    SEALED("30");

    private final String value;

    POTStatusEnum(String value) {
        this.value = value;
    }

    public static POTStatusEnum calculateTeamStatus(String enable, Date effectDate) {
        // A missing date gives RUNNING whatever the enable flag is.
        if (effectDate == null) {
            return RUNNING;
        }
        // Both dates are cut to the day, so time of day is ignored. With enable "1", an effect
        // date of today gives RUNNING and tomorrow gives PREPARATION; any other enable value gives
        // SEALED.
        effectDate = HRDateTimeUtils.truncateDate(effectDate);
        Date currentDate = HRDateTimeUtils.truncateDate(new Date());
        POTStatusEnum result;
        if (StringUtils.equals("1", enable)) {
            result = effectDate.after(currentDate) ? PREPARATION : RUNNING;
        } else {
            result = SEALED;
        }
        return result;
    }

    public String getValue() {
        return value;
    }
}
