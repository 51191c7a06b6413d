/*
 * Declares one call that reports how built-in messages were consumed, passing a free-form map;
 * callers get the implementation from ServiceFactory via getInstance.
 */
package kd.opmc.pbs.business.external.hrcs;

import java.util.Map;

import kd.opmc.pbs.business.ServiceFactory;

public interface IHRCSMsgService {

    static IHRCSMsgService getInstance(){
        return ServiceFactory.getService(IHRCSMsgService.class);
    }

    /**
     * 更新内置消息的消费情况
     */
    void updateConsumeMsgInfo(Map<String, Object> consumeMsgMap);

}
