/*
 * Checks workflow validation rules (name uniqueness, a single audit node, sub-process results) and
 * the version lifecycle of workflow definitions, against a store read from a JSON resource. Most
 * calls go through a Host. validate() calls WorkFlowApplicationService directly, so the tests that
 * use it first make a Host call and then validate, and that order is part of each test.
 */
package kd.opmc.pbs.business.application.service.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.opmc.pbs.business.Host;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;

class WorkFlowApplicationServiceTest {

    static Host schemes() throws Exception {
        try (InputStream in = WorkFlowApplicationServiceTest.class.getResourceAsStream("/workflow/schemes.json")) {
            // Reads the whole resource as one token and builds a fresh Host from it on every call.
            return new Host(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
    }

    /** Validates scheme flowId among the listed flows (the store as the last launcher run left it); returns "ok" or the checks. */
    private static String validate(long flowId, long... flowIds) {
        // One pbs_schemeflow row per listed id, holding only flowid, in the order given.
        DynamicObjectCollection entry = new DynamicObjectCollection();
        for (long id : flowIds) {
            DynamicObject row = new DynamicObject(new DynamicObjectType("pbs_schemeflow"));
            row.set("flowid", id);
            entry.add(row);
        }
        List<CheckFlowBo> checks = new ArrayList<>();
        boolean ok = WorkFlowApplicationService.getInstance().validatorFlowData(entry, flowId, checks);
        // Formats the boolean, then each check as object, class and message, so a pass with no
        // checks reads "true []".
        return ok + " " + checks.stream().map(c -> c.getCheckObject() + ": " + c.getCheckClassify() + " " + c.getCheckInfo())
                .collect(Collectors.toList());
    }

    @Test
    void schemeIsValidUntilAnotherFlowHasItsName() throws Exception {
        Host host = schemes();
        // A new flow named "New" with sub-process 2001 passes the launcher's validation.
        assertEquals(Boolean.TRUE, host.run("call", "FlowDefProcApplicationService", "validatorFlowData",
                "[{\"name\":\"New\"}]", "{\"name\":\"New\",\"entryentity\":[{\"flowdefproc\":2001}]}", "[]"));
        // Scheme 1001 validated beside 1002 yields exactly one check, for object Perf A.
        assertEquals("false [Perf A: 唯一性校验 同一个绩效流程下不支持“流程名称”重复。]", validate(1001, 1001, 1002));
    }

    @Test
    void twoAuditNodesAreEachReportedAsOnlyOneAuditNodeAllowed() throws Exception {
        schemes().run("call", "WorkFlowApplicationService", "getWorkflow", "1003");
        // Each of the two audit nodes gets its own check, so one rule produces two entries.
        assertEquals("false [Audit 1: 节点配置 只支持设置一个审核节点。, Audit 2: 节点配置 只支持设置一个审核节点。]", validate(1003, 1003));
    }

    @Test
    void matrixFlowWithTwoDifferentlyNamedSubProcessesPasses() throws Exception {
        schemes().run("call", "WorkFlowApplicationService", "getWorkflow", "1004");
        // No checks at all, and the result is true.
        assertEquals("true []", validate(1004, 1004));
    }

    @Test
    void aFailingSubProcessFailsTheFlowAlsoWhenALaterOnePasses() throws Exception {
        // proc 2001 renamed "Sub 1" and stored after 2003
        JSONObject d = schemes().data();
        JSONArray procs = d.getJSONArray("pbs_flowdefproc_new");
        // remove(0) shifts the rest left, so add(1, …) puts the renamed first proc after the one
        // that was second: [a, b, c] becomes [b, a', c].
        procs.add(1, ((JSONObject) procs.remove(0)).fluentPut("name", "Sub 1"));
        // The edits were made on the JSON object, so a Host is rebuilt from its text to see them.
        Host host = new Host(d.toJSONString());
        // "Sub 1" twice, then the unique "Sub 2"
        assertEquals(Boolean.FALSE, validateNew(host, 2001, 2004, 2005));
        // two audit nodes in 2003, then 2001 passing
        assertEquals(Boolean.FALSE, validateNew(host, 2003, 2001));
    }

    /** Validates a new flow "New" of the given procs through the launcher. */
    private static Object validateNew(Host host, long... procIds) throws Exception {
        // Entry items keep the order of procIds, which the test above varies.
        String entry = java.util.Arrays.stream(procIds).mapToObj(id -> "{\"flowdefproc\":" + id + "}").collect(Collectors.joining(","));
        return host.run("call", "FlowDefProcApplicationService", "validatorFlowData", "[{\"name\":\"New\"}]",
                "{\"name\":\"New\",\"entryentity\":[" + entry + "]}", "[]");
    }

    @Test
    void newVersionBecomesCurrentAndIsDisabledEnabledAndDeleted() throws Exception {
        Host host = schemes();
        // Saving a renamed version of 1001 makes it current as V0002, and getAllWorkflows then
        // counts both versions.
        HisResponse<?> saved = (HisResponse<?>) host.run("call", "WorkFlowApplicationService", "hisVersionChange",
                "[{\"id\":1001,\"name\":\"Perf A2\"}]", "\"pbs_workflow\"", "true");
        assertTrue(saved.isSuccess());
        DynamicObject current = (DynamicObject) host.run("call", "WorkFlowApplicationService", "getCurrentWorkflow", "1001");
        assertEquals("Perf A2 V0002", current.getString("name") + " " + current.getString("hisversion"));
        assertEquals("V0002", ((DynamicObject) host.run("call", "WorkFlowApplicationService", "getWorkflowVersion", "1001")).getString("hisversion"));
        assertEquals(2, ((DynamicObject[]) host.run("call", "WorkFlowApplicationService", "getAllWorkflows", "[1001]")).length);

        // The first argument true disables (enable "0") and false enables again (enable "1").
        host.run("call", "WorkFlowApplicationService", "disableOrEnableFlow", "true", "1001", "\"pbs_workflow\"");
        assertEquals("0", ((DynamicObject[]) host.run("call", "WorkFlowApplicationService", "getWorkflows", "[1001]"))[0].getString("enable"));
        host.run("call", "WorkFlowApplicationService", "disableOrEnableFlow", "false", "1001", "\"pbs_workflow\"");
        assertEquals("1", ((DynamicObject) host.run("call", "WorkFlowApplicationService", "getLastWorkflow", "1001")).getString("enable"));

        // Deleting 1001 leaves no version of it.
        host.run("call", "WorkFlowApplicationService", "deleteBo", "1001", "\"pbs_workflow\"");
        assertEquals(0, ((DynamicObject[]) host.run("call", "WorkFlowApplicationService", "getAllWorkflows", "[1001]")).length);
    }

    @Test
    void runningOrFinishedInstancesOfADefinitionAreFound() throws Exception {
        // With arguments 71 and 2006, exactly one process, 5001, comes back.
        DynamicObject[] procs = (DynamicObject[]) schemes().run("call", "WorkFlowApplicationService", "haveInHandCompleteProcs", "71", "2006");
        assertEquals("[5001]", java.util.Arrays.stream(procs).map(p -> p.getLong("id")).collect(Collectors.toList()).toString());
    }
}
