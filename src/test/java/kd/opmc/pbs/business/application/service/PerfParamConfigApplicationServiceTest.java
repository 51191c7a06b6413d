/*
 * Checks reading epa app parameters: the whole parameter map, one key for a given org, and the
 * performance-summary switch, which defaults to on when no row exists.
 */
package kd.opmc.pbs.business.application.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.opmc.pbs.business.Host;

class PerfParamConfigApplicationServiceTest {
    private static final String S = "PerfParamConfigApplicationService";

    @Test
    void epaParametersAreReadPerOrgWithTheSummarySwitchOnByDefault() throws Exception {
        Host host = new Host("{\"bos_appparam\":[{\"id\":81,\"appid\":\"epa\",\"orgid\":100000,\"viewtype\":\"15\",\"isopenperfsum\":false,\"scale\":2},"
                + "{\"id\":82,\"appid\":\"epa\",\"orgid\":100200,\"viewtype\":\"15\",\"isopenperfsum\":true}]}");
        // With a null org the values come from org 100000, as the scale of 2 and the later false
        // switch show.
        Map<String, Object> root = (Map<String, Object>) host.run("call", S, "getParamConfig", "null");
        assertEquals(2L, root.get("scale"));
        assertEquals(Boolean.TRUE, host.run("call", S, "getParamConfigByKey", "\"isopenperfsum\"", "100200"));
        assertFalse((Boolean) host.run("call", S, "isOpenPerfSum"));
        // A fresh host with no data reads the switch as on.
        assertTrue((Boolean) new Host("{}").run("call", S, "isOpenPerfSum"));
    }
}
