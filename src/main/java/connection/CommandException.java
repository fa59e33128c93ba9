package connection;

/**
 * A command that could not be sent or was refused.
 */
public class CommandException extends Exception {
    public CommandException(String message) {
        super(message);
    }
}
