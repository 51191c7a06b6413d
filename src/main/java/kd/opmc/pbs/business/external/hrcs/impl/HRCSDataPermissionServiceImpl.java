/*
 * Adapts data-permission checks to the remote hrcs IHRCSDataPermissionService: each method packs
 * its arguments, in declared order, into an Object array, invokes the same-named remote method
 * through HRMServiceHelper and casts the returned object to the declared type.
 */
package kd.opmc.pbs.business.external.hrcs.impl;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.opmc.pbs.business.external.hrcs.IHRCSDataPermissionService;

/**
 * 数据权限接口
 */
public class HRCSDataPermissionServiceImpl implements IHRCSDataPermissionService {

    @Override
    public Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNumber, String btnId,
                                              QFilter[] qFilters, Map<String, Object> customParam) {
        // Six arguments are passed by position, so their order must match the remote matchDataRule
        // signature; the interface calls the second one formId, while here it is named appId.
        return (Map<Object, Boolean>) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSDataPermissionService", "matchDataRule",
                new Object[]{
                        userId,
                        appId,
                        entityNumber,
                        btnId,
                        qFilters,
                        customParam
                });
    }

    @Override
    public QFilter getDataRule(long userId, String appId, String entityNumber, String btnId, Map<String, Object> customParam) {
        // Same pattern with five arguments: no QFilter array is sent, and the rule comes back as a
        // single QFilter.
        return (QFilter) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSDataPermissionService", "getDataRule",
                new Object[]{
                        userId,
                        appId,
                        entityNumber,
                        btnId,
                        customParam
                });
    }

}
