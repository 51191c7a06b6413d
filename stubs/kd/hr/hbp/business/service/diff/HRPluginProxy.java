/* Stand-in for the platform's HRPluginProxy (the platform is not here): extensions registered as rows of "standin_extension" (key, impl class) replace the default. */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginFilter;
import standin.DataStore;

public class HRPluginProxy<T> {
    private final T defaultImpl;
    private final String extPointKey;

    public HRPluginProxy(T defaultImpl, Class<T> type, String extPointKey, PluginFilter filter) {
        this.defaultImpl = defaultImpl;
        this.extPointKey = extPointKey;
    }

    /** fn applied to each extension registered under the key, else to the default implementation; results in a list. */
    @SuppressWarnings("unchecked")
    public <R> List<R> callReplaceIfPresent(Function<T, R> fn) {
        List<R> results = new ArrayList<>();
        for (DynamicObject ext : new ArrayList<>(DataStore.rows("standin_extension"))) {
            if (extPointKey.equals(ext.getString("key"))) {
                try {
                    results.add(fn.apply((T) Class.forName(ext.getString("impl")).newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return results.isEmpty() ? Collections.singletonList(fn.apply(defaultImpl)) : results;
    }
}
