package app.player;

/**
 * Raised when a player cannot take a media source. Unchecked: the players' play calls throw it
 * through AbsMediaPlayer signatures that declare nothing.
 */
public class PlayerException extends RuntimeException {
    public PlayerException(String message) {
        super(message);
    }
}
