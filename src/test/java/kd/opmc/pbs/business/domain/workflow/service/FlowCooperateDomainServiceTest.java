package kd.opmc.pbs.business.domain.workflow.service;

import static kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainServiceTest.host;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.Host;
import kd.opmc.pbs.common.utils.CommonResultBo;

/** Issue 12, H1: co-handlers of Ann's task 9012. */
class FlowCooperateDomainServiceTest {

    @SuppressWarnings("unchecked")
    private static String coHandlers(Host host) throws Exception {
        Map<Long, List<DynamicObject>> m = (Map<Long, List<DynamicObject>>) host.run("call", "FlowCooperateDomainService",
                "getCooperatorByMainTaskIds", "[9012]");
        StringBuilder out = new StringBuilder();
        m.getOrDefault(9012L, java.util.Collections.emptyList()).forEach(t -> out.append(t.getLong("handler.id"))
                .append(t.getBoolean("iscotask") ? "co" : "").append(' '));
        return out.toString();
    }

    @Test
    void cooperatorsAddedAndAdjusted() throws Exception {
        Host host = host(d -> { });
        CommonResultBo added = (CommonResultBo) host.run("call", "FlowCooperateDomainService", "setCooperator",
                "{\"9012\":[13]}", "\"ADD_COOPERATOR\"");
        assertEquals(1, added.getCode());
        assertEquals("13co ", coHandlers(host));
        host.run("call", "FlowCooperateDomainService", "setCooperator", "{\"9012\":[12]}", "\"ADJUST_COOPERATOR\"");
        assertEquals(true, coHandlers(host).contains("12co"));
    }
}
