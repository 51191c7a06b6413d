/*
 * Checks that submitting a task reaches each workflow extension point configured in the store, and
 * how a role-type plug-in answering null is handled. Recorder implements all five point
 * interfaces, notes each call in the shared set CALLED and delegates to the default
 * implementation, so results match an unextended run. Each test adds extension rows to the JSON
 * from customRoleFlow(), builds a Host, starts a process and submits its first task. tasks()
 * reduces the task table to sorted handler:status pairs.
 */
package kd.opmc.pbs.business.domain.extpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.Host;
import kd.opmc.pbs.business.domain.extpoint.impl.JumpTaskForNoAuditorService;
import kd.opmc.pbs.business.domain.extpoint.impl.WorkflowSupportCopyService;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.outService.IRoleTypeUserDefService;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkFlowOutService;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkFlowTaskOutService;
import kd.opmc.pbs.business.domain.workflow.outService.impl.RoleTypeUserDefServiceImpl;
import kd.opmc.pbs.business.domain.workflow.outService.impl.WorkFlowOutServiceImpl;
import kd.opmc.pbs.business.domain.workflow.outService.impl.WorkFlowTaskOutServiceImpl;
import kd.opmc.pbs.common.utils.CommonResultBo;

class ExtensionPointsTest {
    /**
     * The TreeSet keeps names sorted and unique, so the assertion checks which points were called,
     * not their order or count; the synchronized wrapper covers adds from any thread.
     */
    static final Set<String> CALLED = Collections.synchronizedSet(new TreeSet<>());

    /** Registered for every point: notes the call and answers with the default implementation. */
    public static class Recorder implements IJumpTaskForNoAuditorService, IWorkflowSupportCopyService, IWorkFlowOutService,
            IWorkFlowTaskOutService, IRoleTypeUserDefService {
        public Map<Boolean, DynamicObject> needJumpTasks(DynamicObject task) {
            CALLED.add("needJumpTasks");
            return new JumpTaskForNoAuditorService().needJumpTasks(task);
        }

        public void supportCopy(DynamicObject ruProc, boolean isProcFinished) {
            CALLED.add("supportCopy");
            new WorkflowSupportCopyService().supportCopy(ruProc, isProcFinished);
        }

        public Map<Long, Boolean> sendMessageMerge(List<SendMessageDTO> dtos) {
            CALLED.add("sendMessageMerge");
            return new WorkFlowOutServiceImpl().sendMessageMerge(dtos);
        }

        public Map<Object, Object> taskStatusMonitor(DynamicObject[] oldTasks, DynamicObject[] newTasks) {
            CALLED.add("taskStatusMonitor");
            return new WorkFlowTaskOutServiceImpl().taskStatusMonitor(oldTasks, newTasks);
        }

        public Map<Long, List<Long>> getUserIdByUserDefRoleType(Long roleTypeId, DynamicObject ruProc) {
            CALLED.add("getUserIdByUserDefRoleType");
            return new RoleTypeUserDefServiceImpl().getUserIdByUserDefRoleType(roleTypeId, ruProc);
        }
    }

    @Test
    void submittingATaskReachesEveryWorkflowExtensionPointAndTheirDefaultsChangeNothing() throws Exception {
        // Ann's two-node flow; the audit node has a superior role and a role of user-defined type 999.
        JSONObject data = customRoleFlow();
        JSONArray ext = new JSONArray();
        // Keys are relative to kd.opmc.pbs.business.domain and name interface#method; the rows get
        // ids 901 to 905 and Recorder as implementation.
        String[] keys = {"extpoint.IJumpTaskForNoAuditorService#needJumpTasks", "extpoint.IWorkflowSupportCopyService#supportCopy",
            "workflow.outService.IWorkFlowOutService#sendMessageMerge", "workflow.outService.IWorkFlowTaskOutService#taskStatusMonitor",
            "workflow.outService.IRoleTypeUserDefService#getUserIdByUserDefRoleType"};
        for (int i = 0; i < keys.length; i++) {
            ext.add(JSON.parseObject("{\"id\":" + (901 + i) + ",\"key\":\"kd.opmc.pbs.business.domain." + keys[i]
                    + "\",\"impl\":\"" + Recorder.class.getName() + "\"}"));
        }
        // Added to the JSON before the Host is built, so the Host has them from the start.
        data.put("standin_extension", ext);
        Host host = new Host(data.toJSONString());
        host.run("call", "FlowRuProcDomainService", "startProcess", "{\"flowVid\":100,\"person\":{\"id\":21},\"perfOrgId\":31,"
                + "\"adminOrgId\":31,\"assessYear\":2024,\"assessPeriod\":\"2024\",\"actEvalObjId\":81,\"activityId\":71,"
                + "\"empPosRelId\":51,\"settingMode\":\"10\",\"workflowType\":\"1\"}");
        // Cleared after the start, so only calls made while submitting are compared.
        CALLED.clear();
        // The row at index 0 is taken as the task to submit.
        String task = host.data().getJSONArray("pbs_flowrutask").getJSONObject(0).getString("id");
        assertEquals(Boolean.TRUE, host.run("call", "FlowRuProcApplicationService", "submitTask", task));

        // Sorted by name, each of the five points appears once.
        assertEquals("[getUserIdByUserDefRoleType, needJumpTasks, sendMessageMerge, supportCopy, taskStatusMonitor]", CALLED.toString());
        Set<String> tasks = new TreeSet<>();
        // Sorted set of handler:status strings; equal pairs collapse into one entry.
        host.data().getJSONArray("pbs_flowrutask").forEach(t -> tasks.add(((JSONObject) t).getString("handler") + ":"
                + ((JSONObject) t).getString("taskstatus")));
        // Ann's task done, Bob (user 12) waits; no user for the user-defined role type, so its task is pending.
        assertEquals("[0:90, 11:40, 12:20]", tasks.toString());
    }

