package kd.opmc.pbs.business.domain.workflow.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.opmc.pbs.business.Host;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuResultBo;
import kd.opmc.pbs.business.domain.workflow.vo.QueryHandlerVO;
import kd.opmc.pbs.common.constants.WorkFlowRuConstants;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.opmc.pbs.common.utils.CommonWorkflowCacheBo;

/** Creating and starting processes on src/test/resources/workflow/process.json. */
public class FlowRuProcDomainServiceTest {

    /** The workflow cache is static: other tests' data may have cached other definitions under the same ids. */
    @BeforeEach
    void clearWorkflowCache() {
        WorkFlowRuConstants.WORKFLOW_MAP.clear();
    }

    public static String data() throws Exception {
        return new String(Files.readAllBytes(Paths.get(FlowRuProcDomainServiceTest.class.getResource("/workflow/process.json").toURI())),
                StandardCharsets.UTF_8);
    }

    /** A FlowRuProcBo of activity 71 for a workflow, person, evaluation object, setting mode and workflow type. */
    public static String bo(long flowVid, long person, long obj, String mode, String type) {
        return "{\"flowVid\":" + flowVid + ",\"person\":{\"id\":" + person + "},\"perfOrgId\":31,\"adminOrgId\":31,\"assessYear\":2024,"
                + "\"assessPeriod\":\"2024\",\"actEvalObjId\":" + obj + ",\"activityId\":71,\"settingMode\":\"" + mode
                + "\",\"workflowType\":\"" + type + "\"}";
    }

    static List<JSONObject> rows(Host host, String entity, String key, Object value) throws Exception {
        return host.data().getJSONArray(entity).stream().map(r -> (JSONObject) r)
                .filter(r -> String.valueOf(value).equals(String.valueOf(r.get(key)))).collect(Collectors.toList());
    }

    static String values(List<JSONObject> rows, String... keys) {
        return rows.stream().map(r -> java.util.Arrays.stream(keys).map(k -> String.valueOf(r.get(k)))
                .collect(Collectors.joining(":"))).sorted().collect(Collectors.toList()).toString();
    }

