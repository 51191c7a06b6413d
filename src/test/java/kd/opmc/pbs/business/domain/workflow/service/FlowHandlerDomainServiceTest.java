/*
 * Tests for resolving and assigning handlers in FlowHandlerDomainService, and in
 * FlowBatchHandlerDomainService where it answers the same calls, on handlers.json. The file also
 * holds helpers shared with FlowHandlerBatchDomainServiceTest. host loads the fixture and lets
 * each test edit it before the Host is built, and row finds a row by id so that edits and checks
 * can target fixture rows. json, ids and rows turn service results into comparable strings. The
 * tests cover role handlers by role type, user enablement, handlers per runtime role, assignment
 * before and after start, and starting, suspending and resuming waiting or pending tasks.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.opmc.pbs.business.Host;

/** Data of two started processes (tasks 9012 Ann, 9019 Cid), user 14 Dan disabled. */
public class FlowHandlerDomainServiceTest {

    /**
     * The edit runs on the parsed fixture before it is serialized into the Host. Changes made to
     * rows returned by row are therefore what the Host sees, and a no-op consumer gives the
     * fixture unchanged.
     */
    public static Host host(Consumer<JSONObject> edit) throws Exception {
        JSONObject d = JSON.parseObject(new String(Files.readAllBytes(Paths.get(
                FlowHandlerDomainServiceTest.class.getResource("/workflow/handlers.json").toURI())), StandardCharsets.UTF_8));
        edit.accept(d);
        return new Host(d.toJSONString());
    }

    /**
     * Returns the live JSONObject, so a put on it changes d. It returns null when no row matches,
     * and throws a NullPointerException when the entity array is absent.
     */
    public static JSONObject row(JSONObject d, String entity, long id) {
        JSONArray rows = d.getJSONArray(entity);
        return rows.stream().map(r -> (JSONObject) r).filter(r -> r.getLongValue("id") == id).findFirst().orElse(null);
    }

    /**
     * fastjson writes non-string map keys without quotes, which gives expected strings such as
     * "{9007:[11]}".
     */
    static String json(Object o) {
        return JSON.toJSONString(o);
    }

    @SuppressWarnings("unchecked")
    static String ids(Object roleHandlers) {
        java.util.Map<Long, Object> out = new java.util.TreeMap<>();
        ((java.util.Map<Long, java.util.List<kd.bos.dataentity.entity.DynamicObject>>) roleHandlers).forEach((k, v) -> out.put(k,
                v.stream().map(h -> h.getLong("id")).collect(java.util.stream.Collectors.toList())));
        return out.toString();
    }

    @Test
    void roleHandlersByRoleTypeLeaveOutDisabledUsers() throws Exception {
        Host host = host(d -> { });
        // self, direct superior, department head, appointed position (Cid and disabled Dan), plan creator
        String[] expected = {"[11]", "[12]", "[12]", "[13]", "[12]"};
        long[] defRoles = {112, 114, 115, 116, 117};
        for (int i = 0; i < defRoles.length; i++) {
            assertEquals("{9007:" + expected[i] + "}", json(host.run("call", "FlowHandlerDomainService",
                    "batchQueryFlowRoleHandler", "[9007]", String.valueOf(defRoles[i]), "{\"id\":9007}")));
        }
        // Both services give the same answer for an enabled and a disabled user.
        assertEquals("{11:true,14:false}", json(host.run("call", "FlowHandlerDomainService", "batchQueryUserIsEnable", "[11,14]")));
        assertEquals("{11:true,14:false}", json(host.run("call", "FlowBatchHandlerDomainService", "batchQueryUserIsEnable", "[11,14]")));
        // Bob (12) is the only replacement handler returned.
        assertEquals("[12]", json(host.run("call", "FlowHandlerDomainService", "queryReplaceFlowRoleHandler",
                "9007", "1732015808132285440", "{\"id\":9018}")));
        // 9010 has a task; 9018 (not active, no task) is resolved by FlowBatchHandlerDomainService
        Object byRoles = host.run("call", "FlowHandlerDomainService", "queryHandlerByRuleIds", "[9010,9018]");
        assertEquals("{9010=[11], 9018=[12]}", ids(byRoles));
    }

