/* Stand-in for the platform's AbstractTask (the platform is not here): keeps progress and custom data for the start to print. */
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private final List<String> progressLog = new ArrayList<>();
    private final Map<String, Object> customData = new LinkedHashMap<>();

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        synchronized (progressLog) {
            progressLog.add(progress + "% " + desc);
        }
        if (customData != null) {
            feedbackCustomdata(customData);
        }
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        synchronized (customData) {
            customData.putAll(data);
        }
    }

    /** Stand-in extra: every feedbackProgress call as "<progress>% <desc>". */
    public List<String> getProgressLog() {
        synchronized (progressLog) {
            return new ArrayList<>(progressLog);
        }
    }

    /** Stand-in extra: all custom data fed back so far. */
    public Map<String, Object> getCustomData() {
        synchronized (customData) {
            return new LinkedHashMap<>(customData);
        }
    }
}
