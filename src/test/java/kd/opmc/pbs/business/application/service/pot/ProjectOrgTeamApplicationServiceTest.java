/*
 * Tests ProjectOrgTeamApplicationService and one ProjectOrgTeamDomainService query against Hosts
 * preloaded with team rows. The first test saves an updated team and a new team, then checks
 * member counting, the canUpdate flag, sub-team listing and the lookup of a person in charge. It
 * then runs TeamStatusTask and reads the recomputed teamstatus values from the stored rows. The
 * second test checks that sub-team lookup by number follows the dotted longnumber path.
 */
package kd.opmc.pbs.business.application.service.pot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.pbs.business.Host;

class ProjectOrgTeamApplicationServiceTest {
    private static final String S = "ProjectOrgTeamApplicationService";

    /**
     * Builds one pbs_projectorgteam row as JSON. Team 11 is the root (parent 0) and every other id
     * gets parent 11. LocalDate.toString gives the ISO date, so today becomes "yyyy-MM-dd
     * 00:00:00".
     */
    private static String team(long id, String enable, LocalDate effect) {
        return "{\"id\":" + id + ",\"number\":\"P" + id + "\",\"name\":\"T" + id + "\",\"enable\":\"" + enable
                + "\",\"effectdate\":\"" + effect + " 00:00:00\",\"parent\":" + (id == 11 ? 0 : 11) + "}";
    }

    @Test
    void teamsAreSavedCountedListedAndTheirStatusRecomputed() throws Exception {
        // Team 11 is enabled and took effect yesterday; team 12 is disabled and takes effect
        // today. Members 21, 22 and 23 all belong to team 11, but 22 is editable and 23 is
        // disabled.
        Host host = new Host("{\"pbs_projectorgteam\":[" + team(11, "1", LocalDate.now().minusDays(1)) + ","
                + team(12, "0", LocalDate.now()) + "],"
                + "\"pbs_potmember\":[{\"id\":21,\"pot\":11,\"isedit\":false,\"enable\":\"1\"},"
                + "{\"id\":22,\"pot\":11,\"isedit\":true,\"enable\":\"1\"},{\"id\":23,\"pot\":11,\"isedit\":false,\"enable\":\"0\"}],"
                + "\"hrpi_person\":[{\"id\":31,\"name\":\"Ann\"}],"
                + "\"hrpi_depemp\":[{\"id\":41,\"person\":31,\"adminorg\":100100,\"ismaincharge\":true}]}");
        // The first entry carries id 12 and only renames that team. The second has no id and adds
        // team P13 under 11.
        host.run("call", S, "save", "[{\"id\":12,\"name\":\"Renamed\"},{\"number\":\"P13\",\"name\":\"New\",\"enable\":\"1\",\"parent\":11}]");
        // Only member 21 counts: 22 is editable and 23 is disabled.
        assertEquals(1, host.run("call", S, "countMember", "11"));
        assertTrue((Boolean) host.run("call", S, "canUpdate", "11"));
        assertFalse((Boolean) host.run("call", S, "canUpdate", "12"));
        DynamicObjectCollection subs = (DynamicObjectCollection) host.run("call", S, "queryPotByParentId", "11");
        // The renamed team 12 and the new team both appear as subordinates of 11, in that order.
        assertEquals("[Renamed, New]", subs.stream().map(t -> t.getString("name")).collect(java.util.stream.Collectors.toList()).toString());
        // Ann is found through her depemp 41, which is the one in charge of org 100100.
        List<Map<String, Object>> leads = (List<Map<String, Object>>) host.run("call", S, "getMainChargeInfoByOrg", "100100");
        assertEquals("Ann", leads.get(0).get("name"));

        host.run("task", "TeamStatusTask");
        // After the task, team 11 has status "20" and the disabled team 12 has status "30".
        assertEquals("20", team(host.data(), 11).getString("teamstatus"));
        assertEquals("30", team(host.data(), 12).getString("teamstatus"));
    }

    @Test
    void aTeamsSubordinatesAreFoundByItsNumberButNotTeamsWhoseNumberStartsAlike() throws Exception {
        // Team 120's longnumber "P11.P120" begins with the same text as "P11.P12" but lies on
        // another branch.
        Host host = new Host("{\"pbs_projectorgteam\":[{\"id\":11,\"number\":\"P11\",\"longnumber\":\"P11\"},"
                + "{\"id\":12,\"number\":\"P12\",\"longnumber\":\"P11.P12\"},"
                + "{\"id\":13,\"number\":\"P13\",\"longnumber\":\"P11.P12.P13\"},"
                + "{\"id\":120,\"number\":\"P120\",\"longnumber\":\"P11.P120\"}]}");
        // Number P12 is passed as a JSON string.
        DynamicObject[] subs = (DynamicObject[]) host.run("call", "ProjectOrgTeamDomainService", "queryAllSubPotByNum", "\"P12\"");
        // Ids are sorted so the result order does not matter. Team 12 itself is included, 13 below
        // it is included, and 120 is excluded.
        assertEquals("[12, 13]", Arrays.stream(subs).map(t -> t.getLong("id")).sorted().collect(Collectors.toList()).toString());
    }

    /**
     * Returns null when no team row has the id.
     */
    private static JSONObject team(JSONObject data, long id) {
        return data.getJSONArray("pbs_projectorgteam").stream().map(r -> (JSONObject) r)
                .filter(r -> r.getLongValue("id") == id).findFirst().orElse(null);
    }
}
