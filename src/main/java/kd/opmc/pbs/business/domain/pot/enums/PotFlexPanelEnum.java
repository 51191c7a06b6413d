/*
 * Maps each pot tab name to the name of the flex panel shown for that tab. getPanelByTabName scans
 * the constants in declaration order and returns the panel of the first tab whose name matches.
 */
package kd.opmc.pbs.business.domain.pot.enums;

import kd.hr.hbp.common.util.HRStringUtils;

public enum PotFlexPanelEnum {

    POT_TAB_ONE("pot_tab_one", "flexpanelapone"),
    POT_TAB_TWO("pot_tab_two", "flexpanelaptwo"),
    POT_TAB_THREE("pot_tab_three", "flexpanelapthree"),
    POT_TAB_FOUR("pot_tab_four", "flexpanelapfour"),
    POT_TAB_FIVE("pot_tab_five", "flexpanelapfive");

    private final String tabName;
    private final String panelName;

    PotFlexPanelEnum(String tabName, String panelName) {
        this.tabName = tabName;
        this.panelName = panelName;
    }

    public String getTabName() {
        return tabName;
    }

    public String getPanelName() {
        return panelName;
    }

    public static String getPanelByTabName(String tabName) {
        for (PotFlexPanelEnum panelEnum: values()) {
            if (HRStringUtils.equals(panelEnum.getTabName(), tabName)) {
                return panelEnum.panelName;
            }
        }
        // An unknown tab name yields an empty string rather than null, so callers get no null
        // back.
        return "";
    }
}
