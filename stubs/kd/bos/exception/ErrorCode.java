/* Stand-in for the platform's ErrorCode (the platform is not here); written from how this module calls it. */
package kd.bos.exception;

public class ErrorCode {
    final String code;
    final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