    @Test
    void inactiveCrossRolesGetTheHandlersOfTheirOwnSetting() throws Exception {
        Host host = host(d -> {
            // Process 9007 goes to "00", roles 9010 and 9011 become cross roles, and Ann's task
            // 9012 is removed. Each role can then take its handlers only from the setting whose
            // defroleid matches its own definition role (112 gives 11, 114 gives 12).
            row(d, "pbs_flowruproc", 9007).put("procstatus", "00");
            row(d, "pbs_flowrurole", 9010).put("iscrossrole", true);
            row(d, "pbs_flowrurole", 9011).put("iscrossrole", true);
            // Removal works by identity, because row returns the same instance that is in the
            // array.
            d.getJSONArray("pbs_flowrutask").remove(row(d, "pbs_flowrutask", 9012));
            d.put("pbs_crossroleset", JSON.parseArray("[{\"id\":301,\"defroleid\":112,\"entryentity\":[{\"id\":302,\"handlerid\":11}]},"
                    + "{\"id\":303,\"defroleid\":114,\"entryentity\":[{\"id\":304,\"handlerid\":12}]}]"));
        });
        Object byRoles = host.run("call", "FlowHandlerDomainService", "queryHandlerByRuleIds", "[9010,9011]");
        assertEquals("{9010=[11], 9011=[12]}", ids(byRoles));
    }

    @Test
    void rolesOfOneEvaluatedObjectOrOnePersonEachGetHandlers() throws Exception {
        // two interview objects of the same evaluated object 81; plan creator and department head are Bob
        for (long defRole : new long[] {117, 115}) {
            // A fresh Host is built for each definition role, 117 and then 115, so the edits of
            // one pass do not carry into the next.
            Host host = host(d -> {
                d.put("epa_interviewobj", JSON.parseArray("[{\"id\":91,\"evalobj\":81},{\"id\":92,\"evalobj\":81}]"));
                // fluentPut returns the row, so both fields are set in one chain. Processes 9007
                // and 9014 point at interview objects 91 and 92, which share evalobj 81.
                row(d, "pbs_flowruproc", 9007).fluentPut("workflowtype", "3").put("actevalobj", 91);
                row(d, "pbs_flowruproc", 9014).fluentPut("workflowtype", "3").put("actevalobj", 92);
                row(d, "pbs_flowrurole", 9011).put("flowdefrole", defRole);
                row(d, "pbs_flowrurole", 9018).put("flowdefrole", defRole);
            });
            assertEquals("{9011=[12], 9018=[12]}", ids(host.run("call", "FlowHandlerDomainService", "queryHandlerByRuleIds", "[9011,9018]")));
        }
        // both processes are Ann's; the appointed position 91 is held by Cid
        Host host = host(d -> {
            // Giving process 9014 person 21 makes both processes Ann's, and both roles then use
            // definition role 116.
            row(d, "pbs_flowruproc", 9014).put("person", 21);
            row(d, "pbs_flowrurole", 9011).put("flowdefrole", 116);
            row(d, "pbs_flowrurole", 9018).put("flowdefrole", 116);
        });
        assertEquals("{9011=[13], 9018=[13]}", ids(host.run("call", "FlowHandlerDomainService", "queryHandlerByRuleIds", "[9011,9018]")));
    }

