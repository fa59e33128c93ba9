package connection;

/**
 * The connection an AsyncToken belongs to, known by its id.
 */
public interface Connection {
    String getId();
}
