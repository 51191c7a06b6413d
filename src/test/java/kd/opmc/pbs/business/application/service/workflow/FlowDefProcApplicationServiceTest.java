/*
 * Tests FlowDefProcApplicationService saving a flow definition with its nodes and their role
 * entries into an empty Host, then loading it back. getFlowDefNode is reached through Host.
 * initFlowNode is called directly on the service singleton, and it reads the rows that the earlier
 * saveFlowDefProc call wrote to the same store. Both load paths return the nodes in nodeSeq order.
 */
package kd.opmc.pbs.business.application.service.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.Host;
import kd.opmc.pbs.business.model.FlowDefProcBo;
import kd.opmc.pbs.business.model.FlowDefProcItemBo;

class FlowDefProcApplicationServiceTest {

    @Test
    void definitionIsSavedWithNodesAndRolesAndLoadsBackInOrder() throws Exception {
        Host host = new Host("{}");
        // Shared role fragment. Each node appends its roleType, then "}]" to close the role list
        // and "}" to close the node.
        String role = "\"nodeRoleList\":[{\"roleSeq\":1,\"roleName\":\"Boss\",\"roleWeight\":100,\"outFlow\":\"10\",\"roleType\":";
        // Audit (nodeSeq 2) is given before Formulate (nodeSeq 1), so any ordered result has to
        // come from the sequence numbers. The first returned id is the process id.
        List<?> ids = (List<?>) host.run("call", "FlowDefProcApplicationService", "saveFlowDefProc",
                "[{\"flowName\":\"Indicator\",\"flowSeq\":1,\"isMajorProc\":true,\"workflowtype\":\"1\",\"nodes\":["
                        + "{\"nodeSeq\":2,\"nodeName\":\"Audit\",\"nodeType\":1732770972878042112," + role + "1732016114245173248}]},"
                        + "{\"nodeSeq\":1,\"nodeName\":\"Formulate\",\"nodeType\":1732063251983807488," + role + "1732015808132285440}]}]}]");
        long procId = (Long) ids.get(0);
        JSONObject data = host.data();
        // The process row's name comes from flowName.
        assertEquals("Indicator", data.getJSONArray("pbs_flowdefproc_new").getJSONObject(0).getString("name"));
        JSONArray nodes = data.getJSONArray("pbs_flowdefnode");
        assertEquals(2, nodes.size());
        for (Object node : nodes) {
            // Each saved node points back to the process and holds one role entry.
            assertEquals(procId, ((JSONObject) node).getLongValue("defproc"));
            assertEquals(1, ((JSONObject) node).getJSONArray("roleentry").size());
        }

        // The result maps each process id to its list of nodes.
        Map<?, ?> byProc = (Map<?, ?>) host.run("call", "FlowDefProcApplicationService", "getFlowDefNode", "[" + procId + "]");
        assertEquals("[Formulate, Audit]", ((List<?>) byProc.get(procId)).stream()
                .map(n -> ((DynamicObject) n).getString("nodename")).collect(Collectors.toList()).toString());
        List<FlowDefProcItemBo> items = new ArrayList<>();
        // Fills the item list for the given process ids; an empty process list is passed as the
        // first argument.
        FlowDefProcApplicationService.getInstance().initFlowNode(new ArrayList<FlowDefProcBo>(), items,
                Collections.singletonList(procId));
        // Each node keeps the roleType it was saved with, and the nodes come back in nodeSeq
        // order.
        assertEquals("[Formulate 1732015808132285440, Audit 1732016114245173248]", items.get(0).getNodes().stream()
                .map(n -> n.getNodeName() + " " + n.getNodeRoleList().get(0).getRoleType()).collect(Collectors.toList()).toString());
    }

    @Test
    void definitionSavedWithoutNodesLoadsBackWithNone() throws Exception {
        Host host = new Host("{}");
        List<?> ids = (List<?>) host.run("call", "FlowDefProcApplicationService", "saveFlowDefProc",
                "[{\"flowName\":\"Empty\",\"flowSeq\":1,\"isMajorProc\":true,\"workflowtype\":\"1\",\"nodes\":[]}]");
        List<FlowDefProcItemBo> items = new ArrayList<>();
        FlowDefProcApplicationService.getInstance().initFlowNode(new ArrayList<FlowDefProcBo>(), items,
                Collections.singletonList((Long) ids.get(0)));
        // An empty node list is saved and loaded back as an item with zero nodes.
        assertEquals(0, items.get(0).getNodes().size());
    }
}
