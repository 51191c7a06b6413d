/*
 * Checks message sending on the running-flows.json fixture. It covers merged sending through
 * IWorkFlowOutService.sendMessageMerge, the placeholder filling done by three different sender
 * services, and sending being suppressed by a custom service reply. Each test builds a fresh Host
 * through host, so no data carries over between tests. Results are read back from msg_message,
 * pbs_batchtaskmap and pbs_msglog.
 */
package kd.opmc.pbs.business.domain.msg.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.opmc.pbs.business.Host;

class MsgSendDomainServiceTest {
    /**
     * Id passed unchanged as the first argument of every sendMessageWithUrl call below.
     */
    private static final String URGE_ONE = "1759565883350464512";
    /**
     * One merge group: tasks 5001 and 5002 with handleType 1 and the single and multiple message
     * enum names. Both merge tests send it.
     */
    private static final String MERGE = "[{\"tasks\":[5001,5002],\"handleType\":1,"
            + "\"msgEnumBO\":{\"single\":\"URG_FORMULATE_SIN\",\"multiple\":\"URG_FORMULATE_MUL\"}}]";

    /**
     * Loads the fixture from the classpath as UTF-8, then putAll overlays the top-level keys of
     * extra. An entity array named in extra therefore replaces the fixture's array of that name
     * rather than adding to it, and "{}" leaves the fixture as it is.
     */
    private static Host host(String extra) throws Exception {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(
                MsgSendDomainServiceTest.class.getResource("/workflow/running-flows.json").toURI())), StandardCharsets.UTF_8));
        data.putAll(JSON.parseObject(extra));
        return new Host(data.toJSONString());
    }

    @Test
    void mergedSendGivesOneMessagePerHandlerInOneBatchAndLogsIt() throws Exception {
        Host host = host("{}");
        // The result maps each task id of the group to true.
        assertEquals("{5001=true, 5002=true}", host.run("call", "IWorkFlowOutService", "sendMessageMerge", MERGE).toString());
        JSONObject data = host.data();
        JSONArray messages = data.getJSONArray("msg_message");
        // The two tasks produce a single merged message, whose title carries "and others".
        assertEquals(1, messages.size());
        assertEquals("Urge Ann file and others", messages.getJSONObject(0).getString("title"));
        JSONArray batch = data.getJSONArray("pbs_batchtaskmap");
        // One batch row per task, in the order 5001, 5002.
        assertEquals("[5001, 5002]", batch.stream().map(r -> ((JSONObject) r).getLong("rutask")).collect(Collectors.toList()).toString());
        JSONObject log = data.getJSONArray("pbs_msglog").getJSONObject(0);
        assertEquals("10", log.getString("status"));
        assertEquals(messages.getJSONObject(0).getLong("id"), log.getLong("msg"));
        // The log's taskid equals the batchtask of both batch rows. Both rows therefore share one
        // batch task id, and the log points at that id rather than at either task.
        assertEquals(batch.getJSONObject(0).getLong("batchtask"), log.getLong("taskid"));
        assertEquals(batch.getJSONObject(1).getLong("batchtask"), log.getLong("taskid"));
    }

    @Test
    void eachSenderFillsItsPlaceholders() throws Exception {
        Host host = host("{}");
        host.run("call", "MsgSendApplication", "sendMessageWithUrl", URGE_ONE, "[11]", "{\"id\":81}", "{\"pkId\":\"81\"}");
        host.run("call", "MergeMsgSendService", "sendMessageWithUrl", URGE_ONE, "[12]", "{\"id\":82}",
                "{\"actevalobj\":\"Bob file\",\"procname\":\"Flow\",\"pkId\":\"82\"}", "\"merge\"");
        host.run("call", "RollbackMsgSendService", "sendMessageWithUrl", URGE_ONE, "[1]", "{\"id\":82}",
                "{\"actevalobj\":\"Bob file\",\"billno\":\"B2\",\"reason\":\"redo\",\"modifyer\":\"Admin\",\"pkId\":\"82\"}", "\"back\"");
        JSONArray messages = host.data().getJSONArray("msg_message");
        // MsgSendApplication fills only the object from the id 81 argument; the %%%, ###, &&& and
        // @@@ markers stay in the content.
        assertEquals("Handle %%% (OBJ81) in ### &&& @@@", messages.getJSONObject(0).getString("content"));
        // The merge sender fills actevalobj and procname from its map; &&& and @@@ stay.
        assertEquals("Handle Bob file (OBJ82) in Flow &&& @@@", messages.getJSONObject(1).getString("content"));
        // The rollback sender also fills billno, reason and modifyer, and builds contenturl from
        // pkId.
        assertEquals("Handle Bob file (OBJ82) in B2 redo Admin", messages.getJSONObject(2).getString("content"));
        assertEquals("?pkId=82", messages.getJSONObject(2).getString("contenturl"));
        // Three sends give three log rows, one per message.
        assertEquals(3, host.data().getJSONArray("pbs_msglog").size());
    }

    @Test
    void nothingIsSentWhenTheCustomServiceDisablesSending() throws Exception {
        // Adds an enabled custom service for IMsgSwitch.disable under appid cusapp, and a
        // cusapp_servicereply row whose reply to that method is true.
        Host host = host("{\"pbs_customservice\":[{\"id\":1804990732818278400,\"enable\":\"1\",\"cloudid\":\"cus\","
                + "\"appid\":\"cusapp\",\"servicename\":\"IMsgSwitch\",\"method\":\"disable\"}],"
                + "\"cusapp_servicereply\":[{\"servicename\":\"IMsgSwitch\",\"method\":\"disable\",\"result\":true}]}");
        host.run("call", "IWorkFlowOutService", "sendMessageMerge", MERGE);
        JSONObject data = host.data();
        // Both an absent and an empty table are accepted as "nothing written".
        assertTrue(data.getJSONArray("msg_message") == null || data.getJSONArray("msg_message").isEmpty());
        assertTrue(data.getJSONArray("pbs_msglog") == null || data.getJSONArray("pbs_msglog").isEmpty());
    }
}
