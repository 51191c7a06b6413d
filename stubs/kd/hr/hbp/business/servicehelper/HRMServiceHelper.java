/* Stand-in for the platform's HRMServiceHelper (the platform is not here); written from how this module calls it. */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import standin.DataStore;
import standin.apps.EpaApp;
import standin.apps.HaosApp;
import standin.apps.HpfsApp;
import standin.apps.HrcsApp;
import standin.apps.HrpiApp;
import standin.apps.HspmApp;

public class HRMServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String method, Object... args) {
        // This stub ignores cloudId and answers in this process, instead of making the platform's
        // remote service call to the named app.
        return invoke(appId, serviceName, method, args);
    }

    public static Object invokeHRMPService(String appId, String serviceName, String method, Object... args) {
        return invoke(appId, serviceName, method, args);
    }

    public static Object invokeHRService(String appId, String serviceName, String method, Object... args) {
        return invoke(appId, serviceName, method, args);
    }

    /** Dispatches to the app's stand-in; an app without one answers from its rows "<app>_servicereply". */
    private static Object invoke(String app, String service, String method, Object[] args) {
        Object[] a = args == null ? new Object[0] : args;
        switch (String.valueOf(app)) {
            case "epa": return EpaApp.invoke(service, method, a);
            case "hrpi": return HrpiApp.invoke(service, method, a);
            case "hrcs": return HrcsApp.invoke(service, method, a);
            case "hspm": return HspmApp.invoke(service, method, a);
            case "haos": return HaosApp.invoke(service, method, a);
            case "hpfs": return HpfsApp.invoke(service, method, a);
            default:
                for (DynamicObject r : DataStore.rows(app + "_servicereply")) {
                    if (String.valueOf(service).equals(r.getString("servicename")) && String.valueOf(method).equals(r.getString("method"))) {
                        return r.get("result");
                    }
                }
                throw new KDBizException("No stand-in for " + app + "." + service + "." + method);
        }
    }
}
