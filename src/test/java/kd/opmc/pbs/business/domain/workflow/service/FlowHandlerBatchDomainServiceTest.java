/*
 * Checks the batch handler services after a process has started. They add, delete and modify
 * handlers per role and, in the cross forms, per indicator, reporting each refused item in its
 * AssignHandlerVO. Data comes from FlowHandlerDomainServiceTest.host over handlers.json and is
 * edited per test. errors joins the messages of the failed items, and the final pbs_flowrutask
 * rows are flattened into strings to compare. Within a test, all calls run in order on one Host,
 * so each call sees the effect of the ones before it.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import static kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainServiceTest.host;
import static kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainServiceTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.opmc.pbs.business.Host;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/** Task 9020 (Bob) is a co-task of Cid's 9019; role 9011 is finished. */
class FlowHandlerBatchDomainServiceTest {

    @SuppressWarnings("unchecked")
    private static String errors(Object vos) {
        StringBuilder out = new StringBuilder();
        for (AssignHandlerVO vo : (List<AssignHandlerVO>) vos) {
            if (!vo.isSucess()) {
                out.append(vo.getErrorMessage()).append('|');
            }
        }
        return out.toString();
    }

    @Test
    void handlersAddedDeletedAndModifiedWithRefusals() throws Exception {
        Host host = host(d -> { });
        // Removing handler 13 from Ann's task 9012 is refused, which leaves Ann's task active in
        // the final list.
        assertEquals("制定人Ann（工号：ann）：为Ann当前制定任务的唯一有效处理人，不支持删除。|",
                errors(host.run("call", "FlowHandlerBatchDomainService", "deleteHandlerAfterStartProcess",
                        "[{\"id\":3,\"roleId\":9010,\"taskId\":9012,\"actevaObj\":81,\"workFlowType\":\"1\",\"handlerIds\":[13],\"handType\":2}]")));
        // Adding Bob (12) to role 9010 succeeds; it produces the 9010:12:20 task below.
        assertEquals("", errors(host.run("call", "FlowHandlerBatchDomainService", "addHandlerAfterStartProcess",
                "[{\"id\":1,\"roleId\":9010,\"actevaObj\":81,\"workFlowType\":\"1\",\"handlerIds\":[12]}]")));
        // refused on a finished role: the message names the object (read as person.name / person.number)
        assertEquals("制定对象Ann（工号：P021）：当前节点下角色“Superior”的状态为“已完成”，不支持添加制定人。|",
                errors(host.run("call", "FlowHandlerBatchDomainService", "addHandlerAfterStartProcess",
                        "[{\"id\":2,\"roleId\":9011,\"actevaObj\":81,\"workFlowType\":\"1\",\"handlerIds\":[13]}]")));
        // a batch holding a co-task: that item gets the co-task message (handler read as handler.id), the other is done
        assertEquals("评估人-Bob （工号：bob）：当前评估任务为协办任务，请使用“设置协办人”操作。|",
                errors(host.run("call", "FlowHandlerBatchDomainService", "modifyHandlerAfterStartProcess",
                        "[{\"id\":4,\"roleId\":9017,\"taskId\":9020,\"actevaObj\":83,\"workFlowType\":\"1\",\"handlerIds\":[11],\"handType\":1},"
                                + "{\"id\":5,\"roleId\":9017,\"taskId\":9019,\"actevaObj\":83,\"workFlowType\":\"1\",\"handlerIds\":[11],\"handType\":1}]")));
        JSONObject d = host.data();
        StringBuilder tasks = new StringBuilder();
        d.getJSONArray("pbs_flowrutask").stream().map(r -> (JSONObject) r).forEach(r -> tasks.append(r.getLong("flowrurole"))
                .append(':').append(r.getLong("handler")).append(':').append(r.getString("taskstatus")).append(' '));
        // Each task is shown as role:handler:status in array order. Both 9017 fixture tasks end at
        // "60", and the tasks added for Bob on 9010 and for Ann on 9017 are at "20".
        assertEquals("9010:11:20 9017:13:60 9017:12:60 9010:12:20 9017:11:20 ", tasks.toString());
    }

