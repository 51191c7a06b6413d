/* Stand-in for the platform's HRPluginProxy (the platform is not here): no extension is registered, the default answers. */
package kd.hr.hbp.business.service.diff;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.extplugin.PluginFilter;

public class HRPluginProxy<T> {
    private final T defaultImpl;

    public HRPluginProxy(T defaultImpl, Class<T> type, String extPointKey, PluginFilter filter) {
        this.defaultImpl = defaultImpl;
    }

    /** fn applied to the default implementation, its result in a one-element list. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> fn) {
        return Collections.singletonList(fn.apply(defaultImpl));
    }
}
