/*
 * Declares weak-prompt lookups: two overloads return prompt strings for one process and number,
 * optionally evaluated against new data, and a third handles many numbers and data objects in one
 * batch.
 */
package kd.opmc.pbs.business.external.hrcs;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;

/**
 * 弱提示
 */
public interface IHRCSTipService {

    static IHRCSTipService getInstance(){
        return ServiceFactory.getService(IHRCSTipService.class);
    }

    List<String> getTips(String process, String number);

    List<String> getTips(String process, String number, DynamicObject newData);

    Map<String, Map<String, Set<String>>> getTips(Map<String, Set<String>> numbersMap,Map<String, DynamicObject> dataMap);
}
