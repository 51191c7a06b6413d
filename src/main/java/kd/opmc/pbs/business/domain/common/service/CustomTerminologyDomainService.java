/*
 * Resolves a custom term by wrapping the default ICustomTerminologyService in an HRPluginProxy, so
 * that a plugin registered on the getCusTerminology extension point can replace the default
 * behaviour. The first result returned by the proxy is used.
 */
package kd.opmc.pbs.business.domain.common.service;

import java.util.List;

import kd.bos.extplugin.PluginFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.common.ICustomTerminologyService;

/**
 * <p>自定义术语领域服务</p>
 */
public class CustomTerminologyDomainService {

    /**
     * Instance field rather than static, so each instance of this service resolves its own default
     * implementation.
     */
    ICustomTerminologyService I_CUSTOM_TERMINOLOGY_SERVICE = ICustomTerminologyService.getInstance();

    public static CustomTerminologyDomainService getInstance() {
        return ServiceFactory.getService(CustomTerminologyDomainService.class);
    }

    /**
     * <p>术语查询转自定义术语</p>
     */
    public String getCusTerminology(String srcTerm) {
        // The string identifies the extension point as interface name plus method and must match
        // the interface exactly; the filter is null.
        HRPluginProxy<ICustomTerminologyService> proxy = new HRPluginProxy<>(I_CUSTOM_TERMINOLOGY_SERVICE, ICustomTerminologyService.class,
                "kd.opmc.pbs.business.domain.common.ICustomTerminologyService#getCusTerminology", (PluginFilter) null);
        List<String> results = proxy.callReplaceIfPresent(inst -> inst.getCusTerminology(srcTerm));
        // An empty result gives null rather than the source term, and when several results come
        // back only the first is used.
        return CollectionUtils.isEmpty(results) ? null : results.get(0);
    }
}
