package kd.opmc.pbs.business.domain.workflow.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.opmc.pbs.business.Host;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;

/** Skip and restore, reset and delete on processes started from workflow/flow.json. */
public class FlowRuSecondDomainServiceTest {

    /** Two-node flow 1100 (its own ids: the runtime caches definitions by id in the JVM; node 1: Self + Peers users 11, 12, 13; node 2: Superior); objects 81 Ann, 82 Bob, 83 Cid. */
    public static Host host(Consumer<JSONObject> edit) throws Exception {
        try (InputStream in = FlowRuSecondDomainServiceTest.class.getResourceAsStream("/workflow/flow.json")) {
            JSONObject d = JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            edit.accept(d);
            return new Host(d.toJSONString());
        }
    }

    /** Runs startProcess or preCreateProcessInstance for object 81, 82 or 83 and returns its live process id. */
    public static long start(Host host, String method, long obj) throws Exception {
        host.run("call", "FlowRuProcDomainService", method, "{\"flowVid\":1100,\"person\":{\"id\":" + (obj - 60)
                + "},\"perfOrgId\":31,\"adminOrgId\":31,\"assessYear\":2024,\"assessPeriod\":\"2024\",\"actEvalObjId\":" + obj
                + ",\"activityId\":71,\"empPosRelId\":" + (obj - 30) + ",\"settingMode\":\"10\",\"workflowType\":\"1\"}");
        return rows(host.data(), "pbs_flowruproc", "actevalobj", obj).stream()
                .filter(p -> !"40".equals(p.getString("procstatus"))).findFirst().get().getLongValue("id");
    }

    public static List<JSONObject> rows(JSONObject d, String entity, String field, long value) {
        return d.getJSONArray(entity) == null ? Collections.emptyList() : d.getJSONArray(entity).stream()
                .map(r -> (JSONObject) r).filter(r -> r.getLongValue(field) == value).collect(Collectors.toList());
    }

    public static JSONObject row(JSONObject d, String entity, long id) {
        return rows(d, entity, "id", id).get(0);
    }

    /** The task of user handler in the role of definition defRole of process proc. */
    static long task(JSONObject d, long proc, long defRole, long handler) {
        long role = rows(d, "pbs_flowrurole", "flowruproc", proc).stream()
                .filter(r -> r.getLongValue("flowdefrole") == defRole).findFirst().get().getLongValue("id");
        return rows(d, "pbs_flowrutask", "flowrurole", role).stream()
                .filter(t -> t.getLongValue("handler") == handler).findFirst().get().getLongValue("id");
    }

