/*
 * Declares the hspm-side operations this module consumes, and exposes them through getInstance,
 * which asks ServiceFactory for the implementation registered for this interface.
 */
package kd.opmc.pbs.business.external.hspm;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;

public interface IHSPMService {

    String HSPMS_SERVICE = "IHSPMService";

    static IHSPMService getInstance()
    {
        return ServiceFactory.getService(IHSPMService.class);
    }

    /**
     * 获取员工卡字段
     */
    List<Map<String, Object>> getCardFields(List<Long> ermanfileIds);

    /**
     * 根据任职经历ID获取员工任职档案对象
     */
    DynamicObject[] getErmanFileByDepempId(List<Long> ermanfileIds);
}
