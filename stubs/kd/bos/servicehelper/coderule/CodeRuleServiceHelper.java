/* Stand-in for the platform's CodeRuleServiceHelper (the platform is not here): numbers are an entity prefix plus a sequence. */
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import standin.DataStore;

public class CodeRuleServiceHelper {
    private static final Map<String, Long> ISSUED = new HashMap<>();

    public static CodeRuleInfo getCodeRule(String entity, DynamicObject data, String orgId) {
        return new CodeRuleInfo(entity);
    }

    public static String getNumber(CodeRuleInfo rule, DynamicObject data) {
        return getBatchNumber(rule.getEntity(), data, null, 1)[0];
    }

    public static String getNumber(String entity, DynamicObject data, String orgId) {
        return getBatchNumber(entity, data, null, 1)[0];
    }

    /** Prefix = entity name after its last "_" in upper case; the sequence continues after the highest one held by the entity's rows. */
    public static synchronized String[] getBatchNumber(String entity, DynamicObject data, String orgId, int count) {
        String prefix = entity.substring(entity.lastIndexOf('_') + 1).toUpperCase();
        long last = ISSUED.containsKey(entity) ? ISSUED.get(entity) : 0L;
        synchronized (DataStore.class) {
            for (DynamicObject row : DataStore.rows(entity)) {
                for (String p : row.propertyNames()) {
                    Object v = row.get(p);
                    String s = v instanceof String ? (String) v : "";
                    if (s.length() > prefix.length() && s.startsWith(prefix)
                            && s.substring(prefix.length()).matches("\\d{1,18}")) {
                        last = Math.max(last, Long.parseLong(s.substring(prefix.length())));
                    }
                }
            }
        }
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = prefix + String.format("%06d", ++last);
        }
        ISSUED.put(entity, last);
        return numbers;
    }
}
