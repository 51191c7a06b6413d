/*
 * Runs two upgrade services and one task through a Host seeded with JSON rows, then reads the rows
 * back. The prompt upgrade must report how many of its listed prompt ids exist as rows. The
 * base-data upgrade must set createorg only on rows whose id it lists. DataUpgradeTask must leave
 * the first sch_job and sch_schedule rows with enable "0".
 */
package kd.opmc.pbs.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.opmc.pbs.business.Host;

class OpmcPromptUpgradeServiceImplTest {

    @Test
    void promptUpgradeSucceeds() throws Exception {
        // The single prompt row uses an id the service looks for, so exactly one of its 105 ids is
        // found.
        Host host = new Host("{\"hrcs_prompt\":[{\"id\":1716045319361277952,\"formid\":\"pbs_x\",\"number\":\"p\"}]}");
        Map<?, ?> result = (Map<?, ?>) host.run("upgrade", "OpmcPromptUpgradeServiceImpl", "opmc");
        assertEquals("prompts refreshed: 1 of 105 ids found as hrcs_prompt rows", result.get("el"));
    }

    @Test
    void baseDataUpgradeSetsTheCreateOrgOfListedRowsAndTheTaskDisablesItsJob() throws Exception {
        // Rows 77 and 78 carry ids the upgrade does not list, so their createorg of 6 must survive
        // unchanged.
        Host host = new Host("{\"pbs_assessmode\":[{\"id\":1443618200154561536,\"createorg\":5},{\"id\":77,\"createorg\":6}],"
                + "\"pbs_assesspolicy\":[{\"id\":78,\"createorg\":6}]}");
        Map<?, ?> result = (Map<?, ?>) host.run("upgrade", "PBSBaseDataUpgradeTask", "opmc");
        assertEquals(Boolean.TRUE, result.get("success"));
        JSONObject data = host.data();
        // List.toString puts ", " between items, so spaces are stripped before comparing with
        // "[100000,6]". Here 100000 is the org set on the listed row and 6 is the untouched one.
        assertEquals("[100000,6]", data.getJSONArray("pbs_assessmode").stream()
                .map(r -> ((JSONObject) r).getLong("createorg")).collect(java.util.stream.Collectors.toList()).toString().replace(" ", ""));
        assertEquals(6L, data.getJSONArray("pbs_assesspolicy").getJSONObject(0).getLongValue("createorg"));

        host.run("task", "DataUpgradeTask");
        // The job and its schedule are both read back after the task, and each must be switched
        // off.
        assertEquals("0", host.data().getJSONArray("sch_job").getJSONObject(0).getString("enable"));
        assertEquals("0", host.data().getJSONArray("sch_schedule").getJSONObject(0).getString("enable"));
    }
}
