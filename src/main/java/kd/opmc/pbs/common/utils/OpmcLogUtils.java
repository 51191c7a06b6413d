/*
 * getLogger hands callers a logger for their own class. The error helpers log through this class's
 * logger with a 【OPMC】 prefix and the method name, plus either a message or the throwable.
 */
package kd.opmc.pbs.common.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 日志工具
 */
public class OpmcLogUtils {

    private static final Log LOG = LogFactory.getLog(OpmcLogUtils.class);

    public static Log getLogger(Class<?> clazz) {
        return LogFactory.getLog(clazz);
    }

    public static void error(String method, String message) {
        LOG.error("【OPMC】-{} error,message : {}", method, message);
    }

    public static void error(String method, Throwable e) {
        LOG.error("【OPMC】-" + method + " error", e);
    }
}
