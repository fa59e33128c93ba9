package app.session;

import java.awt.Rectangle;

/**
 * <p>
 * Contains state information for {@link java.awt.Window} component.
 *
 */
public class WindowState {
    /**
     * Holds the screen bounds passed at save time and may be null.
     */
    private Rectangle normalBounds = null;
    private int extendedState = 0;
    private final Rectangle bounds;

    /**
     * Default constructor.
     */
    public WindowState() {
        // Empty bounds with null screen bounds and extended state 0.
        bounds = new Rectangle();
    }

    /**
     * Initializes the state of the window.
     *
     * @param bounds        the bounds of the window.
     * @param screenBounds  the bounds of the target screen.
     * @param numOfScreens  the number of available screens.
     * @param extendedState the extended state of the window.
     * @throws IllegalArgumentException if {@code bounds} is null or {@code numOfScreens < 1}
     */
    public WindowState(Rectangle bounds, Rectangle screenBounds, int numOfScreens, int extendedState) {
        if (bounds == null) {
            throw new IllegalArgumentException("null bounds");
        }
        // numOfScreens is only validated, never stored.
        if (numOfScreens < 1) {
            throw new IllegalArgumentException("invalid screenCount");
        }
        // The bounds rectangle is kept as passed; getBounds hands out copies.
        this.bounds = bounds;
        this.normalBounds = screenBounds;
        this.extendedState = extendedState;
    }

    /**
     * Returns the bounds for the window.
     */
    public Rectangle getBounds() {
        // A fresh copy on every call, so callers cannot change the stored bounds.
        return new Rectangle(bounds);
    }

    /**
     * Returns the extended state of the window.
     */
    public int getExtendedState() {
        return extendedState;
    }

    /**
     * Returns the bounds of the screen the window was on, or null.
     */
    public Rectangle getNormalBounds() {
        return normalBounds == null ? null : new Rectangle(normalBounds);
    }
}