    /** A role type plug-in that knows no users for a type and answers null. */
    public static class NoUsers implements IRoleTypeUserDefService {
        /**
         * Returns null rather than an empty map, which is the case this test covers.
         */
        public Map<Long, List<Long>> getUserIdByUserDefRoleType(Long roleTypeId, DynamicObject ruProc) {
            return null;
        }
    }

    @Test
    void aRoleTypePlugInAnsweringNullLeavesTheRolePendingAsWithNoUsers() throws Exception {
        JSONObject data = customRoleFlow();
        // Only the role-type point is registered here, with its key built as in the first test.
        data.put("standin_extension", JSON.parseArray("[{\"id\":901,\"key\":\"kd.opmc.pbs.business.domain.workflow.outService."
                + "IRoleTypeUserDefService#getUserIdByUserDefRoleType\",\"impl\":\"" + NoUsers.class.getName() + "\"}]"));
        Host host = new Host(data.toJSONString());
        host.run("call", "FlowRuProcDomainService", "startProcess", "{\"flowVid\":100,\"person\":{\"id\":21},\"perfOrgId\":31,"
                + "\"adminOrgId\":31,\"assessYear\":2024,\"assessPeriod\":\"2024\",\"actEvalObjId\":81,\"activityId\":71,"
                + "\"empPosRelId\":51,\"settingMode\":\"10\",\"workflowType\":\"1\"}");
        String task = host.data().getJSONArray("pbs_flowrutask").getJSONObject(0).getString("id");
        assertEquals(Boolean.TRUE, host.run("call", "FlowRuProcApplicationService", "submitTask", task));
        // The same task states as with the default role-type lookup.
        assertEquals("[0:90, 11:40, 12:20]", tasks(host).toString());

        // pre-created by the batch service with preset handlers: the custom role gets the pending placeholder too
        host = new Host(data.toJSONString());
        // One request in an array, with settingMode "20" and no empPosRelId; the second argument
        // is "10".
        CommonResultBo res = (CommonResultBo) host.run("call", "FlowRuProcBatchDomainService", "preCreateProcessInstance",
                "[{\"flowVid\":100,\"person\":{\"id\":21},\"perfOrgId\":31,\"adminOrgId\":31,\"assessYear\":2024,"
                + "\"assessPeriod\":\"2024\",\"actEvalObjId\":81,\"activityId\":71,\"settingMode\":\"20\",\"workflowType\":\"1\"}]",
                "\"10\"");
        assertEquals(1, res.getCode());
        // Pre-created tasks for handlers 11 and 12 are at status "10", while the custom role still
        // gets the handler 0, status "90" row.
        assertEquals("[0:90, 11:10, 12:10]", tasks(host).toString());
    }

    private static JSONObject customRoleFlow() throws Exception {
        // Paths.get on the resource URI needs the resource on the file system; a resource inside a
        // jar makes it throw.
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(
                ExtensionPointsTest.class.getResource("/workflow/custom-role-flow.json").toURI())), StandardCharsets.UTF_8));
    }

    private static Set<String> tasks(Host host) throws Exception {
        Set<String> tasks = new TreeSet<>();
        // Two tasks with the same handler and status collapse into one entry, so the sets compare
        // kinds of task, not counts.
        host.data().getJSONArray("pbs_flowrutask").forEach(t -> tasks.add(((JSONObject) t).getString("handler") + ":"
                + ((JSONObject) t).getString("taskstatus")));
        return tasks;
    }
}
