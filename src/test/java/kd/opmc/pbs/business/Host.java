package kd.opmc.pbs.business;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.opmc.pbs.common.constants.WorkFlowRuConstants;
import standin.Launcher;

/**
 * Runs commands through the host launcher on one data file, as a user chains them.
 */
public class Host {
    private final Path data;

    /** Each host starts as a fresh host process: no workflow cached from another test's data. */
    public Host(String json) throws Exception {
        // WORKFLOW_MAP is static and shared by every Host in the JVM. Without clearing it, one
        // test's cached workflows would leak into the next.
        WorkFlowRuConstants.WORKFLOW_MAP.clear();
        data = Files.createTempFile("pbs", ".json");
        // The file is removed only when the JVM exits, not after each test.
        data.toFile().deleteOnExit();
        Files.write(data, json.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs one command as user 1 and returns its result. */
    public Object run(String... command) throws Exception {
        // command[0] is the launcher verb, such as "call" or "task"; the remaining entries are its
        // arguments.
        return Launcher.run(data, 1L, command[0], Arrays.asList(command).subList(1, command.length));
    }

    /** The data file as written back after the last command. */
    public JSONObject data() throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
    }
}
