/*
 * Implements the change-record lookup by forwarding the record id to the hpfs service's
 * getChgInfoByRecordId and casting the result to a field-to-value map.
 */
package kd.opmc.pbs.business.external.hpfs.impl;

import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.opmc.pbs.business.external.hpfs.IPersonChgService;

/**
 * function: 台账信息
 **/
public class PersonChgServiceImpl implements IPersonChgService {
    /**
     * 根据变动记录id，获取变动前/后的信息
     *
     * @param chgRecordId 变动记录id
     */
    @Override
    public Map<String, Object> getChgInfoByRecordId(Long chgRecordId) {
        // Goes through invokeHRService, not invokeHRMPService.
        return (Map<String, Object>)HRMServiceHelper.invokeHRService("hpfs","IHPFSPersonChgService",
                "getChgInfoByRecordId",new Object[]{chgRecordId});
    }
}
