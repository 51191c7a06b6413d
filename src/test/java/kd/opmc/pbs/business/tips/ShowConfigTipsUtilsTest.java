/*
 * Fills hrcs_prompt with prompts keyed by form id and field number, then follows them through the
 * tips utility. It checks that lookup by form gives each number's contents and that getTips fills
 * @name@ placeholders from values given per form. It also checks that the same text reaches a
 * ListColumn's tips and a view callback.
 */
package kd.opmc.pbs.business.tips;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.Tips;
import kd.bos.list.ListColumn;
import kd.opmc.pbs.business.Host;

class ShowConfigTipsUtilsTest {

    @Test
    void tipsOfAFormReachTheListColumnAndTheView() throws Exception {
        Host host = new Host("{\"hrcs_prompt\":[{\"id\":1,\"formid\":\"pbs_x\",\"number\":\"score\",\"content\":\"Score tip\"},"
                + "{\"id\":2,\"formid\":\"pbs_x\",\"number\":\"level\",\"content\":\"Level tip\"},"
                + "{\"id\":3,\"formid\":\"pbs_y\",\"number\":\"score\",\"content\":\"Score of @name@\"}]}");
        Map<?, ?> tips = (Map<?, ?>) host.run("call", "kd.opmc.pbs.business.tips.ShowConfigTipsUtils", "getTipsByFormId", "\"pbs_x\"");
        // Only pbs_x rows count here, so the score list holds one entry although pbs_y also has a
        // score prompt.
        assertEquals("[Score tip]", String.valueOf(tips.get("score")));
        // The second map supplies name=Ann for form pbs_y, turning "Score of @name@" into "Score
        // of Ann". The result nests form id, then number, then a list of texts.
        assertEquals("{pbs_y={score=[Score of Ann]}}", String.valueOf(host.run("call", "kd.opmc.pbs.business.tips.ShowConfigTipsUtils",
                "getTips", "{\"pbs_y\":[\"score\"]}", "{\"pbs_y\":{\"name\":\"Ann\"}}")));

        ListColumn column = new ListColumn();
        ShowConfigTipsUtils.showListColumnTips(column, "level", "pbs_x");
        assertEquals("Level tip", column.getCtlTips().getContent().getLocaleValue());
        Map<String, Object> shown = new HashMap<>();
        // The lambda records what would be pushed to the view, keyed by control key, so the test
        // can read the Tips object stored under "tips".
        ShowConfigTipsUtils.showPanelOrControlTips((key, props) -> shown.put(key, props.get("tips")), "score", "panel", "pbs_x");
        assertEquals("Score tip", ((Tips) shown.get("panel")).getContent().getLocaleValue());
    }
}