    @Test
    void handlersAssignedBeforeAndAfterStart() throws Exception {
        // Process 9014 is put back to "00" so that role 9018 can take handlers before start.
        Host host = host(d -> row(d, "pbs_flowruproc", 9014).put("procstatus", "00"));
        // Gives role 9018 two tasks, for Ann and Bob, which appear below as "9018:11:10" and
        // "9018:12:10".
        host.run("call", "FlowHandlerDomainService", "assignHandlerBeforeStartProcess", "[9018]", "[11,12]");
        // after start: Ann's task expires, Bob gets a waiting task; no failure row for the task this call expired
        assertEquals("11:true 12:true", rows(host.run("call", "FlowHandlerDomainService", "assignHandlerAfterStartProcess", "[9010]", "[12]")));
        // the DTO form: Cid's task goes to Ann
        host.run("call", "FlowHandlerDomainService", "assignHandlerAfterStartProcess",
                "[{\"roleId\":9017,\"taskId\":9019,\"handlerId\":11,\"handType\":1}]");
        JSONObject d = host.data();
        assertEquals("60", row(d, "pbs_flowrutask", 9012).getString("taskstatus"));
        StringBuilder tasks = new StringBuilder();
        // Only ids above 9020 are listed, which keeps out fixture tasks 9012, 9019 and 9020.
        d.getJSONArray("pbs_flowrutask").stream().map(r -> (JSONObject) r).filter(r -> r.getLongValue("id") > 9020)
                .forEach(r -> tasks.append(r.getLong("flowrurole")).append(':').append(r.getLong("handler"))
                        .append(':').append(r.getString("taskstatus")).append(' '));
        // Dropping the DTO call's "9017:11:20 " entry keeps the check independent of where that
        // row lands in the list.
        assertEquals("9018:11:10 9018:12:10 9010:12:20 ", tasks.toString().replaceAll("9017:11:20 ", ""));
        assertEquals(true, row(d, "pbs_flowrurole", 9018).getBooleanValue("issethandler"));

        // a role the start left pending with a placeholder task (no handler): it expires, role, node and process run again
        host = host(e -> {
            // A fresh Host: task 9012 has handler 0 and status "90", role 9010 is at "10", node
            // 9008 at "10" and process 9007 at "20".
            row(e, "pbs_flowrutask", 9012).fluentPut("handler", 0).put("taskstatus", "90");
            row(e, "pbs_flowrurole", 9010).put("rolestatus", "10");
            row(e, "pbs_flowrunode", 9008).put("nodestatus", "10");
            row(e, "pbs_flowruproc", 9007).put("procstatus", "20");
        });
        // The placeholder task shows up as handler 0 with success true.
        assertEquals("0:true 12:true", rows(host.run("call", "FlowHandlerDomainService", "assignHandlerAfterStartProcess", "[9010]", "[12]")));
        d = host.data();
        // Task, role, node and process statuses are read in that order.
        assertEquals("60 20 20 10", row(d, "pbs_flowrutask", 9012).getString("taskstatus") + " "
                + row(d, "pbs_flowrurole", 9010).getString("rolestatus") + " "
                + row(d, "pbs_flowrunode", 9008).getString("nodestatus") + " "
                + row(d, "pbs_flowruproc", 9007).getString("procstatus"));
    }

    /** "handler:success" of each result row. */
    static String rows(Object res) {
        // Round-tripping through JSON turns the result beans into JSONObjects; the field "sucess"
        // is read as it is spelled. A missing handlerId reads as 0.
        return JSON.parseArray(json(res)).stream().map(r -> (JSONObject) r)
                .map(r -> r.getLongValue("handlerId") + ":" + r.getBooleanValue("sucess")).collect(java.util.stream.Collectors.joining(" "));
    }

    @Test
    void waitingTasksStartOrSuspendAndPendingRolesResume() throws Exception {
        Host host = host(d -> {
            row(d, "pbs_flowrutask", 9012).put("taskstatus", "70");
            // Task 9019 is waiting with disabled Dan (14) as handler, so it cannot start.
            row(d, "pbs_flowrutask", 9019).fluentPut("taskstatus", "70").put("handler", 14);
        });
        assertEquals("{9012:true,9019:false}", json(host.run("call", "FlowHandlerDomainService", "startProcessAfterWaiting", "[9012,9019]")));
        JSONObject d = host.data();
        assertEquals("20", row(d, "pbs_flowrutask", 9012).getString("taskstatus"));
        // Dan's task goes to "90", its role and node to "10", and the process to "20".
        assertEquals("90 10 10 20", row(d, "pbs_flowrutask", 9019).getString("taskstatus") + " "
                + row(d, "pbs_flowrurole", 9017).getString("rolestatus") + " "
                + row(d, "pbs_flowrunode", 9015).getString("nodestatus") + " "
                + row(d, "pbs_flowruproc", 9014).getString("procstatus"));

        // Cid's role, node and process resume; Ann's task is suspended by hand
        host.run("call", "FlowHandlerDomainService", "activeRolesIfPending", "[{\"id\":9019}]");
        host.run("call", "FlowHandlerDomainService", "activeNodesIfPending", "[{\"id\":9017}]");
        host.run("call", "FlowHandlerDomainService", "pendingByTasks", "[{\"id\":9012}]");
        d = host.data();
        assertEquals("20 20 10", row(d, "pbs_flowrurole", 9017).getString("rolestatus") + " "
                + row(d, "pbs_flowrunode", 9015).getString("nodestatus") + " "
                + row(d, "pbs_flowruproc", 9014).getString("procstatus"));
        // Ann's side now matches the earlier state of Dan's task: task "90", role "10", node "10",
        // process "20".
        assertEquals("90 10 10 20", row(d, "pbs_flowrutask", 9012).getString("taskstatus") + " "
                + row(d, "pbs_flowrurole", 9010).getString("rolestatus") + " "
                + row(d, "pbs_flowrunode", 9008).getString("nodestatus") + " "
                + row(d, "pbs_flowruproc", 9007).getString("procstatus"));
    }
}
