package preview;

/**
 * The status overlay's preview task. The overlay makes one when it starts and uses nothing of it.
 */
public class PreviewTask {
}