    @Test
    void preCreatedInstancesAreCheckedBeforeStart() throws Exception {
        Host host = new Host(data());
        CommonResultBo res = (CommonResultBo) host.run("call", "FlowRuProcBatchDomainService", "preCreateProcessInstance",
                "[" + bo(100, 21, 81, "20", "1") + "," + bo(100, 22, 82, "20", "1") + "]", "\"10\"");
        Long p81 = res.getResultMap().get(81L);
        Long p82 = res.getResultMap().get(82L);
        assertEquals(Collections.singletonList(p81),
                host.run("call", "FlowRuProcDomainService", "preCreateProcessInstance", bo(100, 21, 81, "20", "1")));
        assertEquals("00", rows(host, "pbs_flowruproc", "id", p81).get(0).getString("procstatus"));
        assertEquals("[1:Formulate:30, 2:Audit:30]", values(rows(host, "pbs_flowrunode", "flowruproc", p81), "index", "name", "nodestatus"));
        assertEquals("[11:10, 12:10]", values(rows(host, "pbs_flowrutask", "flowruproc", p81), "handler", "taskstatus"));
        // Bob heads the org: his superior role has no handler and gets a pending placeholder task
        assertEquals("[0:90, 12:10]", values(rows(host, "pbs_flowrutask", "flowruproc", p82), "handler", "taskstatus"));
        assertEquals("[Self:50, Superior:10]", values(rows(host, "pbs_flowrurole", "flowruproc", p82), "name", "rolestatus"));

        FlowCommonResultBo check = (FlowCommonResultBo) host.run("call", "FlowRuProcDomainService", "verifyHandlerBeforeStartProcess",
                "[" + p81 + "," + p82 + "]");
        assertEquals("-1", check.getCode());
        assertTrue(check.getMsgMap().get(81L).isEmpty());
        assertTrue(check.getMsgMap().get(82L).toString().contains("“Audit”的角色“Superior”"), check.getMsgMap().toString());

        @SuppressWarnings("unchecked")
        List<FlowCommonResultBo> users = (List<FlowCommonResultBo>) host.run("call", "FlowAssistDomainService", "verifyUserIsValid",
                "[21, 29]", "\"HRPI_PERSON\"");
        assertEquals("[21:1, 29:-1]", users.stream().map(u -> u.getDataId() + ":" + u.getCode()).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void processIsStartedRestartedOrLeftPending() throws Exception {
        Host host = new Host(data());
        FlowRuResultBo first = (FlowRuResultBo) host.run("call", "FlowRuProcDomainService", "startProcess", bo(100, 21, 81, "10", "1"));
        assertFalse(first.isPending());
        assertEquals("10", rows(host, "pbs_flowruproc", "id", first.getRuProcId()).get(0).getString("procstatus"));
        assertEquals("[1:20, 2:30]", values(rows(host, "pbs_flowrunode", "flowruproc", first.getRuProcId()), "index", "nodestatus"));
        assertEquals("[11:20]", values(rows(host, "pbs_flowrutask", "flowruproc", first.getRuProcId()), "handler", "taskstatus"));

        FlowRuResultBo again = (FlowRuResultBo) host.run("call", "FlowRuProcDomainService", "reStartProcess", bo(100, 21, 81, "10", "1"));
        assertEquals("40", rows(host, "pbs_flowruproc", "id", first.getRuProcId()).get(0).getString("procstatus"));
        assertEquals("[11:60]", values(rows(host, "pbs_flowrutask", "flowruproc", first.getRuProcId()), "handler", "taskstatus"));
        assertEquals("10", rows(host, "pbs_flowruproc", "id", again.getRuProcId()).get(0).getString("procstatus"));
        assertEquals("[11:20]", values(rows(host, "pbs_flowrutask", "flowruproc", again.getRuProcId()), "handler", "taskstatus"));

        // Bob's user is disabled, so his own role finds no handler and the process is pending
        Host disabled = new Host(data().replace("\"id\":12,\"name\":\"Bob\",\"number\":\"bob\",\"enable\":\"1\"",
                "\"id\":12,\"name\":\"Bob\",\"number\":\"bob\",\"enable\":\"0\""));
        FlowRuResultBo pending = (FlowRuResultBo) disabled.run("call", "FlowRuProcDomainService", "startProcess", bo(100, 22, 82, "10", "1"));
        assertTrue(pending.isPending());
        assertEquals("20", rows(disabled, "pbs_flowruproc", "id", pending.getRuProcId()).get(0).getString("procstatus"));
        assertEquals("[0:90]", values(rows(disabled, "pbs_flowrutask", "flowruproc", pending.getRuProcId()), "handler", "taskstatus"));
    }

    @Test
    void manualModeRolesWithoutTasksAreReportedAndStartPending() throws Exception {
        Host host = new Host(data());
        // pre-created in auto mode, the roles get no tasks; the instance then turns to manual setting, roles flagged as set
        @SuppressWarnings("unchecked")
        Long proc = ((List<Long>) host.run("call", "FlowRuProcDomainService", "preCreateProcessInstance", bo(100, 21, 81, "10", "1"))).get(0);
        JSONObject d = host.data();
        d.getJSONArray("pbs_flowruproc").stream().map(r -> (JSONObject) r).filter(r -> proc.equals(r.getLong("id")))
                .forEach(r -> r.put("settingmode", "20"));
        d.getJSONArray("pbs_flowrurole").stream().map(r -> (JSONObject) r).forEach(r -> r.put("issethandler", 1));
        Host manual = new Host(d.toJSONString());
        FlowCommonResultBo check = (FlowCommonResultBo) manual.run("call", "FlowRuProcDomainService", "verifyHandlerBeforeStartProcess",
                "[" + proc + "]");
        assertEquals("-1", check.getCode());
        assertTrue(check.getMsgMap().get(81L).toString().contains("“Formulate”的角色“Self”"), check.getMsgMap().toString());

        FlowRuResultBo started = (FlowRuResultBo) manual.run("call", "FlowRuProcDomainService", "startProcess", bo(100, 21, 81, "20", "1"));
        assertTrue(started.isPending());
        assertEquals("[Audit:30, Formulate:10]", values(rows(manual, "pbs_flowrunode", "flowruproc", proc), "name", "nodestatus"));
    }

    @Test
    void crossScoringSetsMakeCrossRolesAtStart() throws Exception {
        Host host = new Host(data());
        assertEquals(Boolean.TRUE, host.run("call", "CrossScoreDomainService", "setCrossScore",
                "{\"crossScoreRoleBo\":[{\"roleDef\":212,\"turnoverSort\":1,\"roleWeight\":100,\"roleHandlerList\":[12,13]}],"
                        + "\"actEvaObjIndMap\":{\"81\":{\"501\":0,\"502\":0}},\"nodeDefId\":211}"));
        @SuppressWarnings("unchecked")
        Map<Long, QueryHandlerVO> handlers = (Map<Long, QueryHandlerVO>) host.run("call", "CrossScoreDomainService", "queryHandlerByCross",
                "211", "[501, 502]");
        assertEquals(1, handlers.get(502L).getCrossRoleSets().size());

        FlowRuResultBo started = (FlowRuResultBo) host.run("call", "FlowRuProcDomainService", "startProcess", bo(200, 21, 81, "10", "2"));
        List<JSONObject> cross = rows(host, "pbs_flowrurole", "iscrossrole", true);
        assertEquals("[Leader:20]", values(cross, "name", "rolestatus"));
        List<JSONObject> tasks = rows(host, "pbs_flowrutask", "flowrurole", cross.get(0).get("id"));
        assertEquals("[12:20:true, 13:20:true]", values(tasks, "handler", "taskstatus", "iscrossevaluate"));
        assertEquals(2, tasks.get(0).getJSONArray("entryentity").size());
        assertEquals("10", rows(host, "pbs_flowruproc", "id", started.getRuProcId()).get(0).getString("procstatus"));

        assertEquals(1, host.run("call", "CrossScoreDomainService", "deleteSetByActEvalObjs", "[81]"));
        assertTrue(host.data().getJSONArray("pbs_crossroleset").isEmpty() && host.data().getJSONArray("pbs_indroleset").isEmpty());
    }

    @Test
    void runningInstanceIsRelinkedToTheNewVersion() throws Exception {
        Host host = new Host(data());
        Long proc = ((FlowRuResultBo) host.run("call", "FlowRuProcDomainService", "startProcess", bo(100, 21, 81, "10", "1"))).getRuProcId();
        assertEquals(Boolean.TRUE, host.run("call", "FlowAssistDomainService", "batchRefreshRunproc", "[" + proc + "]", "[]", "74"));
        assertEquals("[300:310]", values(rows(host, "pbs_flowruproc", "id", proc), "flowv", "defproc"));
        assertEquals("[311, 313]", values(rows(host, "pbs_flowrunode", "flowruproc", proc), "flownodedef"));
        assertEquals("[312, 314]", values(rows(host, "pbs_flowrurole", "flowruproc", proc), "flowdefrole"));
    }

    @Test
    void idleWorkflowIsEvictedFromTheCache() throws Exception {
        Host host = new Host(data());
        CommonWorkflowCacheBo cached = (CommonWorkflowCacheBo) host.run("call", "FlowRuProcBatchDomainService", "getWorkflowMap", "100");
        assertEquals(110L, cached.getFlowDef().getLong("id"));
        WorkFlowRuConstants.WORKFLOW_MAP.get(100L).setLastVistedTime(System.currentTimeMillis() - 40 * 60000L);
        host.run("task", "WorkflowCacheCleanTask", "{\"timethreshod\":30}");
        assertNull(WorkFlowRuConstants.WORKFLOW_MAP.get(100L));
        assertNotNull(host.run("call", "FlowRuProcBatchDomainService", "getWorkflowMap", "100"));
    }
}
