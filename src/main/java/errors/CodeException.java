/*
 * Checked exception carrying an integer error code in a public field; the code stays 0 when a
 * constructor takes only a cause or a message.
 */
package errors;

public class CodeException extends Exception {
    public int code = 0;

    public CodeException(int errCode) {
        this.code = errCode;
    }

    public CodeException(Throwable cause) {
        super(cause);
    }

    public CodeException(int errCode, Throwable cause) {
        super(cause);
        this.code = errCode;
    }

    public CodeException(String msg) {
        super(msg);
    }

    public CodeException(String msg, int code) {
        super(msg);
        this.code = code;
    }
}
