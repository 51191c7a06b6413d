/*
 * Serves weak prompts by calling the remote hrcs IHRCSService method queryPromptForString for all
 * three overloads, which differ only in the argument array sent and the type the untyped result is
 * cast to.
 */
package kd.opmc.pbs.business.external.hrcs.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;

public class HRCSTipServiceImpl implements IHRCSTipService {
    @Override
    public List<String> getTips(String process, String number) {
        // With no data supplied, a new empty DynamicObject fills the third argument, so the remote
        // call keeps the same three-argument shape as the overload below.
        List<String> promptList = (List<String>) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSService",
                "queryPromptForString", new Object[]{process, number, new DynamicObject()});
        return promptList;
    }

    @Override
    public List<String> getTips(String process, String number, DynamicObject newData) {
        List<String> promptList = (List<String>) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSService",
                "queryPromptForString", new Object[]{process, number, newData});
        return promptList;
    }

    @Override
    public Map<String, Map<String, Set<String>>> getTips(Map<String, Set<String>> numbersMap, Map<String, DynamicObject> dataMap) {
        // The batch form sends just two arguments, the numbers map and the data map, and expects a
        // nested map back rather than a list.
        return (Map<String, Map<String, Set<String>>>) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSService",
                "queryPromptForString", new Object[]{numbersMap, dataMap});
    }
}