    @Test
    void crossHandlersAddedDeletedAndModifiedPerIndicator() throws Exception {
        Host host = host(d -> {
            // Two indicators of object 81, Sales (301) and Cost (302). Ann's task 9012 gets one
            // entry row for each.
            d.put("epa_objindicator", com.alibaba.fastjson.JSON.parseArray("[{\"id\":301,\"actevalobj\":81,\"indctrname\":\"Sales\",\"arearegid\":401},"
                    + "{\"id\":302,\"actevalobj\":81,\"indctrname\":\"Cost\",\"arearegid\":402}]"));
            row(d, "pbs_flowrutask", 9012).put("entryentity", com.alibaba.fastjson.JSON.parseArray(
                    "[{\"id\":9031,\"indicatorid\":301,\"arearegid\":401},{\"id\":9032,\"indicatorid\":302,\"arearegid\":402}]"));
        });
        // Removes Ann (11) from role 9010 for Sales. It is reused after Bob joins, and rewritten
        // by string replace into a modify of Cost to Cid (13).
        String del = "[{\"id\":1,\"roleId\":9010,\"taskId\":9012,\"actevaObj\":81,\"indicatorId\":301,\"workFlowType\":\"1\",\"handlerIds\":[11],\"handType\":2}]";
        // The first delete is refused, because Ann alone holds Sales at that point.
        assertEquals("制定人-Ann ann：为Ann指标【Sales】在角色【Self】对应制定任务的唯一有效处理人，不可删除|",
                errors(host.run("call", "FlowHandlerBatchDomainService", "deleteHandlerCrossAfterStartProcess", del)));
        assertEquals("", errors(host.run("call", "FlowHandlerBatchDomainService", "addHandlerCrossAfterStartProcess",
                "[{\"id\":2,\"roleId\":9010,\"actevaObj\":81,\"indicatorId\":301,\"workFlowType\":\"1\",\"handlerIds\":[12]}]")));
        // Bob now holds Sales too, so Ann may drop it; then Ann's Cost moves to Cid
        assertEquals("", errors(host.run("call", "FlowHandlerBatchDomainService", "deleteHandlerCrossAfterStartProcess", del)));
        assertEquals("", errors(host.run("call", "FlowHandlerBatchDomainService", "modifyHandlerCrossAfterStartProcess",
                del.replace("301", "302").replace("[11]", "[13]"))));
        StringBuilder tasks = new StringBuilder();
        host.data().getJSONArray("pbs_flowrutask").stream().map(r -> (JSONObject) r).filter(r -> r.getLongValue("flowrurole") == 9010)
                .forEach(r -> tasks.append(r.getLong("handler")).append(':').append(r.getString("taskstatus")).append(':')
                        .append(r.getJSONArray("entryentity").stream().map(e -> ((JSONObject) e).getString("indicatorid"))
                                .collect(java.util.stream.Collectors.joining(","))).append(' '));
        // Ann's task ends at "60" with no entry rows, Bob's task holds 301, and Cid's new task
        // holds 302.
        assertEquals("11:60: 12:20:301 13:20:302 ", tasks.toString());
    }

    @Test
    void crossModifyReportsTheRefusedRemovalOfTheOldHandlerOnce() throws Exception {
        Host host = host(d -> {
            // Only Cost exists here, and Ann's task 9012 is at status "80" with a single Cost
            // entry.
            d.put("epa_objindicator", com.alibaba.fastjson.JSON.parseArray("[{\"id\":302,\"actevalobj\":81,\"indctrname\":\"Cost\",\"arearegid\":402}]"));
            row(d, "pbs_flowrutask", 9012).fluentPut("taskstatus", "80").put("entryentity", com.alibaba.fastjson.JSON.parseArray(
                    "[{\"id\":9032,\"indicatorid\":302,\"arearegid\":402}]"));
        });
        // Ann's returned task keeps Cost: the item fails, though Cid got Cost too
        assertEquals("制定人Ann（工号：ann）：:当前制定任务状态为“已退回”，不支持删除。|",
                errors(host.run("call", "FlowHandlerBatchDomainService", "modifyHandlerCrossAfterStartProcess",
                        "[{\"id\":1,\"roleId\":9010,\"taskId\":9012,\"actevaObj\":81,\"indicatorId\":302,\"workFlowType\":\"1\",\"handlerIds\":[13],\"handType\":2}]")));
        // a co-task is refused by the change and by the removal, and reported once
        assertEquals("评估人-Cid （工号：P023）：当前评估任务为协办任务，请使用“设置协办人”操作。|",
                errors(host.run("call", "FlowHandlerBatchDomainService", "modifyHandlerCrossAfterStartProcess",
                        "[{\"id\":2,\"roleId\":9017,\"taskId\":9020,\"actevaObj\":83,\"indicatorId\":302,\"workFlowType\":\"1\",\"handlerIds\":[11],\"handType\":2}]")));
    }
}
