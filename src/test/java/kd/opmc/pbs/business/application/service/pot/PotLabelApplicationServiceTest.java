/*
 * Drives PotLabelApplicationService through a Host loaded with a JSON table of pbs_potlabel rows,
 * calling its methods by name with JSON-encoded arguments. Each result is checked either through
 * the service's return value or through the host's stored rows in host.data(). The single test
 * saves, lists, disables and deletes on one host in sequence, so every step sees what the earlier
 * steps left behind.
 */
package kd.opmc.pbs.business.application.service.pot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.Host;

class PotLabelApplicationServiceTest {

    @Test
    void labelsOfATeamAreSavedListedDisabledAndDeleted() throws Exception {
        // Rows 101, 102 and 104 are editable and belong to no team. Row 103 already belongs to
        // team 9 but is not editable, and the listing below never includes it.
        Host host = new Host("{\"pbs_potlabel\":["
                + "{\"id\":101,\"isedit\":true,\"enable\":\"1\",\"name\":\"a\"},"
                + "{\"id\":102,\"isedit\":true,\"enable\":\"1\",\"name\":\"b\"},"
                + "{\"id\":103,\"pot\":9,\"isedit\":false,\"enable\":\"1\",\"name\":\"old\"},"
                + "{\"id\":104,\"isedit\":true,\"enable\":\"1\",\"name\":\"draft\"}]}");
        host.run("call", "PotLabelApplicationService", "saveLabels",
                "[{\"label\":{\"id\":101},\"name\":\"Lead\",\"index\":2},"
                        + "{\"label\":{\"id\":102},\"name\":\"Member\",\"index\":1}]", "9");

        DynamicObject[] labels = (DynamicObject[]) host.run("call", "PotLabelApplicationService", "queryLabels", "9");
        // The names come from the save payload, not from the stored "a" and "b". Member has index
        // 1 and Lead has index 2, so the list runs Member, Lead.
        assertEquals("[Member, Lead]", names(labels));

        host.run("call", "PotLabelApplicationService", "disable", "[{\"label\":{\"id\":101}}]");
        // Both 101 and 104 are passed. The assertions expect only 104's row to vanish, while 101
        // stays with enable "0" from the disable call.
        host.run("call", "PotLabelApplicationService", "deleteEditLabelById", "[101, 104]");
        assertEquals("0", row(host.data(), 101).getString("enable"));
        assertEquals(null, row(host.data(), 104));

        host.run("call", "PotLabelApplicationService", "deleteLabelById", "[102]");
        // The disabled label 101 (Lead) is still listed for team 9; only the deleted 102 drops
        // out.
        assertEquals("[Lead]", names((DynamicObject[]) host.run("call", "PotLabelApplicationService", "queryLabels", "9")));
    }

    /**
     * List.toString gives the "[x, y]" form the assertions compare against.
     */
    private static String names(DynamicObject[] labels) {
        List<String> names = java.util.Arrays.stream(labels).map(l -> l.getString("name")).collect(Collectors.toList());
        return names.toString();
    }

    /**
     * Returns null when no row has the id, which the check that 104 was deleted relies on.
     */
    private static JSONObject row(JSONObject data, long id) {
        return data.getJSONArray("pbs_potlabel").stream().map(r -> (JSONObject) r)
                .filter(r -> r.getLongValue("id") == id).findFirst().orElse(null);
    }
}
