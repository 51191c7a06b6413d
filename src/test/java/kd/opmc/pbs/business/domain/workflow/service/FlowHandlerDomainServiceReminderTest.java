/*
 * Checks the reminder entry points of FlowHandlerDomainService on the running-flows.json fixture:
 * reminderProcess by task ids and reminderProcessByActevalObj by evaluation object ids. A Monitor
 * registered through the standin_extension table records the tasks passed to taskStatusMonitor in
 * the static SEEN list. This lets the test see the suspension reach that extension point.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.Host;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkFlowTaskOutService;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;

class FlowHandlerDomainServiceReminderTest {
    /**
     * Thread-safe because the service, not the test, calls Monitor. It is never cleared, so
     * entries persist across tests in the same JVM, which is why the check uses contains.
     */
    static final List<String> SEEN = new CopyOnWriteArrayList<>();

    /** A task status monitor registered at the extension point. */
    public static class Monitor implements IWorkFlowTaskOutService {
        @Override
        public Map<Object, Object> taskStatusMonitor(DynamicObject[] oldTasks, DynamicObject[] newTasks) {
            for (DynamicObject task : newTasks) {
                SEEN.add(task.getLong("id") + ":" + task.getString("taskstatus"));
            }
            return null;
        }
    }

    /**
     * Same overlay as in the other fixture loaders: top-level keys of extra replace those of the
     * fixture.
     */
    private static Host host(String extra) throws Exception {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(
                FlowHandlerDomainServiceReminderTest.class.getResource("/workflow/running-flows.json").toURI())), StandardCharsets.UTF_8));
        data.putAll(JSON.parseObject(extra));
        return new Host(data.toJSONString());
    }

    @Test
    @SuppressWarnings("unchecked")
    void remindsEachHandlerOnceAndSuspendsTasksOfDisabledHandlers() throws Exception {
        // The key is the interface name and the method name joined by '#'. getName gives the
        // nested class's binary name for impl.
        Host host = host("{\"standin_extension\":[{\"key\":"
                + "\"kd.opmc.pbs.business.domain.workflow.outService.IWorkFlowTaskOutService#taskStatusMonitor\","
                + "\"impl\":\"" + Monitor.class.getName() + "\"}]}");
        // The result map is keyed by task id.
        Map<Long, ReminderVO> sent = (Map<Long, ReminderVO>) host.run("call", "FlowHandlerDomainService", "reminderProcess",
                "[5001, 5002, 5003]");
        assertEquals(0, sent.get(5001L).getErrorType());
        assertEquals(0, sent.get(5002L).getErrorType());
        // Task 5003 alone gets errorType 2. Its task is set to "90", and a suspension message goes
        // to receiver 1.
        assertEquals(2, sent.get(5003L).getErrorType());

        JSONObject data = host.data();
        // Tasks 5001 and 5002 give one merged urge to receiver 12. The log row for user 12 is at
        // "10" and points at that message.
        JSONObject urge = find(data.getJSONArray("msg_message"), "receiver", 12);
        assertEquals("Urge Ann file and others", urge.getString("title"));
        assertEquals("Handle Ann file (OBJ81) and others", urge.getString("content"));
        JSONObject log = find(data.getJSONArray("pbs_msglog"), "user", 12);
        assertEquals("10", log.getString("status"));
        assertEquals(urge.getLong("id"), log.getLong("msg"));
        assertEquals("Bob file is suspended", find(data.getJSONArray("msg_message"), "receiver", 1).getString("content"));
        assertEquals("90", find(data.getJSONArray("pbs_flowrutask"), "id", 5003).getString("taskstatus"));
        // the monitor registered under "...IWorkFlowTaskOutService#taskStatusMonitor" sees the suspension
        assertEquals(true, SEEN.contains("5003:90"));
    }

    @Test
    void remindsByEvaluationObject() throws Exception {
        Host host = host("{}");
        // Object 81 gives true and 99 gives false; two log rows are written.
        assertEquals("{81=true, 99=false}",
                host.run("call", "FlowHandlerDomainService", "reminderProcessByActevalObj", "[81, 99]").toString());
        assertEquals(2, host.data().getJSONArray("pbs_msglog").size());
    }

    /**
     * Returns the first row whose field equals value, or null. getLongValue yields 0 for a missing
     * field, so value 0 would also match rows that lack the field.
     */
    private static JSONObject find(JSONArray rows, String field, long value) {
        return rows.stream().map(r -> (JSONObject) r).filter(r -> r.getLongValue(field) == value).findFirst().orElse(null);
    }
}
