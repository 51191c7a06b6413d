/*
 * Tests pausing and restarting processes through FlowRuProcApplicationService, using the fixture
 * and helpers of FlowRuSecondDomainServiceTest. One process is paused while the other stays
 * pending because the user at index 2 is disabled. notPrepareRestart then reports whether Bob's
 * process can restart, under different data. Each data change is written into a new Host built
 * from the edited JSON, so later calls see it. The test ends by submitting the restarted tasks and
 * checking that Bob's process moves to its next node.
 */
package kd.opmc.pbs.business.application.service.workflow;

import static kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainServiceTest.row;
import static kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainServiceTest.rows;
import static kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainServiceTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.opmc.pbs.business.Host;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainServiceTest;

/** Pause Ann's running process; Bob's process waits (Bob disabled) until he is enabled; both restart. */
class FlowRuProcApplicationServicePauseTest {

    @Test
    void pausesAndRestartsRunningAndPendingProcesses() throws Exception {
        // Disables the third bos_user before anything starts.
        Host host = FlowRuSecondDomainServiceTest.host(d -> d.getJSONArray("bos_user").getJSONObject(2).put("enable", "0"));
        long ann = start(host, "startProcess", 81);
        long bob = start(host, "startProcess", 82);
        // The arguments are the process ids, pause type "10" and the reason "hold".
        host.run("call", "FlowRuProcApplicationService", "pauseProcess", "[" + ann + "]", "\"10\"", "\"hold\"");
        JSONObject d = host.data();
        long annNode = row(d, "pbs_flowruproc", ann).getLongValue("currentnode");
        long bobNode = row(d, "pbs_flowruproc", bob).getLongValue("currentnode");
        // Ann's process is paused ("30") with its node at "15". Bob's process stays at "20" with
        // its node at "10".
        assertEquals("30 15 20 10", row(d, "pbs_flowruproc", ann).getString("procstatus") + " " + row(d, "pbs_flowrunode", annNode).getString("nodestatus")
                + " " + row(d, "pbs_flowruproc", bob).getString("procstatus") + " " + row(d, "pbs_flowrunode", bobNode).getString("nodestatus"));
        JSONObject op = rows(d, "pbs_flowruoprecord", "flowruproc", ann).get(0);
        // The pause writes an operation record of type "20" that keeps the pause type and reason.
        assertEquals("20 10 hold", op.getString("optype") + " " + op.getString("pausetype") + " " + op.getString("description"));
        // the node of a pending role is read from a query row that selected only flowrunode.handlertype
        assertEquals(true, host.run("call", "FlowRuProcApplicationService", "notPrepareRestart", "" + bob));
        // a node with no replacement handler type: still not ready (it threw NullPointerException)
        d = host.data();
        // The change is made on the JSON copy and only takes effect once the copy is loaded into a
        // new Host.
        row(d, "pbs_flowrunode", bobNode).remove("handlertype");
        host = new Host(d.toJSONString());
        assertEquals(true, host.run("call", "FlowRuProcApplicationService", "notPrepareRestart", "" + bob));

        // Re-enables the user and reloads, so Bob's process becomes ready to restart.
        d.getJSONArray("bos_user").getJSONObject(2).put("enable", "1");
        host = new Host(d.toJSONString());
        assertEquals(false, host.run("call", "FlowRuProcApplicationService", "notPrepareRestart", "" + bob));
        host.run("call", "FlowRuProcApplicationService", "restartProcess", "[" + ann + "," + bob + "]");
        d = host.data();
        // Both processes are back at "10" and their current nodes at "20".
        assertEquals("10 20 10 20", row(d, "pbs_flowruproc", ann).getString("procstatus") + " " + row(d, "pbs_flowrunode", annNode).getString("nodestatus")
                + " " + row(d, "pbs_flowruproc", bob).getString("procstatus") + " " + row(d, "pbs_flowrunode", bobNode).getString("nodestatus"));
        // Ann's second operation record is the restart, with type "10".
        assertEquals("10", rows(d, "pbs_flowruoprecord", "flowruproc", ann).get(1).getString("optype"));
        // Keeps only Bob's own (non-replacement) tasks on the node his process stood at.
        List<JSONObject> bobTasks = rows(d, "pbs_flowrutask", "handler", 12).stream().filter(t -> t.getLongValue("flowruproc") == bob
                && t.getLongValue("flowrunode") == bobNode && !t.getBooleanValue("isreplace")).collect(Collectors.toList());
        // the restarted role runs, so Bob's new task waits for him (it was saved not active)
        assertEquals("[20]", bobTasks.stream().map(t -> t.getString("taskstatus")).collect(Collectors.toList()).toString());
        // One message per receiver: three restart notices and one start notice, sorted.
        assertEquals("[Restarted 11, Restarted 11, Restarted 13, Started 12]", msgs(d).toString());
        // Bob and Ann submit and Bob's process goes on (the role's placeholder task without handler held it)
        long annPeer = rows(d, "pbs_flowrutask", "handler", 11).stream().filter(t -> t.getLongValue("flowruproc") == bob).findFirst().get().getLongValue("id");
        host.run("call", "FlowRuProcApplicationService", "submitTask", "[" + bobTasks.get(0).getLongValue("id") + "," + annPeer + "]");
        // Bob's process has left the node it was paused at.
        assertNotEquals(bobNode, row(host.data(), "pbs_flowruproc", bob).getLongValue("currentnode"));
    }

    /**
     * Sorting makes the comparison independent of the order the messages were sent in.
     */
    private static List<String> msgs(JSONObject d) {
        return d.getJSONArray("msg_message").stream().map(m -> (JSONObject) m)
                .map(m -> m.getString("title") + " " + m.getString("receiver")).sorted().collect(Collectors.toList());
    }
}
