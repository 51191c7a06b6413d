/*
 * Drives the performance-cycle service through the host launcher. Each test writes a JSON data
 * file, calls service methods or the daily task by name, and reads back pbs_perfcycleins rows as a
 * name mapped to start..end plus status. The cases cover instance generation for month-based and
 * custom cycles, regeneration, deletion, end dates, range checks, default first dates and the
 * daily status move.
 */
package kd.opmc.pbs.business.application.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.opmc.pbs.business.Host;

class PerfCecycleApplicationServiceTest {
    private static final String S = "PerfCecycleApplicationService";

    /**
     * A cycle starting in 2099 with the given length in months, so its first period lies in the
     * future.
     */
    private static String cycle(long id, String len) {
        return "{\"id\":" + id + ",\"enable\":\"1\",\"cyclelen\":\"" + len + "\",\"fstarttime\":\"2099-01-01 00:00:00\",\"nextavl\":5}";
    }

    /** name -> "start..end status" of each instance in the data file. */
    private static Map<String, String> instances(Host host) throws Exception {
        // A TreeMap keyed by name: two instances with the same name collapse to the one read last
        // and count once in size().
        Map<String, String> out = new TreeMap<>();
        host.data().getJSONArray("pbs_perfcycleins").forEach(o -> {
            JSONObject r = (JSONObject) o;
            out.put(r.getString("name"), r.getString("insstarttime") + ".." + r.getString("insendtime") + " " + r.getString("insstatus"));
        });
        return out;
    }

    @Test
    void instancesAreMadeNamedPerPeriodRefreshedAndDeleted() throws Exception {
        LocalDate today = LocalDate.now();
        Host host = new Host("{\"pbs_perfcycle\":[" + cycle(61, "1") + "," + cycle(62, "3") + "," + cycle(63, "6") + "," + cycle(64, "12")
                + ",{\"id\":65,\"enable\":\"1\",\"cyclelen\":\"1\",\"fstarttime\":\"" + today + " 00:00:00\"},{\"id\":66,\"enable\":\"1\",\"cyclelen\":\"0\","
                + "\"customlen\":\"3\",\"customlentype\":\"1\",\"fstarttime\":\"" + today.minusDays(2) + " 00:00:00\"}]}");
        for (int id = 61; id <= 64; id++) {
            host.run("call", S, "makeCecycleIns", "{\"id\":" + id + "}");
        }
        Map<String, String> ins = instances(host);
        // Ends are the period's last day at 23:59:00, and status 1 is what a period that has not
        // started yet gets.
        assertEquals("2099-01-01 00:00:00..2099-01-31 23:59:00 1", ins.get("2099年1月"));
        assertEquals("2099-01-01 00:00:00..2099-03-31 23:59:00 1", ins.get("2099年1月～3月"));
        assertEquals("2099-01-01 00:00:00..2099-06-30 23:59:00 1", ins.get("2099年1月～6月"));
        assertEquals("2099-01-01 00:00:00..2099-12-31 23:59:00 1", ins.get("2099年"));
        assertEquals(4, ins.size());

        // Regenerating cycle 61 with length 2 adds a two-month period named after its first and
        // last month.
        host.run("call", S, "makeCycleWaitRunIns", "{\"id\":61,\"cyclelen\":\"2\"}");
        assertEquals("2099-01-01 00:00:00..2099-02-28 23:59:00 1", instances(host).get("2099年1月～2月"));
        // Relies on rows staying in creation order: the fourth row is cycle 64's yearly instance.
        long yearIns = ((JSONObject) host.data().getJSONArray("pbs_perfcycleins").get(3)).getLongValue("id");
        host.run("call", S, "deleteRunTimeCycleIns", "[" + yearIns + "]");
        assertEquals(3, instances(host).size());
        // a period that starts today and one whose last day is today are running
        host.run("call", S, "makeCecycleIns", "{\"id\":65}");
        // Cycle 66 uses custom length 3 with type 1, counted in days: starting two days ago, its
        // last day is today.
        host.run("call", S, "makeCecycleIns", "{\"id\":66}");
        assertTrue(instances(host).get(name(today)).endsWith(" 2"));
        assertTrue(instances(host).containsValue(today.minusDays(2) + " 00:00:00.." + today + " 23:59:00 2"));

        // From the 15th, three months later minus one day gives the 14th, at 23:59.
        Date end = (Date) host.run("call", S, "getFirstEndDate", "\"2025-01-15 10:00:00\"", "\"3\"", "null", "null");
        assertEquals("2025-04-14 23:59", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(end));
        // For length 3 the limit lies between 90, still in range, and 91, out of range.
        assertTrue((Boolean) host.run("call", S, "isNotRangeNextVal", "\"91\"", "\"3\"", "null", "null"));
        assertFalse((Boolean) host.run("call", S, "isNotRangeNextVal", "\"90\"", "\"3\"", "null", "null"));
    }

