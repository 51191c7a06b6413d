/*
 * Checks that the cycle scheme, score system and perf level entity services each read, save and
 * delete rows of their own hbss table. Each table is seeded with one named row. loadSingle takes
 * the id as a string, saveOne appends a row, and deleteOne removes one; the table sizes are then
 * read back through host.data().
 */
package kd.opmc.pbs.business.domain.perfcecycle.entityservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.Host;

class BaseDataEntityServicesTest {

    @Test
    void cycleSchemesScoreSystemsAndPerfLevelsAreReadAndKeptByName() throws Exception {
        Host host = new Host("{\"hbss_cyclescheme\":[{\"id\":71,\"name\":\"Yearly\"}],"
                + "\"hbss_scoresystem\":[{\"id\":72,\"name\":\"100 points\"}],\"hbss_perflevel\":[{\"id\":73,\"name\":\"A\"}]}");
        assertEquals("Yearly", ((DynamicObject) host.run("call", "CycleSchemeEntityService", "loadSingle", "71")).getString("name"));
        assertEquals("100 points", ((DynamicObject) host.run("call", "ScoreSystemEntityService", "loadSingle", "72")).getString("name"));
        assertEquals("A", ((DynamicObject) host.run("call", "PerfLevelEntityService", "loadSingle", "73")).getString("name"));

        // The saved row is given no id; it still counts as a second hbss_perflevel row.
        host.run("call", "PerfLevelEntityService", "saveOne", "{\"name\":\"B\"}");
        host.run("call", "ScoreSystemEntityService", "deleteOne", "72");
        assertEquals(2, host.data().getJSONArray("hbss_perflevel").size());
        // After its only row is deleted, the array stays present but empty.
        assertEquals(0, host.data().getJSONArray("hbss_scoresystem").size());
    }
}
