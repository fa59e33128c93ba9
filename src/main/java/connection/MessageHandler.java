package connection;

/**
 * Receives each arriving Message2 together with its string argument.
 */
public interface MessageHandler {
    void messageArrived(String s, Message2 message);
}
