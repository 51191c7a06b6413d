package kd.opmc.pbs.business.domain.workflow.service;

import static kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationServiceTest.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.Host;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationServiceTest;
import kd.opmc.pbs.business.domain.workflow.entity.FlowPreTaskResultBo;
import kd.opmc.pbs.business.domain.workflow.model.RuNodeTaskBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowInfoBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;

/** Claiming a task and the runtime reads, on Ann's process waiting in its last node. */
class FlowRunSupDomainServiceTest {

    @Test
    void aTaskIsClaimedAndTheRuntimeIsRead() throws Exception {
        Host host = FlowRuProcApplicationServiceTest.started();
        long first = task(host, FlowRuProcApplicationServiceTest.ann, "20");
        FlowRuProcApplicationServiceTest.submittedFirst(host);
        long ann = FlowRuProcApplicationServiceTest.ann;
        String last = String.valueOf(task(host, ann, "20"));

        assertEquals(true, host.run("call", "FlowRuProcDomainService", "processTask", last));
        assertEquals("30", host.run("call", "FlowRuProcApplicationService", "getTaskStatus", last));
        DynamicObject[] nodes = (DynamicObject[]) host.run("call", "FlowRuProcApplicationService", "queryAllNodeByProcId", "" + ann);
        assertEquals("[Formulate, Audit]", Arrays.stream(nodes).map(n -> n.getString("name")).collect(Collectors.toList()).toString());
        assertEquals(2, ((DynamicObject[]) host.run("call", "FlowRuProcApplicationService", "queryAllTaskByProcId", "" + ann)).length);

        WorkflowInfoBo info = (WorkflowInfoBo) host.run("call", "FlowRunSupDomainService", "getFlowInfoByActObjId", "[81]");
        assertEquals(Arrays.asList(nodes[0].getPkValue(), nodes[1].getPkValue()),
                info.getKeyProcIdValNode().get(ann).stream().map(n -> n.getLong("id")).collect(Collectors.toList()));
        Map<?, ?> text = (Map<?, ?>) host.run("call", "FlowHandlerDomainService", "getActEvaObjProcessInfo", "[" + ann + "]");
        assertEquals("Formulate（Ann）->Audit（Bob）", text.get(ann));
        List<?> pre = (List<?>) host.run("call", "FlowRunSupDomainService", "batchGetPreTask",
                "[{\"taskId\":" + last + ",\"indicatorIds\":[],\"scoreNext\":true}]");
        assertEquals(first, ((FlowPreTaskResultBo) pre.get(0)).getPreTask());

        // the process detail carries the process's workflow (it was looked up by the process id)
        WorkflowRuProcBo detail = (WorkflowRuProcBo) host.run("call", "FlowRunSupDomainService", "getRuProcInstance", "" + ann);
        assertEquals(100L, detail.getWorkflowDyn().getLong("id"));
        // a finished node shows the finished text, not the deprecated one
        List<?> nodeTasks = (List<?>) host.run("call", "FlowAssistDomainService", "getRuNodeAndTask", "[81]");
        assertEquals("已完成", ((RuNodeTaskBo) nodeTasks.get(0)).getNodeBoList().get(0).getNodeStatus().getText());

        // every task gets its node's type, also when several tasks share one node (Self and Peers of node 1)
        Host peers = FlowRuSecondDomainServiceTest.host(d -> { });
        long proc = FlowRuSecondDomainServiceTest.start(peers, "startProcess", 81);
        Map<Long, Long> formulate = FlowRuSecondDomainServiceTest.rows(peers.data(), "pbs_flowrutask", "flowruproc", proc).stream()
                .collect(Collectors.toMap(t -> t.getLong("id"), t -> 1732063251983807488L));
        assertEquals(4, formulate.size());
        assertEquals(formulate, peers.run("call", "FlowRuProcApplicationService", "queryDefNodeByTaskIds", formulate.keySet().toString()));
    }

    @Test
    void claimingATaskIsReportedToTheTaskStatusMonitor() throws Exception {
        Host host = FlowHandlerDomainServiceTest.host(d -> d.put("standin_extension", JSON.parseArray("[{\"key\":"
                + "\"kd.opmc.pbs.business.domain.workflow.outService.IWorkFlowTaskOutService#taskStatusMonitor\","
                + "\"impl\":\"" + FlowHandlerDomainServiceReminderTest.Monitor.class.getName() + "\"}]")));
        assertEquals(true, host.run("call", "FlowRuProcDomainService", "processTask", "9012"));
        assertTrue(FlowHandlerDomainServiceReminderTest.SEEN.contains("9012:30"));
    }
}
