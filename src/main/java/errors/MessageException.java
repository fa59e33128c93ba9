/*
 * Checked exception that always has a message, with an optional cause.
 */
package errors;

public class MessageException extends Exception {

    public MessageException(String message){
        super(message);
    }
    public MessageException(String message, Throwable cause){
        super(message, cause);
    }

}
