/*
 * Tests the rollback operations of FlowRuProcApplicationService on data from rollback-flows.json.
 * The data holds an indicator flow (100) that the tests start themselves, plus two evaluation
 * processes, 8001 and 8011, already at their audit node. The public static helpers load that data,
 * start and submit an indicator process, and read task, message and operation-record rows back out
 * of host.data(). Each test builds a fresh Host, so rows from one test never reach another. Within
 * a test, however, messages and operation records pile up across calls, which is why some checks
 * use endsWith.
 */
package kd.opmc.pbs.business.application.service.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Scanner;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.opmc.pbs.business.Host;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;

/** The rollback jobs of FlowRuProcApplicationService. */
public class FlowRuProcApplicationServiceRollbackTest {
    /**
     * Service name used for every rollback call.
     */
    static final String APP = "FlowRuProcApplicationService";
    /**
     * The message the tests expect whenever a request names no task to roll back.
     */
    static final String NONE = "当前无可回退的任务，请重新确认。";

    /** Data: an indicator flow (100) to start, and two evaluation processes 8001/8011 at their audit node. */
    public static Host host() throws Exception {
        // The "\A" delimiter makes next() return the whole resource as one token. The try block
        // closes the scanner.
        try (Scanner in = new Scanner(FlowRuProcApplicationServiceRollbackTest.class.getResourceAsStream("/workflow/rollback-flows.json"), "UTF-8")) {
            return new Host(in.useDelimiter("\\A").next());
        }
    }

    /** Starts the indicator flow for object 81 (Ann) and submits Ann's task: Bob's audit task then waits. Returns the proc id. */
    public static long startAndSubmit(Host host, long obj, long person) throws Exception {
        // Starts flow 100 for the given object and person through the domain service, returning a
        // result that carries the new process id.
        FlowRuResultBo started = (FlowRuResultBo) host.run("call", "FlowRuProcDomainService", "startProcess", "{\"flowVid\":100,\"person\":{\"id\":"
                + person + "},\"perfOrgId\":31,\"adminOrgId\":31,\"assessYear\":2024,\"assessPeriod\":\"2024\",\"actEvalObjId\":" + obj
                + ",\"activityId\":71,\"settingMode\":\"10\",\"workflowType\":\"1\"}");
        long proc = started.getRuProcId();
        // Only object 81 gets its first task (handler 11, Ann) submitted, which leaves Bob's audit
        // task waiting.
        if (obj == 81) {
            host.run("call", APP, "submitTask", String.valueOf(task(host.data(), proc, 11).getLongValue("id")));
        }
        return proc;
    }

    /**
     * Returns the first task of the process for that handler, or null if there is none.
     */
    public static JSONObject task(JSONObject data, long proc, long handler) {
        return data.getJSONArray("pbs_flowrutask").stream().map(r -> (JSONObject) r)
                .filter(r -> r.getLongValue("flowruproc") == proc && r.getLongValue("handler") == handler).findFirst().orElse(null);
    }

    public static JSONObject row(JSONObject data, String entity, long id) {
        return data.getJSONArray(entity).stream().map(r -> (JSONObject) r).filter(r -> r.getLongValue("id") == id).findFirst().orElse(null);
    }

    /**
     * Joins the statuses of the given tasks with single spaces, in argument order. A missing task
     * id makes row return null, and getString on that throws.
     */
    public static String status(JSONObject data, long... taskIds) {
        StringBuilder s = new StringBuilder();
        for (long id : taskIds) {
            s.append(row(data, "pbs_flowrutask", id).getString("taskstatus")).append(' ');
        }
        return s.toString().trim();
    }

    /** "receiver:title" of each sent message. */
    public static String messages(JSONObject data) {
        // Returns the empty string when no message has been sent, since the msg_message table then
        // does not exist.
        return data.containsKey("msg_message") ? data.getJSONArray("msg_message").stream().map(r -> (JSONObject) r)
                .map(r -> r.getString("receiver") + ":" + r.getString("title")).collect(Collectors.joining(", ")) : "";
    }

    /**
     * Joins each record as "optype:description". This expects the pbs_flowruoprecord table to
     * exist.
     */
    public static String opRecords(JSONObject data) {
        return data.getJSONArray("pbs_flowruoprecord").stream().map(r -> (JSONObject) r)
                .map(r -> r.getString("optype") + ":" + r.getString("description")).collect(Collectors.joining(", "));
    }

