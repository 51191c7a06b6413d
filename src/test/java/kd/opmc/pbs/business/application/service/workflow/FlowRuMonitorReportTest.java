/*
 * Loads running workflow rows from a classpath JSON file and checks the report DataSets of
 * FlowRuProcApplicationService. Each report row is flattened to a node/role/column string and
 * compared as a list. This pins both the row order and which tasks each report keeps. The same
 * helper closes every DataSet after reading it.
 */
package kd.opmc.pbs.business.application.service.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.opmc.pbs.business.Host;

class FlowRuMonitorReportTest {

    @Test
    void reportsGiveOneRowPerNodeRoleAndTaskInOrder() throws Exception {
        // Reads the whole running-flows.json resource as UTF-8 text.
        Host host = new Host(new String(Files.readAllBytes(Paths.get(getClass().getResource("/workflow/running-flows.json").toURI())),
                StandardCharsets.UTF_8));
        String app = "FlowRuProcApplicationService";
        // node index, then role turnoversort; the co-task 5005 is left out, the audit role has no task
        assertEquals("[7101/7202/5004, 7101/7201/5001, 7102/7203/null]",
                rows(host.run("call", app, "queryFlowRuntimeReportDataSet", "7001"), "rutaskbasedata"));
        // the task report keeps co-tasks and drops the expired task 5004
        assertEquals("[7101/7202/5005, 7101/7201/5001, 7102/7203/null]",
                rows(host.run("call", app, "queryFlowTaskReportDataSet", "7001"), "rutaskbasedata"));
        // The node report gives one row per role with its roletype, in the same node and role
        // order as the task reports.
        assertEquals("[7101/7202/2, 7101/7201/1, 7102/7203/3]",
                rows(host.run("call", app, "queryFlowNodeReportDataSet", "7001"), "roletype"));
        // For runtime node 7101 the report lists each role's task handler.
        assertEquals("[7101/7202/11, 7101/7201/12]",
                rows(host.run("call", app, "queryFlowRuntimeNodeReportDataSet", "7101"), "taskhandler"));
        // An unknown process id gives an empty report rather than an error.
        assertEquals("[]", rows(host.run("call", app, "queryFlowNodeReportDataSet", "9999"), "roletype"));
        // The activity names come back as a map from id to name.
        assertEquals("{71=Review 2024}", host.run("call", app, "queryActivityNameByIds", "[71]").toString());
    }

    /**
     * Writes each row as node/role/column. A missing value in the column shows up as "null" in the
     * string. The DataSet is read once and then closed.
     */
    private static String rows(Object dataSet, String column) {
        List<String> out = new ArrayList<>();
        for (Row row : (DataSet) dataSet) {
            out.add(row.getLong("runodebasedata") + "/" + row.getLong("rurolebasedata") + "/" + row.getLong(column));
        }
        ((DataSet) dataSet).close();
        return out.toString();
    }
}
