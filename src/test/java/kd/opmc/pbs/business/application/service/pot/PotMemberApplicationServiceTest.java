/*
 * Tests PotMemberApplicationService and the PotMemberInsTask background task against a Host loaded
 * with a small admin-org tree. That tree has people, their department assignments (depemp) and
 * primary-assignment relations. Members are built from the org or from a depemp list, then saved
 * to team 9, re-parented, disabled and deleted. Every test reads results either from the returned
 * DynamicObjects or from the raw rows in host.data(). The third test needs the member ids that
 * initPotMemberByDemEmp generated before it can call the later methods.
 */
package kd.opmc.pbs.business.application.service.pot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.Host;

class PotMemberApplicationServiceTest {
    /**
     * Service name passed to every "call" in the member tests.
     */
    private static final String S = "PotMemberApplicationService";
    // org 100100 (leader Ann, depemp 41; Bob 42) with sub-org 100101 (Dan 44 in charge; Cat 43)
    private static final String ORG = "{\"haos_adminorg\":[{\"id\":100100},{\"id\":100101,\"parentorg\":100100}],"
            + "\"hrpi_person\":[{\"id\":31,\"user\":1},{\"id\":32,\"user\":2},{\"id\":33},{\"id\":34}],"
            + "\"hrpi_depemp\":[{\"id\":41,\"person\":31,\"adminorg\":100100,\"ismaincharge\":true},"
            + "{\"id\":42,\"person\":32,\"adminorg\":100100},{\"id\":43,\"person\":33,\"adminorg\":100101},"
            + "{\"id\":44,\"person\":34,\"adminorg\":100101,\"ismaincharge\":true}],"
            + "\"hrpi_empposorgrel\":[{\"id\":51,\"person\":31,\"depemp\":41,\"isprimary\":\"1\"},"
            + "{\"id\":52,\"person\":32,\"depemp\":42},{\"id\":53,\"person\":33,\"depemp\":43},{\"id\":54,\"person\":34,\"depemp\":44}]}";

    @Test
    void theTaskBuildsNumberedMembersOfTheOrgUnderTheirLeader() throws Exception {
        // A "task" run returns a map holding the progress messages and the customData the task
        // produced.
        Map<String, Object> out = (Map<String, Object>) new Host(ORG).run("task", "PotMemberInsTask",
                "{\"adminOrgId\":100100,\"teamLeaderId\":41,\"effectDate\":\"2024-01-01\"}");
        // The fourth progress message reports 60 percent.
        assertTrue(((List<String>) out.get("progress")).get(3).startsWith("60% "));
        // memberDys holds a JSON array of the built members, Base64-encoded from UTF-8 bytes.
        JSONArray members = JSON.parseArray(new String(Base64.getDecoder().decode(
                (String) ((Map<String, Object>) out.get("customData")).get("memberDys")), StandardCharsets.UTF_8));
        // Keys members by depemp. A second member on the same depemp would overwrite the first, so
        // a size of 4 means each of the four depemp rows gave one member.
        Map<Long, JSONObject> byDepemp = new HashMap<>();
        members.forEach(m -> byDepemp.put(((JSONObject) m).getLong("depemp"), (JSONObject) m));
        assertEquals(4, byDepemp.size());
        JSONObject leader = byDepemp.get(41L);
        // Ann (depemp 41, in charge of 100100) is the root of the tree and has no parent.
        assertNull(leader.get("parent"));
        // The user comes from hrpi_person 31, whose user is 1.
        assertEquals(1L, leader.getLongValue("user"));
        assertTrue(leader.getString("number").startsWith("POTMEMBER"));
        // Bob, in the same org as the leader, hangs directly under her.
        assertEquals(leader.getLong("id"), byDepemp.get(42L).getJSONObject("parent").getLong("id"));
        // Cat, in sub-org 100101, hangs under that sub-org's person in charge, Dan, rather than
        // under the team leader.
        assertEquals(byDepemp.get(44L).getLong("id"), byDepemp.get(43L).getJSONObject("parent").getLong("id"));
        // Dan, whom Cat reports to, is a group leader though his own turn comes after Cat's
        assertEquals(1508856074948667392L, byDepemp.get(44L).getLongValue("teamrole"));
        // Cat's teamrole differs from Dan's group-leader role.
        assertEquals(1508856208436586496L, byDepemp.get(43L).getLongValue("teamrole"));
    }

    @Test
    void aLeaderGivenByHerSecondAssignmentLeadsTheTeam() throws Exception {
        // Ann also works in the sub-org (depemp 45), which is not her primary assignment
        Host host = new Host(ORG.replace("\"hrpi_depemp\":[", "\"hrpi_depemp\":[{\"id\":45,\"person\":31,\"adminorg\":100101},")
                .replace("\"hrpi_empposorgrel\":[", "\"hrpi_empposorgrel\":[{\"id\":55,\"person\":31,\"depemp\":45},"));
        // The arguments are the admin org 100100, the leader's depemp 45 (her non-primary
        // assignment), the effect date and a null last argument.
        DynamicObject[] members = (DynamicObject[]) host.run("call", S, "initPotMemberOfOrg", "100100", "45", "\"2024-01-01\"", "null");
        DynamicObject ann = Arrays.stream(members).filter(m -> m.getLong("person") == 31L).findFirst().get();
        // Ann gets the same teamrole value that the requirement-list test passes for its leader to
        // saveMembers.
        assertEquals(1508855181947791360L, ann.getLong("teamrole"));
        // Every member except Ann has a nonzero parent, so she is the only root.
        assertTrue(Arrays.stream(members).allMatch(m -> m == ann || m.getLong("parent") != 0L));
    }

    @Test
    void membersOfARequirementListAreSavedRelinkedDisabledAndDeleted() throws Exception {
        Host host = new Host(ORG);
        // Only Bob's depemp 42 is listed, yet two members come back, because the leader depemp 41
        // is added as well.
        DynamicObject[] init = (DynamicObject[]) host.run("call", S, "initPotMemberByDemEmp", "[42]", "41", "\"2024-01-01\"", "true");
        assertEquals(2, init.length);
        // The order of the result is not assumed, so the leader is picked by depemp.
        long leader = init[0].getLong("depemp") == 41L ? init[0].getLong("id") : init[1].getLong("id");
        // The other id is the sum minus the leader's; for example, ids 7 and 9 with leader 9 give
        // Bob 7.
        long bob = init[0].getLong("id") + init[1].getLong("id") - leader;
        // Saves both members to team 9; the last argument lists the ids being saved.
        host.run("call", S, "saveMembers", "[{\"cmember\":{\"id\":" + leader + "},\"teamrole\":1508855181947791360},"
                + "{\"cmember\":{\"id\":" + bob + "}}]", "9", "[" + leader + "," + bob + "]");
        assertEquals(2, ((DynamicObject[]) host.run("call", S, "queryMembers", "9")).length);

        // Gives Bob a parent, which the next assertion expects to be the leader.
        host.run("call", S, "updateParentByIds", "[" + bob + "]");
        assertEquals(leader, ((DynamicObject) host.run("call", S, "queryOne", "\"parent\"", "" + bob)).getLong("parent"));

        // A disabled member leaves the queryMembers result while its row stays until
        // deleteMemberById removes it.
        host.run("call", S, "disableMemberById", "[" + bob + "]");
        assertEquals(1, ((DynamicObject[]) host.run("call", S, "queryMembers", "9")).length);
        host.run("call", S, "deleteMemberById", "[" + bob + "]");
        assertEquals(1, host.data().getJSONArray("pbs_potmember").size());
    }
}
