/*
 * Tests the licence helper through a Host built from JSON tables. In those tables hrpi_person
 * links person ids 11 and 12 to person index ids 501 and 502, and pbs_certdetail holds one signed
 * row per pid. The first test checks three things in order: verifying by pid or by person id sorts
 * ids into changed and missing lists, a refused licence claims nothing, and releasing by person id
 * still deletes that person's row. The second test checks that an empty pid list is refused.
 */
package kd.opmc.pbs.business.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.hr.hbp.bussiness.cert.HRBizCertSignHelper;
import kd.opmc.pbs.business.Host;

class PBSCertCommonHelperTest {
    private static final String HELPER = "kd.opmc.pbs.business.license.PBSCertCommonHelper";

    /** A detail row of pid 501 signed as the module signs it, and one of pid 502 whose signature was changed. */
    private static Host host() throws Exception {
        String sign = HRBizCertSignHelper.getSignData("501", "opmc/pbs_x-null");
        // Pid 503 has no row in either table, so it is the case that must come back as
        // non-existent.
        return new Host("{\"hrpi_person\":[{\"id\":11,\"personindexid\":501},{\"id\":12,\"personindexid\":502}],"
                + "\"pbs_certdetail\":[{\"id\":1,\"pid\":501,\"groupid\":\"opmc/pbs_x\",\"shastr\":\"" + sign + "\"},"
                + "{\"id\":2,\"pid\":502,\"groupid\":\"opmc/pbs_x\",\"shastr\":\"changed\"}]}");
    }

    @Test
    void refusedLicenceReportsChangedSignaturesAndOccupiesNothing() throws Exception {
        Host host = host();
        // Arguments go in as JSON text: quoted strings for the app and form, and an array for the
        // ids.
        Map<?, ?> checked = (Map<?, ?>) host.run("call", HELPER, "verifyCertByPid", "\"opmc\"", "\"pbs_x\"", "[501,502,503]");
        assertEquals("FORBID", checked.get("STATE"));
        // String.valueOf compares only the printed form, so the assertion holds whatever list or
        // set type the helper returns.
        assertEquals("[502]", String.valueOf(checked.get("EXCEPTID")));
        assertEquals("[503]", String.valueOf(checked.get("NEXISTID")));

        Map<?, ?> byPerson = (Map<?, ?>) host.run("call", HELPER, "verifyCertByPersonId", "\"opmc\"", "\"pbs_x\"", "[11,12]");
        // Person 12 resolves to pid 502, so the changed signature is reported under the person id
        // rather than the pid.
        assertEquals("[12]", String.valueOf(byPerson.get("EXCEPTID")));

        // Pid 503 has no detail row, and with the licence refused the count update reports FALSE.
        Map<?, ?> used = (Map<?, ?>) host.run("call", HELPER, "updateUsedCertCount", "\"opmc\"", "\"pbs_x\"", "[503]");
        assertEquals("FALSE", used.get("STATE"));
        host.run("call", HELPER, "releaseCertByPersonId", "\"opmc\"", "\"pbs_x\"", "[11]");
        // One row is left after releasing person 11, and it is pid 502's. So the release removed
        // pid 501's row even though verification was refused.
        assertEquals(1, host.data().getJSONArray("pbs_certdetail").size());
        assertEquals(502L, host.data().getJSONArray("pbs_certdetail").getJSONObject(0).getLongValue("pid"));
    }

    @Test
    void emptyPidListIsRefused() throws Exception {
        Exception refused = assertThrows(Exception.class,
                () -> host().run("call", HELPER, "verifyCertByPid", "\"opmc\"", "\"pbs_x\"", "[]"));
        // The message is read from getCause because run hands back the helper's exception wrapped
        // in another.
        assertEquals("Call parameter pids is null or empty,please check!", refused.getCause().getMessage());
    }
}
