/* Stand-in for the platform's HRCertCommonHelper (the platform is not here): a licence server that holds no licence and always refuses. */
package kd.hr.hbp.bussiness.cert;

import java.util.HashMap;
import java.util.Map;

public final class HRCertCommonHelper {
    private HRCertCommonHelper() {
    }

    public static String getGroupIdByBizObjID(String bizAppId, String bizObjId) {
        return bizAppId + "/" + bizObjId;
    }

    public static String getGroupName(String groupId) {
        return groupId;
    }

    public static Map<String, String> verifyCertCount(String groupId) {
        return refuse(groupId, 0);
    }

    public static Map<String, String> verifyCertCount(String bizAppId, String bizObjId) {
        return refuse(getGroupIdByBizObjID(bizAppId, bizObjId), 0);
    }

    public static Map<String, String> verifyCertCount(String bizAppId, String bizObjId, int count) {
        return refuse(getGroupIdByBizObjID(bizAppId, bizObjId), count);
    }

    public static Map<String, String> updateUsedCertCount(String bizAppId, String bizObjId, int count) {
        return refuse(getGroupIdByBizObjID(bizAppId, bizObjId), count);
    }

    private static Map<String, String> refuse(String groupId, int count) {
        Map<String, String> result = new HashMap<>();
        result.put("infoType", HRCertPromptInfoTypeEnum.FORBIDDEN.getName());
        result.put("groupId", groupId);
        result.put("msg", "No licence is held for group " + groupId + " (requested " + count + ").");
        return result;
    }
}
