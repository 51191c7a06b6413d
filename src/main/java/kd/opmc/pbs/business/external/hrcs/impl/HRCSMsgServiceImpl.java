/*
 * Forwards a message-consumption map unchanged to the remote hrcs
 * IHRCSMsgService.updateConsumeMsgInfo; whatever the remote call returns is discarded.
 */
package kd.opmc.pbs.business.external.hrcs.impl;

import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.opmc.pbs.business.external.hrcs.IHRCSMsgService;

/**
 * 外部使用的控制中心接口
 */
public class HRCSMsgServiceImpl implements IHRCSMsgService{
    @Override
    public void updateConsumeMsgInfo(Map<String, Object> consumeMsgMap) {
        HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSMsgService",
                "updateConsumeMsgInfo", new Object[]{consumeMsgMap});
    }
}
