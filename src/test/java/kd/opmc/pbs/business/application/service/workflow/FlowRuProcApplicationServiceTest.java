/*
 * Drives a two-node evaluation flow through its task-submit and merged-task-view services, using a
 * Host built from a JSON resource. started() starts two processes and keeps their ids in the
 * static fields ann and cid. task(), submittedFirst() and the tests read those fields, so
 * started() must run first. rows() filters one table of the Host's data by a field, and task()
 * narrows that to the single task of a process in a given status. The tests then check statuses,
 * handlers, evaluation results, messages and batch map rows after each submit.
 */
package kd.opmc.pbs.business.application.service.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.opmc.pbs.business.Host;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuResultBo;

/** Submitting tasks and merged task views on a two-node evaluation flow. */
public class FlowRuProcApplicationServiceTest {
    /**
     * Service name passed to every host.run call on the application service under test.
     */
    private static final String SVC = "FlowRuProcApplicationService";
    /** Process ids of Ann (object 81) and Cid (object 83) after {@link #started()}. */
    public static long ann;
    /**
     * Both fields are static, so each started() call overwrites them with the newest Host's ids.
     */
    public static long cid;

    /** Two processes of the flow started: first node "Self" (Ann 11, Cid 13), last node "Superior" (Bob 12). */
    public static Host started() throws Exception {
        try (InputStream in = FlowRuProcApplicationServiceTest.class.getResourceAsStream("/workflow/eval-flow.json")) {
            // The "\\A" delimiter makes the whole resource one token, so next() returns the full
            // JSON text; an empty resource makes next() throw.
            Host host = new Host(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            String bo = "{\"flowVid\":100,\"person\":{\"id\":21},\"perfOrgId\":31,\"adminOrgId\":31,\"assessYear\":2024,"
                    + "\"assessPeriod\":\"2024\",\"actEvalObjId\":81,\"activityId\":71,\"empPosRelId\":51,\"settingMode\":\"10\",\"workflowType\":\"2\"}";
            ann = ((FlowRuResultBo) host.run("call", "FlowRuProcDomainService", "startProcess", bo)).getRuProcId();
            // The second request is the first with three values swapped: person 21 to 23, object
            // 81 to 83 and empPosRelId 51 to 53. Each pattern keeps its colon and its closing
            // brace or comma, so only whole values match.
            cid = ((FlowRuResultBo) host.run("call", "FlowRuProcDomainService", "startProcess",
                    bo.replace(":21}", ":23}").replace(":81,", ":83,").replace(":51,", ":53,"))).getRuProcId();
            return host;
        }
    }

    /** {@link #started()}, then both first tasks submitted in one call; returns the submit's log. */
    public static String submittedFirst(Host host) throws Exception {
        // System.err is swapped for a buffer so the submit's log can be counted; the finally
        // restores the old stream even when the submit throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, "UTF-8"));
        try {
            // Both first tasks go in one JSON array; task() fails the test unless each process has
            // exactly one task in status "20".
            host.run("call", SVC, "submitTask", "[" + task(host, ann, "20") + "," + task(host, cid, "20") + "]");
        } finally {
            System.setErr(err);
        }
        return new String(log.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Matches on String.valueOf(value) against the field's string form, so a long 81 matches a
     * stored 81 whatever its JSON type. A row lacking the field never matches, and a table missing
     * from the data makes getJSONArray return null and stream() throw.
     */
    public static List<JSONObject> rows(Host host, String entity, String field, Object value) throws Exception {
        return host.data().getJSONArray(entity).stream().map(r -> (JSONObject) r)
                .filter(r -> String.valueOf(value).equals(r.getString(field))).collect(Collectors.toList());
    }

    /** The id of the process's one task in the given status. */
    public static long task(Host host, long proc, String status) throws Exception {
        List<JSONObject> tasks = rows(host, "pbs_flowrutask", "flowruproc", proc).stream()
                .filter(t -> status.equals(t.getString("taskstatus"))).collect(Collectors.toList());
        // Zero or several matching tasks fail the test here rather than yielding an arbitrary one.
        assertEquals(1, tasks.size());
        return tasks.get(0).getLongValue("id");
    }

    @Test
    void twoNodeProcessIsSubmittedToItsEnd() throws Exception {
        Host host = started();
        long annFirst = task(host, ann, "20");
        long cidFirst = task(host, cid, "20");
        String log = submittedFirst(host);
        // each task of the call is submitted once (the loop handed the whole list over on every pass)
        assertEquals(1, log.split("doSubmitTasks start taskId=" + annFirst + ",").length - 1);
        assertEquals(1, log.split("doSubmitTasks start taskId=" + cidFirst + ",").length - 1);
        assertEquals("40", rows(host, "pbs_flowrutask", "id", annFirst).get(0).getString("taskstatus"));
        // After the submit, this process's one status "20" task is the last-node task, handled by
        // user 12, and the process's currentnode points at its node.
        long annLast = task(host, ann, "20");
        assertEquals(12L, rows(host, "pbs_flowrutask", "id", annLast).get(0).getLongValue("handler"));
        JSONObject annProc = rows(host, "pbs_flowruproc", "id", ann).get(0);
        assertEquals(rows(host, "pbs_flowrutask", "id", annLast).get(0).getLongValue("flowrunode"), annProc.getLongValue("currentnode"));
        // epa computed the first node's result; Bob got one merged message for his two tasks
        assertEquals(annFirst, rows(host, "pbs_flowrutask", "flowrunode", rows(host, "epa_evalresult", "actevalobj", 81).get(0)
                .getLongValue("runode")).get(0).getLongValue("id"));
        // Object 83 also got exactly one evaluation result from the same call.
        assertEquals(1, rows(host, "epa_evalresult", "actevalobj", 83).size());
        // One message and one message log for receiver 12, although both last-node tasks are
        // theirs.
        assertEquals(1, rows(host, "msg_message", "receiver", 12).size());
        assertEquals(1, rows(host, "pbs_msglog", "user", 12).size());
        // The two last-node tasks together have two batch map rows.
        assertEquals(2, rows(host, "pbs_batchtaskmap", "rutask", task(host, cid, "20")).size()
                + rows(host, "pbs_batchtaskmap", "rutask", annLast).size());

        // A single task id is passed as a plain number rather than an array.
        assertEquals(true, host.run("call", SVC, "submitTask", String.valueOf(annLast)));
        assertEquals("50", rows(host, "pbs_flowruproc", "id", ann).get(0).getString("procstatus"));
        // Finishing the last node clears currentnode as well as setting status "50".
        assertNull(rows(host, "pbs_flowruproc", "id", ann).get(0).get("currentnode"));
        assertEquals(1, rows(host, "epa_evalresult", "ruproc", ann).size());
        assertEquals(true, rows(host, "epa_actevalobj", "id", 81).get(0).getBoolean("evalcompleted"));
        // Submitting one process's task leaves the other process at status "10".
        assertEquals("10", rows(host, "pbs_flowruproc", "id", cid).get(0).getString("procstatus"));
        long cidLast = task(host, cid, "20");
        // The result is keyed by task id; the gets pass longs that box to Long, so keys of another
        // type would return null.
        Map<?, ?> status = (Map<?, ?>) host.run("call", SVC, "getSubmitTaskStatus", "[" + annLast + "," + cidLast + "]");
        assertEquals("40", status.get(annLast));
        assertEquals("20", status.get(cidLast));
    }

    @Test
    void aTaskNotValidToSubmitIsRefusedAndKept() throws Exception {
        Host host = started();
        submittedFirst(host);
        // Handler 11's only task is the first-node task, already submitted to status "40".
        long done = rows(host, "pbs_flowrutask", "handler", 11).get(0).getLongValue("id");
        int logs = host.data().getJSONArray("pbs_flowrutaskproclog").size();
        // The refused submit returns false and changes nothing: task status, process log row count
        // and process status stay as before.
        assertEquals(false, host.run("call", SVC, "submitTask", String.valueOf(done)));
        assertEquals("40", rows(host, "pbs_flowrutask", "id", done).get(0).getString("taskstatus"));
        assertEquals(logs, host.data().getJSONArray("pbs_flowrutaskproclog").size());
        assertEquals("10", rows(host, "pbs_flowruproc", "id", ann).get(0).getString("procstatus"));
    }

    @Test
    void mergedTaskViewsListTheTasksOfABatch() throws Exception {
        Host host = started();
        submittedFirst(host);
        long annTask = task(host, ann, "20");
        long cidTask = task(host, cid, "20");
        // Both last-node tasks share one batch, read here from the map row of one of them.
        long batch = rows(host, "pbs_batchtaskmap", "rutask", annTask).get(0).getLongValue("batchtask");

        // The filter argument "null" returns every task of the batch; sorting makes the object ids
        // compare as [81, 83] whatever their order.
        List<?> details = (List<?>) host.run("call", SVC, "getBatchTaskDetails", String.valueOf(batch), "null");
        assertEquals("[81, 83]", details.stream().map(d -> ((Map<?, ?>) d).get("actEvaObjId")).sorted().collect(Collectors.toList()).toString());
        // A filter of property path, comparison and value narrows the batch to the task of object
        // 83.
        List<?> cidOnly = (List<?>) host.run("call", SVC, "getBatchTaskDetails", String.valueOf(batch),
                "{\"property\":\"flowruproc.actevalobj\",\"cp\":\"=\",\"value\":83}");
        assertEquals(cidTask, ((Map<?, ?>) cidOnly.get(0)).get("taskId"));
        assertEquals(1, cidOnly.size());

        // The result is keyed by batch id, each key holding that batch's task details.
        Map<?, ?> all = (Map<?, ?>) host.run("call", SVC, "getAllBatchTaskDetails", "[" + batch + "]");
        assertEquals(2, ((List<?>) all.get(batch)).size());
        // This query filters on the map's rutask field but still groups its answer by batch id.
        Map<?, ?> byFilter = (Map<?, ?>) host.run("call", SVC, "queryBatchTaskByFitlers",
                "{\"property\":\"rutask\",\"cp\":\"=\",\"value\":" + cidTask + "}");
        assertEquals(cidTask, ((Map<?, ?>) ((List<?>) byFilter.get(batch)).get(0)).get("taskId"));

        // Saving under the new batch id 555 writes map rows that carry each task's evaluation
        // object, here 83.
        assertTrue((Boolean) host.run("call", "FlowRuSecondDomainService", "saveBatchTaskDetails", "555", "[" + cidTask + "]"));
        List<JSONObject> saved = rows(host, "pbs_batchtaskmap", "batchtask", 555);
        assertEquals(83L, saved.get(0).getLongValue("actevaobj"));
    }
}
