/*
 * Checks the message-send switch: an enabled custom service row plus a reply row for the same
 * service and method answering true make whetherDisableMessageSend return true. A term with no
 * custom mapping comes back unchanged.
 */
package kd.opmc.pbs.business.domain.customservice.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.opmc.pbs.business.Host;

class CustomSerServiceTest {

    @Test
    void aConfiguredServiceCanSwitchMessageSendingOffAndTermsStayAsTheyAreByDefault() throws Exception {
        String row = "{\"id\":1804990732818278400,\"enable\":\"1\",\"cloudid\":\"cus\",\"appid\":\"cusapp\",\"servicename\":\"IMsgSwitch\",\"method\":\"off\"}";
        Host host = new Host("{\"pbs_customservice\":[" + row + "],"
                + "\"cusapp_servicereply\":[{\"id\":91,\"servicename\":\"IMsgSwitch\",\"method\":\"off\",\"result\":true}]}");
        assertEquals(Boolean.TRUE, host.run("call", "CustomSerService", "whetherDisableMessageSend"));
        // An empty store has no configured service, so the answer is false.
        assertEquals(Boolean.FALSE, new Host("{}").run("call", "CustomSerService", "whetherDisableMessageSend"));
        assertEquals("制定人", host.run("call", "CustomTerminologyDomainService", "getCusTerminology", "\"制定人\""));
    }
}
