/* Stand-in for the platform's KDException (the platform is not here); written from how this module calls it. */
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.code + ": " + (args == null || args.length == 0 ? errorCode.message
                : MessageFormat.format(String.valueOf(errorCode.message), args)));
    }

    KDException(String message) {
        super(message);
    }
}
