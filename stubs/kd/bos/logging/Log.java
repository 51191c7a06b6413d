/* Stand-in for the platform's Log (the platform is not here); written from how this module calls it. */
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String format, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
