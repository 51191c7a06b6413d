/*
 * Tests batch process starts. batchFlowTaskWrite stores a batch row with one entry per evaluation
 * object, StartProcessPublisher.publish runs the given batches, and FlowScanTask picks up batches
 * left waiting or pushed earlier and retries failed entries. Stores and request objects come from
 * FlowRuProcDomainServiceTest. Several tests edit the JSON of a written store and build a new Host
 * from it before the run they check.
 */
package kd.opmc.pbs.business.domain.flowscan.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.opmc.pbs.business.Host;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainServiceTest;
import kd.opmc.pbs.common.constants.WorkFlowRuConstants;

/** Batch starts through the queue and the flow-scan task. */
class BatchFlowTaskServiceTest {

    @BeforeEach
    void clearWorkflowCache() {
        // WORKFLOW_MAP is static and outlives a test, so it is emptied before each one.
        WorkFlowRuConstants.WORKFLOW_MAP.clear();
    }

    /**
     * personObjs holds person, object pairs: (21, 81, 23, 83) yields two requests; an odd length
     * throws ArrayIndexOutOfBoundsException on the missing object.
     */
    private static String bos(long flowVid, String type, long... personObjs) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < personObjs.length; i += 2) {
            sb.append(i > 0 ? "," : "").append(FlowRuProcDomainServiceTest.bo(flowVid, personObjs[i], personObjs[i + 1], "10", type));
        }
        return sb.append("]").toString();
    }

    private static JSONObject row(JSONArray rows, String key, Object value) {
        // Returns the first row whose field's string equals String.valueOf(value), or null when
        // none does.
        return rows.stream().map(r -> (JSONObject) r).filter(r -> String.valueOf(value).equals(r.getString(key))).findFirst().orElse(null);
    }

    @Test
    void interviewBatchIsStartedThroughTheQueue() throws Exception {
        Host host = new Host(FlowRuProcDomainServiceTest.data());
        // Three pairs, the last with object 999, under type "3" and operation "60"; the write
        // answers operation type "1".
        BatchFlowTaskResultBo written = (BatchFlowTaskResultBo) host.run("call", "BatchFlowTaskService", "batchFlowTaskWrite",
                bos(400, "3", 21, 91, 23, 93, 22, 999), "\"60\"");
        assertEquals("1", written.getOperationType());
        // The publisher is called by class name, with the batch ids as JSON array text.
        host.run("call", "kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher", "publish",
                written.getBatchTaskIdList().toString(), "\"60\"");

        JSONObject data = host.data();
        JSONObject batch = data.getJSONArray("pbs_batchstartevaobj").getJSONObject(0);
        // The batch ends at "30" although one of its entries failed.
        assertEquals("30", batch.getString("taskstatus"));
        JSONArray entries = batch.getJSONArray("entryentity");
        // Object 999 fails and its entry ends at "30", while the other two end at "20".
        assertTrue(row(entries, "actevaobj", 999).getString("taskmsg").contains("flowRuProcBo is null"));
        assertEquals("30", row(entries, "actevaobj", 999).getString("entrytaskstatus"));
        for (long obj : new long[] {91, 93}) {
            JSONObject entry = row(entries, "actevaobj", obj);
            assertEquals("20", entry.getString("entrytaskstatus"));
            // the interview objects get their process ids back
            assertEquals(entry.getLong("ruprocid"), row(data.getJSONArray("epa_interviewobj"), "id", obj).getLong("intins"));
            // Each started process is at status "10".
            assertEquals("10", row(data.getJSONArray("pbs_flowruproc"), "id", entry.get("ruprocid")).getString("procstatus"));
        }
        List<JSONObject> logs = data.getJSONArray("pbs_msglog").toJavaList(JSONObject.class);
        // One message log per started process, for users 11 and 13.
        assertEquals("[11, 13]", logs.stream().map(l -> l.getLong("user")).sorted().collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    void scanRunsStuckBatchesAndRetriesOnlyFailedEntries() throws Exception {
        Host host = new Host(FlowRuProcDomainServiceTest.data());
        // Two batches: object 81 alone, then 82 and 83 together.
        host.run("call", "BatchFlowTaskService", "batchFlowTaskWrite", bos(100, "1", 21, 81), "\"10\"");
        host.run("call", "BatchFlowTaskService", "batchFlowTaskWrite", bos(100, "1", 22, 82, 23, 83), "\"10\"");
        JSONObject data = host.data();
        JSONArray batches = data.getJSONArray("pbs_batchstartevaobj");
        // never processed: no start time
        batches.getJSONObject(0).put("createtime", "2024-01-01 00:00:00");
        // pushed long ago; 82 was done then, 83 failed
        JSONObject pushed = batches.getJSONObject(1);
        // The second batch is made an old pushed batch: entry 82 done with process 777 after one
        // run, and entry 83 run once but not done.
        pushed.put("taskstatus", "40");
        pushed.put("starttime", "2024-01-01 00:00:00");
        JSONObject done = row(pushed.getJSONArray("entryentity"), "actevaobj", 82);
        done.put("entrytaskstatus", "20");
        done.put("ruprocid", 777);
        done.put("excutecount", 1);
        row(pushed.getJSONArray("entryentity"), "actevaobj", 83).put("excutecount", 1);
        // Object 82 already points to process 777, matching its finished entry.
        row(data.getJSONArray("epa_actevalobj"), "id", 82).put("indicatorins", 777);
        // The edits are on the JSON only, so a new Host is built from its text.
        host = new Host(data.toJSONString());

        host.run("task", "FlowScanTask", "{\"handleLimitTime\":5,\"unHandleLimitTime\":3}");
        data = host.data();
        batches = data.getJSONArray("pbs_batchstartevaobj");
        // Both batches end at "30"; the unprocessed batch's entry got a process at status "00".
        assertEquals("30", batches.getJSONObject(0).getString("taskstatus"));
        assertEquals("30", batches.getJSONObject(1).getString("taskstatus"));
        JSONObject first = batches.getJSONObject(0).getJSONArray("entryentity").getJSONObject(0);
        assertEquals("20", first.getString("entrytaskstatus"));
        assertEquals("00", row(data.getJSONArray("pbs_flowruproc"), "id", first.get("ruprocid")).getString("procstatus"));
        JSONArray retried = batches.getJSONObject(1).getJSONArray("entryentity");
        // Entry 82 is not rerun: its status, process 777 and run count 1 stay, as does the
        // object's link.
        assertEquals("20:777:1", entry(row(retried, "actevaobj", 82)));
        JSONObject again = row(retried, "actevaobj", 83);
        // Entry 83 is rerun, so its count rises from 1 to 2 and the object links to the new
        // process.
        assertEquals("20:" + again.get("ruprocid") + ":2", entry(again));
        assertEquals(777L, row(data.getJSONArray("epa_actevalobj"), "id", 82).getLongValue("indicatorins"));
        assertEquals(again.getLong("ruprocid"), row(data.getJSONArray("epa_actevalobj"), "id", 83).getLong("indicatorins"));
    }

    @Test
    void scanRunsAStuckBatchBesideAPushedOneNotYetProcessed() throws Exception {
        JSONObject data = twoBatches();
        JSONArray batches = data.getJSONArray("pbs_batchstartevaobj");
        batches.getJSONObject(0).put("createtime", "2024-01-01 00:00:00");
        // pushed, its message not yet consumed: no start time
        batches.getJSONObject(1).put("taskstatus", "40");
        Host host = new Host(data.toJSONString());

        host.run("task", "FlowScanTask", "{\"handleLimitTime\":5,\"unHandleLimitTime\":3}");
        batches = host.data().getJSONArray("pbs_batchstartevaobj");
        assertEquals("30", batches.getJSONObject(0).getString("taskstatus"));
        // The pushed batch without a start time is left at "40", while the old unprocessed one
        // runs.
        assertEquals("40", batches.getJSONObject(1).getString("taskstatus"));
    }

    @Test
    void aNewBatchWithoutStartTimeStillYieldsItsObjectsAndStaleBatchesAreReset() throws Exception {
        JSONObject data = twoBatches();
        // the second batch has been processing for long
        JSONObject stale = data.getJSONArray("pbs_batchstartevaobj").getJSONObject(1);
        stale.put("taskstatus", "20");
        stale.put("createtime", "2024-01-01 00:00:00");
        stale.put("starttime", "2024-01-01 00:00:00");
        Host host = new Host(data.toJSONString());

        // The first batch, new and without a start time, still returns object 81. The second
        // batch, at status "20" with old times, adds nothing and is set back to "10".
        assertEquals("[81]", host.run("call", "BatchStartEvalEntityService", "getActevaobjUnCompletedTask", "[81,82]", "\"10\"").toString());
        assertEquals("10", host.data().getJSONArray("pbs_batchstartevaobj").getJSONObject(1).getString("taskstatus"));
    }

    /** The data after two single-object batches (Ann 81, Bob 82) were written. */
    private static JSONObject twoBatches() throws Exception {
        Host host = new Host(FlowRuProcDomainServiceTest.data());
        host.run("call", "BatchFlowTaskService", "batchFlowTaskWrite", bos(100, "1", 21, 81), "\"10\"");
        host.run("call", "BatchFlowTaskService", "batchFlowTaskWrite", bos(100, "1", 22, 82), "\"10\"");
        return host.data();
    }

    /**
     * Joins status, process id and run count with colons; absent fields print as null.
     */
    private static String entry(JSONObject e) {
        return e.getString("entrytaskstatus") + ":" + e.get("ruprocid") + ":" + e.get("excutecount");
    }
}
