/*
 * Tests two read-only queries on a Host holding time-tag and assessment-node rows.
 * TimeTagApplicationService lists time tags by cycle type and finds one tag by cycle type and
 * name. AssessNodeApplicationService lists the enabled assessment nodes in index order.
 */
package kd.opmc.pbs.business.application.service.timetag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.Host;

class TimeTagApplicationServiceTest {

    @Test
    void timeTagsOfACycleTypeAndActiveAssessNodesAreListed() throws Exception {
        // Name H1 appears under cycle type 7 (id 2) and cycle type 8 (id 3). The nodes are stored
        // out of index order, and node 13 is disabled.
        Host host = new Host("{\"hbss_timestamp\":["
                + "{\"id\":1,\"cycletype\":7,\"number\":\"T2\",\"name\":\"H2\"},"
                + "{\"id\":2,\"cycletype\":7,\"number\":\"T1\",\"name\":\"H1\"},"
                + "{\"id\":3,\"cycletype\":8,\"number\":\"T0\",\"name\":\"H1\"}],"
                + "\"hbss_passessnode\":["
                + "{\"id\":12,\"number\":\"N2\",\"name\":\"Score\",\"index\":2,\"enable\":\"1\"},"
                + "{\"id\":11,\"number\":\"N1\",\"name\":\"Goal\",\"index\":1,\"enable\":\"1\"},"
                + "{\"id\":13,\"number\":\"N3\",\"name\":\"Old\",\"index\":3,\"enable\":\"0\"}]}");

        DynamicObject[] tags = (DynamicObject[]) host.run("call", "TimeTagApplicationService", "queryListByCycleType", "7");
        assertEquals(2, tags.length);
        DynamicObject tag = (DynamicObject) host.run("call", "TimeTagApplicationService",
                "queryListByCycleTypeNName", "7", "\"H1\"");
        // Only the cycle-type-7 tag named H1 matches, so id 3 is not returned.
        assertEquals(2L, tag.getLong("id"));

        DynamicObject[] nodes = (DynamicObject[]) host.run("call", "AssessNodeApplicationService", "queryActivityNode");
        // The disabled node is left out.
        assertEquals(2, nodes.length);
        // Goal has index 1, so it comes first even though its row is stored second.
        assertEquals("Goal", nodes[0].getString("name"));
    }
}
