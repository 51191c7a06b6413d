/*
 * Decides whether message sending should be suppressed. It loads the fixed message-send
 * custom-service record and dynamically invokes the business service the record names. The record
 * must be enabled and carry all four of cloud id, app id, service name and method. If any of that
 * is missing, or if the call fails, the answer is false, which means messages are still sent.
 */
package kd.opmc.pbs.business.domain.customservice.service;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.customservice.entityservice.CustomServiceEntityService;
import kd.opmc.pbs.business.domain.customservice.enums.CustomServiceEnum;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;

/**
 * <p>自定义服务</p>
 */
public class CustomSerService {

    private static final CustomServiceEntityService CUSTOM_SERVICE_ENTITY_SERVICE = CustomServiceEntityService.getInstance();

    public static CustomSerService getInstance() {
        return ServiceFactory.getService(CustomSerService.class);
    }

    /**
     * The logger is keyed to BatchStartEvalEntityService, so entries written here appear under
     * that class name.
     */
    private static final Log LOG = LogFactory.getLog(BatchStartEvalEntityService.class);

    /**
     * <p>是否取消消息发送</p>
     */
    public boolean whetherDisableMessageSend() {
        DynamicObject customServiceDy = CUSTOM_SERVICE_ENTITY_SERVICE.queryCustomServiceByPk(CustomServiceEnum.MESSEAGE_SEND.getValue());
        // A missing or disabled record means no override is configured, so sending stays on.
        if (Objects.isNull(customServiceDy)) {
            return false;
        }
        String cloudid = customServiceDy.getString("cloudid");
        String appid = customServiceDy.getString("appid");
        String serviceName = customServiceDy.getString("servicename");
        String method = customServiceDy.getString("method");
        // Any blank coordinate returns false before a remote call is attempted; for example,
        // cloudid and appid set but method empty gives false.
        if (HRStringUtils.isEmpty(cloudid) || HRStringUtils.isEmpty(appid) || HRStringUtils.isEmpty(serviceName) || HRStringUtils.isEmpty(method)) {
            return false;
        }
        try {
            // Invoked with an empty argument array. The result is cast to boolean, so a null or
            // non-Boolean return throws, and the catch below handles it.
            boolean isDisableSendMessage = (boolean) HRMServiceHelper.invokeBizService(cloudid, appid, serviceName, method, new Object[]{});
            return isDisableSendMessage;
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace, and execution then falls
            // through to return false.
            LOG.error("whetherDisableMessageSend Exception : [{}]", e.getMessage());
        }
        return false;
    }
}
