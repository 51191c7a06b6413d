/*
 * Checks that message-centre callbacks given to the host are held back at first and only reach the
 * pbs_msglog table when MsgLogDomainService.updateMsgLogsByMsgId runs. Three "callback" runs come
 * before one flush. The test reads the rows back from host.data() by id through log.
 */
package kd.opmc.pbs.business.domain.msg.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.opmc.pbs.business.Host;

class MessageCenterCallBackServiceTest {

    @Test
    void callbacksAreBufferedAcrossStartsAndWrittenWhenFlushed() throws Exception {
        // All three log rows start at "10". Rows 601 and 603 share msg 9001, so one success
        // callback has to update both of them.
        Host host = new Host("{\"pbs_msglog\":[{\"id\":601,\"msg\":9001,\"status\":\"10\"},{\"id\":602,\"msg\":9002,\"status\":\"10\"},"
                + "{\"id\":603,\"msg\":9001,\"status\":\"10\"}]}");
        host.run("callback", "success", "9001");
        host.run("callback", "fail", "9002");
        host.run("callback", "success", "9999");
        // Before the flush, row 601 still reads "10", which shows the callbacks have not been
        // written yet.
        assertEquals("10", log(host.data(), 601).getString("status"));

        host.run("call", "MsgLogDomainService", "updateMsgLogsByMsgId", "null", "true");
        JSONObject data = host.data();
        // On the flush, success for 9001 gives "20" and a pushtime, and fail for 9002 gives "30".
        assertEquals("20", log(data, 601).getString("status"));
        assertNotNull(log(data, 601).getString("pushtime"));
        // a message sent to two users: the second receiver's log is updated too
        assertEquals("20", log(data, 603).getString("status"));
        assertNotNull(log(data, 603).getString("pushtime"));
        assertEquals("30", log(data, 602).getString("status"));
        // the result for a message with no log row goes back into the buffer for the next flush
        assertEquals(1, data.getJSONArray("standin_cache").getJSONObject(0).getJSONArray("value").size());
        assertEquals(true, data.getJSONArray("standin_cache").getJSONObject(0).getJSONArray("value").getString(0).contains("9999"));
    }

    /**
     * Returns the first row whose id matches, or null. A missing row therefore fails at getString
     * with a NullPointerException rather than with an assertion message.
     */
    private static JSONObject log(JSONObject data, long id) {
        return data.getJSONArray("pbs_msglog").stream().map(r -> (JSONObject) r)
                .filter(r -> r.getLongValue("id") == id).findFirst().orElse(null);
    }
}