    @Test
    void skipsTwoOfThreeRefusesTheOnlyHandlerAndRestores() throws Exception {
        Host host = host(d -> { });
        long proc = start(host, "startProcess", 81);
        JSONObject d = host.data();
        long self = task(d, proc, 112, 11);
        long peer11 = task(d, proc, 115, 11);
        long peer12 = task(d, proc, 115, 12);
        long peer13 = task(d, proc, 115, 13);

        // the selection is matched by id (it matched nothing when compared as loaded objects)
        FlowValidateResultBo skip = (FlowValidateResultBo) host.run("call", "FlowRuSecondDomainService", "skipTask",
                "[" + peer11 + "," + peer12 + "]");
        assertEquals("1", skip.getCode());
        d = host.data();
        assertEquals("60 60 20", row(d, "pbs_flowrutask", peer11).getString("taskstatus") + " "
                + row(d, "pbs_flowrutask", peer12).getString("taskstatus") + " " + row(d, "pbs_flowrutask", peer13).getString("taskstatus"));
        assertEquals("跳过", row(d, "pbs_flowrutask", peer11).getString("description"));
        skip = (FlowValidateResultBo) host.run("call", "FlowRuSecondDomainService", "skipTask", "[" + self + "]");
        assertEquals("-1", skip.getCode());
        assertEquals("任务只有一个处理人，不支持跳过。", skip.getValidateMap().get(self));

        // the remaining handlers submit, the flow moves to node 2, then Ann's skipped task is restored
        host.run("call", "FlowRuProcApplicationService", "submitTask", "[" + self + "," + peer13 + "]");
        d = host.data();
        long node1 = row(d, "pbs_flowrutask", self).getLongValue("flowrunode");
        long bobTask = task(d, proc, 114, 12);
        assertNotEquals(node1, row(d, "pbs_flowruproc", proc).getLongValue("currentnode"));
        FlowValidateResultBo restore = (FlowValidateResultBo) host.run("call", "FlowRuSecondDomainService", "restoreTask", "[" + peer11 + "]");
        assertEquals("1", restore.getCode());
        d = host.data();
        assertEquals("20", row(d, "pbs_flowrutask", peer11).getString("taskstatus"));
        assertEquals("10", row(d, "pbs_flowrutask", bobTask).getString("taskstatus"));
        assertEquals("50", row(d, "pbs_flowrurole", row(d, "pbs_flowrutask", bobTask).getLongValue("flowrurole")).getString("rolestatus"));
        assertEquals("30", row(d, "pbs_flowrunode", row(d, "pbs_flowrutask", bobTask).getLongValue("flowrunode")).getString("nodestatus"));
        assertEquals("20", row(d, "pbs_flowrunode", node1).getString("nodestatus"));
        assertEquals(node1, row(d, "pbs_flowruproc", proc).getLongValue("currentnode"));
        assertEquals("60", rows(d, "pbs_flowruoprecord", "flowruproc", proc).get(0).getString("optype"));
        // the restored task submitted: node 2 runs again with Bob's task open (it stayed expired)
        host.run("call", "FlowRuProcApplicationService", "submitTask", "" + peer11);
        d = host.data();
        assertEquals("20", row(d, "pbs_flowrutask", bobTask).getString("taskstatus"));
        assertEquals(row(d, "pbs_flowrutask", bobTask).getLongValue("flowrunode"), row(d, "pbs_flowruproc", proc).getLongValue("currentnode"));
    }

    @Test
    void resetsAndDeletesProcesses() throws Exception {
        Host host = host(d -> { });
        long ann = start(host, "startProcess", 81);
        long cid = start(host, "startProcess", 83);

        // old instances deprecated, fresh ones pre-created
        FlowValidateResultBo reset = (FlowValidateResultBo) host.run("call", "FlowRuSecondDomainService", "resetProcs", "[81,83]", "\"1\"");
        assertEquals("1", reset.getCode());
        JSONObject d = host.data();
        assertEquals("40 40", row(d, "pbs_flowruproc", ann).getString("procstatus") + " " + row(d, "pbs_flowruproc", cid).getString("procstatus"));
        assertTrue(rows(d, "pbs_flowrutask", "flowruproc", ann).stream().allMatch(t -> "60".equals(t.getString("taskstatus"))));
        long newAnn = reset.getRuProcIdMap().get(81L);
        assertEquals("00", row(d, "pbs_flowruproc", newAnn).getString("procstatus"));
        assertEquals(83L, row(d, "pbs_flowruproc", reset.getRuProcIdMap().get(83L)).getLongValue("actevalobj"));
        reset = (FlowValidateResultBo) host.run("call", "FlowRuSecondDomainService", "resetProcs", "{\"true\":[81],\"false\":[83]}", "\"1\"");
        assertEquals(0L, reset.getRuProcIdMap().get(83L));
        assertEquals("40", row(host.data(), "pbs_flowruproc", newAnn).getString("procstatus"));

        // nothing of the deleted process is left, the other one stays
        assertEquals(true, host.run("call", "FlowRuSecondDomainService", "deleteRunProc", "[" + ann + "]"));
        d = host.data();
        assertEquals(0, rows(d, "pbs_flowruproc", "id", ann).size() + rows(d, "pbs_flowrunode", "flowruproc", ann).size()
                + rows(d, "pbs_flowrurole", "flowruproc", ann).size() + rows(d, "pbs_flowrutask", "flowruproc", ann).size());
        assertEquals(1, rows(d, "pbs_flowruproc", "id", cid).size());
    }
}
