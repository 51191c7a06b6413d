/*
 * Implements IHSPMService by forwarding both calls to the hspm application's IHSPMService through
 * HRMServiceHelper.invokeHRMPService. Each call sends the id list as its single argument and casts
 * the returned Object.
 */
package kd.opmc.pbs.business.external.hspm.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.opmc.pbs.business.external.hspm.IHSPMService;

public class HSPMServiceImpl implements IHSPMService {
    @Override
    public List<Map<String, Object>> getCardFields(List<Long> ermanfileIds) {
        return (List<Map<String, Object>>)HRMServiceHelper.invokeHRMPService("hspm", "IHSPMService",
                "getCardFields", new Object[]{ermanfileIds});
    }

    @Override
    public DynamicObject[] getErmanFileByDepempId(List<Long> ermanfileIds) {
        // The cast targets a DynamicObject array, so the remote method must return an array rather
        // than a List, or a ClassCastException is thrown here.
        return (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hspm", "IHSPMService",
                "getErmanFileByDepempId", new Object[]{ermanfileIds});
    }
}
