/* Stand-in for the platform's UpdatePromptHelper (the platform is not here): prompts are hrcs_prompt rows; reports how many listed ids it found. */
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.UpgradeResult;
import standin.DataStore;

public class UpdatePromptHelper {
    public static UpgradeResult updatePrompt(List<Long> ids) {
        int found = 0;
        for (Long id : ids) {
            DynamicObject row = id == null ? null : DataStore.find(id);
            if (row != null && "hrcs_prompt".equals(row.getDataEntityType().getName())) {
                found++;
            }
        }
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setEl("prompts refreshed: " + found + " of " + ids.size() + " ids found as hrcs_prompt rows");
        return result;
    }
}
