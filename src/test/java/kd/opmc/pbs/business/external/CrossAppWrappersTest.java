/*
 * Checks that each cross-app wrapper, called by its interface name, is answered from its own app's
 * tables. It uses one Host seeded with people, organizations, HR rules and performance data. All
 * calls run first, and the results are then checked together in assertAll, so one failing check
 * does not hide the others. updateConsumeMsgInfo, genEvalRecordForJump and calcRuNodeResult write
 * rows, which are read back from h.data().
 */
package kd.opmc.pbs.business.external;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.Host;

class CrossAppWrappersTest {

    @Test
    void eachWrapperCalledByNameIsAnsweredByItsApp() throws Exception {
        // Dev (32) is a child of HQ (31). Ann is in Dev, while Bob's depemp 42 is main in charge
        // in HQ. Tasks 94 and 97 both belong to node 95, and object 93 has one score record on
        // each.
        Host h = new Host("{\"haos_adminorg\":[{\"id\":31,\"name\":\"HQ\"},{\"id\":32,\"name\":\"Dev\",\"parentorg\":31}],"
                + "\"hrpi_person\":[{\"id\":21,\"name\":\"Ann\",\"user\":11},{\"id\":22,\"name\":\"Bob\",\"user\":12}],"
                + "\"hrpi_depemp\":[{\"id\":41,\"person\":21,\"adminorg\":32,\"position\":5},{\"id\":42,\"person\":22,\"adminorg\":31,\"ismaincharge\":true}],"
                + "\"hrpi_empposorgrel\":[{\"id\":51,\"person\":21,\"depemp\":41,\"isprimary\":\"1\"}],"
                + "\"hrpi_employee\":[{\"id\":61,\"person\":21,\"number\":\"E1\"}],"
                + "\"hspm_ermanfile\":[{\"id\":71,\"depemp\":41,\"nickname\":\"Annie\"}],\"hpfs_chgrecord\":[{\"id\":72,\"after\":\"HQ\"}],"
                + "\"hrcs_strategy\":[{\"id\":73,\"adminorg\":31,\"hrbu\":31}],"
                + "\"hrcs_datarule\":[{\"id\":74,\"user\":11,\"entitynum\":\"epa_actevalobj\",\"property\":\"activity\",\"value\":91}],"
                + "\"hrcs_prompt\":[{\"id\":75,\"formid\":\"pbs_workflow\",\"number\":\"T1\",\"content\":\"Flow @name@ saved\"}],"
                + "\"epa_perffile\":[{\"id\":81,\"name\":\"Ann file\",\"person\":21,\"adminorg\":32}],"
                + "\"epa_activity\":[{\"id\":91,\"name\":\"Review\"}],\"epa_perfworkflow\":[{\"id\":92,\"name\":\"PW\"}],"
                + "\"epa_actevalobj\":[{\"id\":93,\"activity\":91,\"perffile\":81}],"
                + "\"pbs_flowrutask\":[{\"id\":94,\"flowrunode\":95},{\"id\":97,\"flowrunode\":95}],"
                + "\"epa_actevalrecord\":[{\"id\":98,\"actevalobj\":93,\"task\":94,\"score\":80},{\"id\":99,\"actevalobj\":93,\"task\":97,\"score\":90}]}");
        // Arguments are JSON text: "21" is a number, "\"epa\"" a string and "[21]" an array.
        Object person = h.run("call", "IHRPIPersonService", "getPersonBaseInfo", "21");
        // The expected superior is Bob, head of HQ, the parent of Ann's organization.
        Object superior = h.run("call", "IHRPIWorkRoleService", "getDirectSuperior", "[21]");
        Object depemp = h.run("call", "IDepempService", "getDepempIds", "41");
        Object employee = h.run("call", "IEmployeeService", "getEmployee", "61");
        Object card = h.run("call", "IHSPMService", "getCardFields", "[71]");
        Object chg = h.run("call", "IPersonChgService", "getChgInfoByRecordId", "72");
        // Org 32 resolves to perf org 31 through the strategy row of its parent HQ.
        Object perfOrg = h.run("call", "IStrategyService", "getPerfOrgId", "32");
        Object rule = h.run("call", "IHRCSDataPermissionService", "getDataRule", "11", "\"epa\"", "\"epa_actevalobj\"", "\"view\"", "{}");
        h.run("call", "IHRCSMsgService", "updateConsumeMsgInfo", "{\"status\":\"ok\"}");
        // The T1 prompt's @name@ is filled from the map, so "Flow @name@ saved" becomes "Flow Goal
        // saved".
        Object tips = h.run("call", "IHRCSTipService", "getTips", "\"pbs_workflow\"", "\"T1\"", "{\"name\":\"Goal\"}");
        Object subs = h.run("call", "IHAOSBatchAdminOrgInfoQueryService", "batchGetAllSubOrg", "[31]", "\"2024-01-01\"");
        Object files = h.run("call", "IEPAActevalobjService", "queryActEvalObjPerffileNamesByObjIds", "[93]");
        Object acts = h.run("call", "IEPAAssessActivityService", "queryActivityNameByIds", "[91]");
        Object flows = h.run("call", "IEPAPerfWorkflowService", "getPerfWorkflowsByVid", "[92]");
        Object orgs = h.run("call", "IEPARoleTypeService", "getOrgIdsByActevalobjIds", "[93]");
        // Copies record 98 of task 94 to task 97, which raises epa_actevalrecord from two rows to
        // three.
        Object jumped = h.run("call", "IEPAActEvalRecordService", "genEvalRecordForJump", "94", "93", "[97]");
        // Averages the node's three records: 250 / 3 = 83.33, which getIntValue reads as 83.
        h.run("call", "IEPAEvalResultCalcService", "calcRuNodeResult", "95", "93");
        JSONObject data = h.data();

        // Map results are keyed by Long ids (21L, 93L, 91L), so a check with an Integer key would
        // find nothing.
        assertAll(
            () -> assertEquals("Ann", ((Map<?, ?>) person).get("name")),
            () -> assertEquals("Bob", ((Map<?, ?>) ((List<?>) ((Map<?, ?>) superior).get(21L)).get(0)).get("name")),
            () -> assertEquals(51L, ((Map<?, ?>) depemp).get("empposorgrel")),
            () -> assertEquals("E1", ((Map<?, ?>) employee).get("number")),
            () -> assertEquals("Annie", ((Map<?, ?>) ((List<?>) card).get(0)).get("nickname")),
            () -> assertEquals("HQ", ((Map<?, ?>) chg).get("after")),
            () -> assertEquals(31L, perfOrg),
            () -> assertEquals(true, rule.toString().contains("activity")),
            () -> assertEquals("ok", data.getJSONArray("hrcs_msgconsume").getJSONObject(0).getString("status")),
            () -> assertEquals("[Flow Goal saved]", tips.toString()),
            () -> assertEquals("Dev", ((Map<?, ?>) ((List<?>) subs).get(0)).get("name")),
            () -> assertEquals("Ann file", ((Map<?, ?>) files).get(93L)),
            () -> assertEquals("Review", ((Map<?, ?>) acts).get(91L)),
            () -> assertEquals("PW", ((DynamicObject[]) flows)[0].getString("name")),
            () -> assertEquals("[32]", ((Map<?, ?>) orgs).get(93L).toString()),
            () -> assertEquals(true, jumped),
            () -> assertEquals(3, data.getJSONArray("epa_actevalrecord").size()), // 98 copied to task 97: (80 + 90 + 80) / 3
            () -> assertEquals(83, data.getJSONArray("epa_evalresult").getJSONObject(0).getIntValue("score")));
    }
}