    @Test
    void batchRollbackSendsTheAuditTaskBackToTheFormulatorAndRefusesTheFirstTask() throws Exception {
        Host host = host();
        long proc = startAndSubmit(host, 81, 21);
        JSONObject data = host.data();
        long ann = task(data, proc, 11).getLongValue("id");
        long bob = task(data, proc, 12).getLongValue("id");

        // Returns Bob's audit task with the reason "redo"; code "1" means it was accepted.
        FlowValidateResultBo result = (FlowValidateResultBo) host.run("call", APP, "batchRollbackTasks", "[" + bob + "]", "\"redo\"");
        assertEquals("1", result.getCode());
        data = host.data();
        // Ann's task reopens ("20") and Bob's becomes "80".
        assertEquals("20 80", status(data, ann, bob));
        // Ann's reopened task is flagged as rolled back.
        assertEquals(1, task(data, proc, 11).getIntValue("isrollbacked"));
        JSONObject ruProc = row(data, "pbs_flowruproc", proc);
        // The process points at Ann's node again.
        assertEquals(row(data, "pbs_flowrutask", ann).getLongValue("flowrunode"), ruProc.getLongValue("currentnode"));
        // One operation record of type "50" that carries the reason.
        assertEquals("50:redo", opRecords(data));
        // the RETURN message reaches Ann (a query row's "flowruproc.actevalobj" had to follow "flowruproc.id")
        assertTrue(messages(data).matches("11:RETURN_FORMULATE_SIN [^,]*"), messages(data));

        // Ann's task is the first of the flow, so the call fails with code "-1".
        result = (FlowValidateResultBo) host.run("call", APP, "batchRollbackTasks", "[" + ann + "]", "\"again\"");
        assertEquals("-1", result.getCode());
        // The refusal is kept per task, keyed by task id.
        assertEquals("绩效评估/指标制定流程的首位任务处理人，不支持退回。", result.getValidateMap().get(ann));
        // An empty id list gives the no-task message.
        assertEquals(NONE, ((FlowValidateResultBo) host.run("call", APP, "batchRollbackTasks", "[]", "\"x\"")).getMessage());
    }

    @Test
    void rollbackToSpecifiedNodeReopensTheFirstNode() throws Exception {
        Host host = host();
        long proc = startAndSubmit(host, 81, 21);
        JSONObject data = host.data();
        long ann = task(data, proc, 11).getLongValue("id");
        long bob = task(data, proc, 12).getLongValue("id");
        long node1 = row(data, "pbs_flowrutask", ann).getLongValue("flowrunode");
        long node2 = row(data, "pbs_flowrutask", bob).getLongValue("flowrunode");

        // Sends process proc back to node1 with a reason.
        FlowValidateResultBo result = (FlowValidateResultBo) host.run("call", APP, "rollbackToSpecifiedNode",
                "[{\"ruProcId\":" + proc + ",\"ruNodeId\":" + node1 + ",\"reason\":\"to node 1\"}]");
        assertEquals("1", result.getCode());
        data = host.data();
        // node1 reopens ("20") and node2 becomes "80". The task statuses and operation record
        // match the batch rollback.
        assertEquals("20", row(data, "pbs_flowrunode", node1).getString("nodestatus"));
        assertEquals("80", row(data, "pbs_flowrunode", node2).getString("nodestatus"));
        assertEquals("20 80", status(data, ann, bob));
        assertEquals(node1, row(data, "pbs_flowruproc", proc).getLongValue("currentnode"));
        assertEquals("50:to node 1", opRecords(data));
        assertTrue(messages(data).matches("11:RETURN_FORMULATE_SIN [^,]*"), messages(data));
    }

