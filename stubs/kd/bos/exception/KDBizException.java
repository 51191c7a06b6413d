/* Stand-in for the platform's KDBizException (the platform is not here); written from how this module calls it. */
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
