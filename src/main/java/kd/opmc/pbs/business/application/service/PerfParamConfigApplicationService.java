/*
 * Reads performance parameters for the epa app from the system parameter cache for one
 * organization, using view type 15. When no organization is given, org 100000 is used. Key lookups
 * load the whole parameter map and pick one entry from it. isOpenPerfSum turns the isopenperfsum
 * entry into a flag that defaults to true.
 */
package kd.opmc.pbs.business.application.service;

import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;

public class PerfParamConfigApplicationService {
    private static final PerfParamConfigApplicationService perfParamConfigApplicationService= getInstance();

    public static PerfParamConfigApplicationService getInstance() {
        return ServiceFactory.getService(PerfParamConfigApplicationService.class);
    }

    /**
     * 取绩效方案参数集合
     *
     * @return map<string,object>
     */
    public Map<String, Object> getParamConfig(Long orgId) {
        if (orgId == null) {
            // 默认根组织 ID
            orgId = 100000L;
        }
        AppParam apm = assembleAppInfo(orgId);
        // The result comes from the parameter cache, not from a fresh load.
        Map<String, Object> map = SystemParamServiceHelper.loadAppParameterFromCache(apm);
        return map;
    }

    /**
     * 根据key取值
     *
     * @param paramKey 参数key
     */
    public Object getParamConfigByKey(String paramKey, Long orgId) {
        // A null or empty key returns null without loading any parameters.
        if (HRStringUtils.isEmpty(paramKey)) {
            return null;
        }
        Map<String, Object> paramConfig = getParamConfig(orgId);
        // A null map is treated the same way as a missing key, and both return null.
        if (paramConfig != null) {
            return paramConfig.get(paramKey);
        }
        return null;
    }

    /**
     * 获取所需要的appid
     *
     * @param orgId 根组织ID
     */
    public AppParam assembleAppInfo(long orgId) {
        // The app info is dereferenced directly, so the epa app must be present in the metadata
        // cache.
        AppInfo appInfo = AppMetadataCache.getAppInfo("epa");
        String appId = appInfo.getId();

        AppParam apm = new AppParam();
        apm.setViewType("15");
        apm.setAppId(appId);
        apm.setOrgId(orgId);
        return apm;
    }


    /**
     *  判断是否开启团队绩效汇总功能
     *  默认开启
     */
    public boolean isOpenPerfSum () {
        // Passing a null org means the root org 100000 is queried.
        Object isOpenPerfSum = getParamConfigByKey("isopenperfsum",null);

        if (
                ObjectUtils.isEmpty(isOpenPerfSum) || !(isOpenPerfSum instanceof Boolean)
        ) {
            // 默认值
            return true;
        }
        // Only a Boolean value reaches this line, so parsing its string form gives back that same
        // value; a stored string "false" fails the instanceof check and yields the default true.
        return Boolean.parseBoolean(isOpenPerfSum.toString());
    }
}
