/* Stand-in for the platform's DatePattern (the platform is not here); written from how this module calls it. */
package kd.hr.hbp.common.util;

public final class DatePattern {
    public static final String YYYY_MM_DD_HH_MM_MS = "yyyy-MM-dd HH:mm:ss";
}
