/* Stand-in for the platform's HRPlugInProxyFactory (the platform is not here); written from how this module calls it. */
package kd.hr.hbp.business.service.diff;

import kd.bos.extplugin.PluginFilter;

public final class HRPlugInProxyFactory {
    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> type, String extPointKey, PluginFilter filter) {
        return new HRPluginProxy<>(defaultImpl, type, extPointKey, filter);
    }
}