    @Test
    void theDailyTaskTurnsTheCurrentInstanceRunningAndAddsTheNextOne() throws Exception {
        // ten-day periods: the last one ended yesterday, the current one starts today
        LocalDate today = LocalDate.now();
        LocalDate last = today.minusDays(10);
        LocalDate next = today.plusDays(10);
        Host host = new Host("{\"pbs_perfcycle\":[{\"id\":61,\"enable\":\"1\",\"cyclelen\":\"0\",\"customlen\":\"10\",\"customlentype\":\"1\",\"fstarttime\":\"" + last + " 00:00:00\"}],"
                + "\"pbs_perfcycleins\":[" + ins(71, last, today, "2") + "," + ins(72, today, next, "1") + "]}");
        // Runs CeCycleInsTask through the launcher's task command instead of a service call.
        host.run("task", "CeCycleInsTask");
        Map<String, String> ins = instances(host);
        // The period that ended yesterday moves from status 2 to 3.
        assertTrue(ins.get(name(last, today)).endsWith(" 3"));
        assertTrue(ins.get(name(today, next)).endsWith(" 2"));
        // The new period follows the current one with the same ten-day length and starts at status
        // 1.
        assertEquals(next + " 00:00:00.." + next.plusDays(9) + " 23:59:00 1", ins.get(name(next, next.plusDays(10))));
    }

    /**
     * Builds a stored instance row for cycle 61 over [start, end); the stored end is the day
     * before end, at 23:59:00.
     */
    private static String ins(long id, LocalDate start, LocalDate end, String status) {
        return "{\"id\":" + id + ",\"cecycle\":61,\"name\":\"" + name(start, end) + "\",\"insstarttime\":\"" + start
                + " 00:00:00\",\"insendtime\":\"" + end.minusDays(1) + " 23:59:00\",\"insstatus\":\"" + status + "\"}";
    }

    private static String name(LocalDate d) {
        return d.getYear() + "年" + d.getMonthValue() + "月";
    }

    /** The name of a custom period [start, end). */
    private static String name(LocalDate start, LocalDate end) {
        // Days and months are unpadded, and the end shown is the last day included; for example, a
        // period from the 1st to the 11th exclusive reads ...-1～...-10.
        return start.getYear() + "-" + start.getMonthValue() + "-" + start.getDayOfMonth() + "～"
                + end.minusDays(1).getYear() + "-" + end.minusDays(1).getMonthValue() + "-" + end.minusDays(1).getDayOfMonth();
    }

    @Test
    void theDefaultFirstDateIsTheNextQuarterOrHalfYearStartAlsoInTheLastMonthOfOne() throws Exception {
        // In March, June, September and December the next period starts the month after.
        Host host = new Host("{}");
        LocalDate today = LocalDate.now();
        for (int len : new int[]{3, 6}) {
            LocalDate expected = today.withDayOfMonth(1).withMonth(1);
            // Steps from 1 January by len months until the date is past today; in March with len 3
            // this stops at 1 April, so the next quarter's start is expected even late in the
            // month.
            while (!expected.isAfter(today)) {
                expected = expected.plusMonths(len);
            }
            Date first = (Date) host.run("call", S, "getDefaultFirstDate", "\"" + len + "\"");
            assertEquals(expected.toString(), new SimpleDateFormat("yyyy-MM-dd").format(first));
        }
    }
}