    @Test
    void rollbackToLastNodeOrRoleForANormalAMergedAndAnEvaluatorTask() throws Exception {
        Host host = host();
        // normal task: the auditor's task 8303 goes back to the previous node's last role (Bob, 8302)
        FlowValidateResultBo result = (FlowValidateResultBo) host.run("call", APP, "rollbackToLastNodeOrRole",
                "[{\"ruProcId\":8001,\"ruNodeId\":8102,\"ruTaskId\":8303,\"rollbackType\":\"2\",\"reason\":\"rescore\"}]");
        assertEquals("1", result.getCode());
        JSONObject data = host.data();
        // Task 8302 reopens ("20"), 8303 becomes "80", and 8301, which Bob's task came after,
        // shows "40".
        assertEquals("40 20 80", status(data, 8301, 8302, 8303));
        // The auditor's node closes and the previous node reopens.
        assertEquals("20 80", row(data, "pbs_flowrunode", 8101).getString("nodestatus") + " " + row(data, "pbs_flowrunode", 8102).getString("nodestatus"));
        assertEquals("12:RETURN_EVALUATE_SIN Eval flow", messages(data));
        // epa reopens indicator editing for Bob's task
        assertTrue(data.getJSONArray("epa_actevalrecord").stream().map(r -> (JSONObject) r)
                .allMatch(r -> r.getBooleanValue("canedit") == (r.getLongValue("task") == 8302)));

        // then Bob's task 8302 goes back to the previous role of the same node (Ann, 8301)
        host.run("call", APP, "rollbackToLastNodeOrRole", "[{\"ruProcId\":8001,\"ruNodeId\":8101,\"ruTaskId\":8302,\"rollbackType\":\"2\"}]");
        // Bob's task is now "80", Ann's 8301 reopens, and 8303 stays "80".
        assertEquals("20 80 80", status(host.data(), 8301, 8302, 8303));

        // merged task of process 8011: one merged message to Bob
        host.run("call", APP, "rollbackToLastNodeOrRole", "[{\"ruProcId\":8011,\"ruNodeId\":8112,\"mergeTask\":true,"
                + "\"mergeTaskIds\":[8313],\"rollbackType\":\"2\",\"reason\":\"merged\"}]");
        data = host.data();
        // Process 8011 ends with the same statuses as 8001 did after its first rollback.
        assertEquals("40 20 80", status(data, 8311, 8312, 8313));
        // Earlier messages from the same Host are still stored, so only the last one is checked.
        assertTrue(messages(data).endsWith("12:RETURN_EVALUATE_SIN Eval flow"));

        // A request with no task gives the no-task message.
        assertEquals(NONE, ((FlowValidateResultBo) host.run("call", APP, "rollbackToLastNodeOrRole",
                "[{\"ruProcId\":8001,\"rollbackType\":\"2\"}]")).getMessage());
    }

    @Test
    void rollbackToSpecifiedTaskForAnIndicatorAndAnEvaluatorTask() throws Exception {
        Host host = host();
        long proc = startAndSubmit(host, 81, 21);
        JSONObject data = host.data();
        long ann = task(data, proc, 11).getLongValue("id");
        long bob = task(data, proc, 12).getLongValue("id");
        // Rollback type "1" is used for the indicator flow and "2" for the evaluation processes.
        FlowValidateResultBo result = (FlowValidateResultBo) host.run("call", APP, "rollbackToSpecifiedTask",
                "[{\"ruProcId\":" + proc + ",\"ruTaskId\":" + ann + ",\"rollbackType\":\"1\",\"reason\":\"fix\"}]");
        assertEquals("1", result.getCode());
        // Rolling back to Ann's task gives the same statuses as the batch rollback.
        assertEquals("20 80", status(host.data(), ann, bob));

        // evaluator: Ann's processed task 8301 is reopened for indicator 901, later tasks returned
        host.run("call", APP, "rollbackToSpecifiedTask", "[{\"ruProcId\":8001,\"ruTaskId\":8301,\"indicatorIds\":[901],"
                + "\"rollbackType\":\"2\",\"reason\":\"ind 901\"}]");
        data = host.data();
        // Ann's 8301 reopens and both later tasks become "80".
        assertEquals("20 80 80", status(data, 8301, 8302, 8303));
        // The process returns to Ann's node 8101.
        assertEquals(8101, row(data, "pbs_flowruproc", 8001).getLongValue("currentnode"));
        // Operation records from the indicator process come first, so only the last record is
        // checked.
        assertTrue(opRecords(data).endsWith("50:ind 901"));
        // Only the records of indicator 901 become editable.
        assertTrue(data.getJSONArray("epa_actevalrecord").stream().map(r -> (JSONObject) r)
                .allMatch(r -> r.getBooleanValue("canedit") == (r.getLongValue("indicator") == 901)));

        // A request with no task gives the no-task message.
        assertEquals(NONE, ((FlowValidateResultBo) host.run("call", APP, "rollbackToSpecifiedTask",
                "[{\"ruProcId\":8001,\"rollbackType\":\"2\"}]")).getMessage());
    }
}
