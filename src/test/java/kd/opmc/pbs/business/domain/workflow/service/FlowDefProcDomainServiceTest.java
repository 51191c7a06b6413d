/*
 * Checks that getWorkflowDefByID assembles a WorkflowBo from a workflow, its flow definition with
 * nodes and roles, and a perf workflow's setting mode. It also checks that getHandlerSettingMode
 * looks up a setting mode by perf workflow id and node.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.opmc.pbs.business.Host;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowBo;

class FlowDefProcDomainServiceTest {

    @Test
    void otherAppsGetTheDefinitionNodesAndHandlerSettingModeOfAWorkflow() throws Exception {
        Host host = new Host("{\"pbs_workflow\":[{\"id\":1005,\"boid\":1005,\"workflowtype\":\"2\",\"hisversion\":\"V0001\","
                + "\"entryentity\":[{\"id\":1016,\"flowdefproc\":2006}]}],"
                + "\"pbs_flowdefproc\":[{\"id\":2006,\"nodeentry\":[{\"id\":3101,\"nodename\":\"Score\",\"roleentry\":[{\"id\":4101}]}]}],"
                + "\"epa_perfworkflow\":[{\"id\":73,\"entryentity\":[{\"id\":731,\"node\":1,\"settingmode\":\"10\"},"
                + "{\"id\":732,\"node\":4,\"settingmode\":\"20\"}]}]}");
        // The argument maps workflow 1005 to perf workflow 73. Definition 2006 is reached through
        // the workflow's entryentity row.
        List<?> defs = (List<?>) host.run("call", "FlowDefProcDomainService", "getWorkflowDefByID", "{\"1005\":73}");
        WorkflowBo def = (WorkflowBo) defs.get(0);
        // Expected "2006 Score 1 20": the definition id, the first node's name, its single role
        // row, and the setting mode. That mode is "20", from the node 4 entry of perf workflow 73,
        // not the "10" of node 1.
        assertEquals("2006 Score 1 20", def.getFlowdefDyn().getLong("id") + " "
                + def.getFlowdefNodeBoList().get(0).getFlowdefNodeDyn().getString("nodename") + " "
                + def.getFlowdefNodeBoList().get(0).getFlowdefRoleDynColl().size() + " " + def.getSettingMode());
        assertEquals("10", host.run("call", "FlowDefProcDomainService", "getHandlerSettingMode", "73", "\"1\""));
        // An unknown perf workflow gives an empty string, not null.
        assertEquals("", host.run("call", "FlowDefProcDomainService", "getHandlerSettingMode", "99", "\"1\""));
    }
}
