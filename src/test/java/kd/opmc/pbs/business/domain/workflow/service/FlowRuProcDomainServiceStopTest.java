package kd.opmc.pbs.business.domain.workflow.service;

import static kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainServiceTest.row;
import static kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainServiceTest.rows;
import static kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainServiceTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.opmc.pbs.business.Host;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;

/** Stop, exit and end processes; a process not yet started is refused. */
class FlowRuProcDomainServiceStopTest {

    @Test
    void stopsExitsAndEndsProcesses() throws Exception {
        Host host = FlowRuSecondDomainServiceTest.host(d -> { });
        long ann = start(host, "startProcess", 81);
        long cid = start(host, "startProcess", 83);
        long bob = start(host, "preCreateProcessInstance", 82);

        @SuppressWarnings("unchecked")
        List<FlowCommonResultBo> stop = (List<FlowCommonResultBo>) host.run("call", "FlowRuProcDomainService", "stopProcess",
                "[" + ann + "," + bob + "]", "\"left company\"");
        assertEquals("[-1 " + bob + " 评估对象流程尚未启动，请稍后再试。, 1 " + ann + " success]", stop.stream()
                .map(r -> r.getCode() + " " + r.getDataId() + " " + r.getMessage()).collect(Collectors.toList()).toString());
        JSONObject d = host.data();
        assertEquals("50", row(d, "pbs_flowruproc", ann).getString("procstatus"));
        assertEquals("[40, 60]", statuses(d, "pbs_flowrunode", "nodestatus", ann));
        assertEquals("[60, 60, 60, 60]", statuses(d, "pbs_flowrutask", "taskstatus", ann));
        JSONObject op = rows(d, "pbs_flowruoprecord", "flowruproc", ann).get(0);
        assertEquals("30 left company", op.getString("optype") + " " + op.getString("description"));

        FlowCommonResultBo exit = (FlowCommonResultBo) host.run("call", "FlowRuProcDomainService", "exitProcess", "" + cid, "\"moved\"");
        assertEquals("1", exit.getCode());
        d = host.data();
        assertEquals("40", row(d, "pbs_flowruproc", cid).getString("procstatus"));
        assertEquals("[60, 60, 60, 60]", statuses(d, "pbs_flowrutask", "taskstatus", cid));
        assertEquals("40", rows(d, "pbs_flowruoprecord", "flowruproc", cid).get(0).getString("optype"));
        exit = (FlowCommonResultBo) host.run("call", "FlowRuProcDomainService", "exitProcess", "" + cid, "\"again\"");
        assertEquals("-1 无法操作“已废弃”或“已完成”的流程。", exit.getCode() + " " + exit.getMessage());

        assertEquals(true, host.run("call", "FlowRuProcDomainService", "endProcess", "" + bob));
        assertEquals("40", row(host.data(), "pbs_flowruproc", bob).getString("procstatus"));
    }

    private static String statuses(JSONObject d, String entity, String field, long proc) {
        return rows(d, entity, "flowruproc", proc).stream().map(r -> r.getString(field)).sorted().collect(Collectors.toList()).toString();
    }
}
