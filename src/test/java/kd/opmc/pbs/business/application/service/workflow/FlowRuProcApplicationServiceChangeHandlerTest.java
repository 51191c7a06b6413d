/*
 * Tests changing the handler of one waiting task, using the shared workflow fixture from
 * FlowHandlerDomainServiceTest unchanged. The calls run in this order: check that a handler change
 * is allowed, pause the process, then hand the task to user 12. The effects are read from the
 * stored process and task rows.
 */
package kd.opmc.pbs.business.application.service.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.opmc.pbs.business.Host;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainServiceTest;

/** Ann's waiting task 9012 handed to Bob after pausing her process. */
class FlowRuProcApplicationServiceChangeHandlerTest {

    @Test
    void oneTaskChangesHandlerAfterPause() throws Exception {
        // The no-op lambda leaves the fixture data as it is.
        Host host = FlowHandlerDomainServiceTest.host(d -> { });
        assertEquals(true, host.run("call", "FlowRuProcApplicationService", "isAllowedChangeHandler", "9012"));
        host.run("call", "FlowRuProcApplicationService", "pauseProcessForChangeHandler", "9007");
        assertEquals(true, host.run("call", "FlowRuProcApplicationService", "changeHandler", "9012", "12"));
        JSONObject d = host.data();
        // The paused process has procstatus "30".
        assertEquals("30", FlowHandlerDomainServiceTest.row(d, "pbs_flowruproc", 9007).getString("procstatus"));
        // The original task 9012 ends with status "60".
        assertEquals("60", FlowHandlerDomainServiceTest.row(d, "pbs_flowrutask", 9012).getString("taskstatus"));
        // Exactly one task now waits for user 12 on the same role 9010, with status "20".
        assertEquals(1L, d.getJSONArray("pbs_flowrutask").stream().map(r -> (JSONObject) r)
                .filter(r -> r.getLongValue("handler") == 12 && r.getLongValue("flowrurole") == 9010 && "20".equals(r.getString("taskstatus"))).count());
    }
}
