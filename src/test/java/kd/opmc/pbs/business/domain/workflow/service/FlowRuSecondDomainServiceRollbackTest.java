package kd.opmc.pbs.business.domain.workflow.service;

import static kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationServiceRollbackTest.host;
import static kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationServiceRollbackTest.messages;
import static kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationServiceRollbackTest.opRecords;
import static kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationServiceRollbackTest.row;
import static kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationServiceRollbackTest.startAndSubmit;
import static kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationServiceRollbackTest.status;
import static kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationServiceRollbackTest.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.opmc.pbs.business.Host;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRollbackResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;

/** The older and the activity-wide rollbacks of FlowRuSecondDomainService. */
class FlowRuSecondDomainServiceRollbackTest {
    static final String SVC = "FlowRuSecondDomainService";

    @Test
    void rollbackTaskReopensTheTargetTaskAndRefusesReturnedTasks() throws Exception {
        Host host = host();
        FlowRollbackResultBo result = (FlowRollbackResultBo) host.run("call", SVC, "rollbackTask", "[8302]", "\"old way\"");
        assertEquals("1", result.getCode());
        JSONObject data = host.data();
        assertEquals("40 20 80", status(data, 8301, 8302, 8303));
        assertEquals(8101, row(data, "pbs_flowruproc", 8001).getLongValue("currentnode"));
        assertEquals("50:old way", opRecords(data));
        assertEquals("12:RETURN_EVALUATE_SIN Eval flow", messages(data));

        result = (FlowRollbackResultBo) host.run("call", SVC, "rollbackTask", "[8303]", "\"x\"");
        assertEquals("-1", result.getCode());
        assertEquals("存在“已失效”或“已退回”的任务。", result.getMessage());
    }

    @Test
    void rollbackTaskWithinTheCurrentNodeLeavesEarlierFinishedNodes() throws Exception {
        Host host = host();
        // the auditor's task 8303 lies on the current node 8102; the score node 8101 is finished
        FlowRollbackResultBo result = (FlowRollbackResultBo) host.run("call", SVC, "rollbackTask", "[8303]", "\"redo\"");
        assertEquals("1", result.getCode());
        JSONObject data = host.data();
        assertEquals("40 20", row(data, "pbs_flowrunode", 8101).getString("nodestatus") + " " + row(data, "pbs_flowrunode", 8102).getString("nodestatus"));
        assertEquals(8102, row(data, "pbs_flowruproc", 8001).getLongValue("currentnode"));
    }

    @Test
    void activityWideRollbackToANodeDefinitionOrARole() throws Exception {
        Host host = host();
        long ann = startAndSubmit(host, 81, 21);
        long cid = startAndSubmit(host, 83, 23);
        // every process of objects 81 and 83 whose node has definition 111 is reopened there
        FlowValidateResultBo result = (FlowValidateResultBo) host.run("call", SVC, "rollbackToSpecifiedNode",
                "{\"nodeDefId\":111,\"activityId\":71,\"actevalobj\":[81,83],\"workflowType\":\"1\",\"reason\":\"all back\"}");
        assertEquals("1", result.getCode());
        JSONObject data = host.data();
        assertEquals("20 80 20", task(data, ann, 11).getString("taskstatus") + " " + task(data, ann, 12).getString("taskstatus")
                + " " + task(data, cid, 13).getString("taskstatus"));
        assertEquals("50:all back, 50:all back", opRecords(data));
        assertEquals("退回到指定节点缺少必填参数，请联系管理员确认。", ((FlowValidateResultBo) host.run("call", SVC, "rollbackToSpecifiedNode",
                "{\"activityId\":71,\"actevalobj\":[81],\"workflowType\":\"1\"}")).getMessage());

        // role variant on the evaluation flow: the first role of node definition 211 runs again, the later ones are returned
        result = (FlowValidateResultBo) host.run("call", SVC, "rollbackToSpecifiedRole",
                "{\"nodeDefId\":211,\"activityId\":71,\"actevalobj\":[81,83],\"workflowType\":\"2\",\"reason\":\"roles\"}");
        assertEquals("1", result.getCode());
        data = host.data();
        assertEquals("20 80 80 20 80 80", status(data, 8301, 8302, 8303, 8311, 8312, 8313));
        assertEquals("20 80", row(data, "pbs_flowrunode", 8111).getString("nodestatus") + " " + row(data, "pbs_flowrunode", 8112).getString("nodestatus"));
        // the reopened role is the process's run role again and its handlers get the RETURN message
        assertEquals(8201, row(data, "pbs_flowruproc", 8001).getJSONArray("entryentity").getJSONObject(0).getLongValue("ruroleid"));
        assertTrue(messages(data).endsWith("11:RETURN_EVALUATE_SIN Eval flow, 13:RETURN_EVALUATE_SIN Eval flow"), messages(data));
    }
}
