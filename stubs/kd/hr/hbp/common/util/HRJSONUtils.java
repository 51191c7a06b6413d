/* Stand-in for the platform's HRJSONUtils (the platform is not here); written from how this module calls it. */
package kd.hr.hbp.common.util;

import com.alibaba.fastjson.JSON;

public final class HRJSONUtils {
    public static String toString(Object o) {
        return JSON.toJSONString(o);
    }
}
