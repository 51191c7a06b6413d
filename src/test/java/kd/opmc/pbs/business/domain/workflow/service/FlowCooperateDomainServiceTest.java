/*
 * Tests the co-handler service: each test builds a host over a JSON data fixture and calls service
 * methods through host.run, passing every argument as a JSON string. Results are checked two ways:
 * through the service's own lookup (coHandlers) and by reading the raw pbs_flowrutask and
 * msg_message tables (coStatuses, receivers). The first test adds, adjusts and deletes co-handlers
 * of task 9012. The second checks that syncing by handler and dealing by main task end in the same
 * state.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import static kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainServiceTest.host;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.Host;
import kd.opmc.pbs.common.utils.CommonResultBo;

/** Co-handlers of Ann's task 9012. */
class FlowCooperateDomainServiceTest {

    /**
     * Asks the service for the co-tasks of main task 9012 and renders each as its handler id plus
     * "co" when iscotask is set, so one co-task of handler 13 gives "13co ".
     */
    @SuppressWarnings("unchecked")
    private static String coHandlers(Host host) throws Exception {
        Map<Long, List<DynamicObject>> m = (Map<Long, List<DynamicObject>>) host.run("call", "FlowCooperateDomainService",
                "getCooperatorByMainTaskIds", "[9012]");
        StringBuilder out = new StringBuilder();
        // A missing 9012 key yields an empty string rather than a null-pointer failure, which lets
        // assertions compare plain strings.
        m.getOrDefault(9012L, java.util.Collections.emptyList()).forEach(t -> out.append(t.getLong("handler.id"))
                .append(t.getBoolean("iscotask") ? "co" : "").append(' '));
        return out.toString();
    }

    @Test
    void cooperatorsAddedAndAdjusted() throws Exception {
        // The no-op consumer leaves the default fixture unchanged.
        Host host = host(d -> { });
        CommonResultBo added = (CommonResultBo) host.run("call", "FlowCooperateDomainService", "setCooperator",
                "{\"9012\":[13]}", "\"ADD_COOPERATOR\"");
        // A code of 1 marks success; the adjustment below that fails returns 0.
        assertEquals(1, added.getCode());
        assertEquals("13co ", coHandlers(host));
        // an unknown main task fails the whole adjustment, which is rolled back
        assertEquals(0, ((CommonResultBo) host.run("call", "FlowCooperateDomainService", "setCooperator",
                "{\"9012\":[12],\"777\":[12]}", "\"ADJUST_COOPERATOR\"")).getCode());
        // Only handler 13's co-task row is left, still "20", so the valid 9012 part of the failed
        // call changed nothing either.
        assertEquals("20 ", coStatuses(host));
        host.run("call", "FlowCooperateDomainService", "setCooperator", "{\"9012\":[12]}", "\"ADJUST_COOPERATOR\"");
        assertEquals(true, coHandlers(host).contains("12co"));
        host.run("call", "FlowCooperateDomainService", "setCooperator", "{\"9012\":[12]}", "\"DEL_COOPERATOR\"");
        // Two rows now carry hosttask 9012, and both end in status "60".
        assertEquals("60 60 ", coStatuses(host));
    }

    /**
     * Reads status strings straight from the stored rows, in table order, for every row whose
     * hosttask is 9012.
     */
    private static String coStatuses(Host host) throws Exception {
        StringBuilder out = new StringBuilder();
        host.data().getJSONArray("pbs_flowrutask").stream().map(r -> (com.alibaba.fastjson.JSONObject) r)
                .filter(r -> r.getLongValue("hosttask") == 9012).forEach(r -> out.append(r.getString("taskstatus")).append(' '));
        return out.toString();
    }

    @Test
    void cooperatorsSyncedFromEpaAndDealtForNewTasks() throws Exception {
        // Ann (11) has Cid (13) as cooperator in activity 71 and Bob's (12) co-task of 9012 has expired: sync by handler,
        // and deal by main task, each give Cid a co-task of 9012 and one message, and Bob none. Cid's own task 9019 is
        // done, with Bob's co-task expired, and Cid has no cooperator.
        java.util.function.Consumer<com.alibaba.fastjson.JSONObject> coop = d -> {
            d.put("epa_cooperator", com.alibaba.fastjson.JSON.parseArray(
                    "[{\"id\":601,\"activity\":71,\"authorizer\":11,\"cooperator\":13}]"));
            d.put("msg_template", com.alibaba.fastjson.JSON.parseArray(
                    "[{\"id\":1778185911608154112,\"number\":\"COOP\",\"msgtemplate\":\"{\\\"title\\\":\\\"COOP\\\"}\"}]"));
            // Seeds co-task 9021 of handler 12 in status "60", so the status check must show it
            // kept and a new row added for handler 13.
            d.getJSONArray("pbs_flowrutask").add(com.alibaba.fastjson.JSON.parseObject("{\"id\":9021,\"handler\":12,"
                    + "\"taskstatus\":\"60\",\"hosttask\":9012,\"iscotask\":true,\"flowruproc\":9007,\"flowrunode\":9008,\"flowrurole\":9010}"));
            FlowHandlerDomainServiceTest.row(d, "pbs_flowrutask", 9019).put("taskstatus", "40");
            FlowHandlerDomainServiceTest.row(d, "pbs_flowrutask", 9020).put("taskstatus", "60");
        };
        Host host = host(coop);
        // Arguments are the activity id, a map from handler 11 to cooperator 13, and the quoted
        // string "1".
        assertEquals(1, ((CommonResultBo) host.run("call", "FlowCooperateDomainService", "syncCooperator", "71", "{\"11\":[13]}", "\"1\"")).getCode());
        assertEquals("12co 13co ", coHandlers(host));
        assertEquals("60 20 ", coStatuses(host));
        assertEquals("[13]", receivers(host));
        // A fresh host rebuilds the fixture, so the deal path starts from the same state as the
        // sync path.
        host = host(coop);
        host.run("call", "FlowCooperateDomainService", "dealCooperateTasks", "[{\"tasks\":[9012,9019],\"cotaskSendMsg\":false}]");
        assertEquals("12co 13co ", coHandlers(host));
        assertEquals("60 20 ", coStatuses(host));
        assertEquals("[13]", receivers(host));
    }

    /**
     * Lists the receiver of every stored message, so "[13]" means exactly one message was sent.
     */
    private static String receivers(Host host) throws Exception {
        return host.data().getJSONArray("msg_message").stream()
                .map(m -> ((com.alibaba.fastjson.JSONObject) m).getString("receiver")).collect(java.util.stream.Collectors.toList()).toString();
    }
}
