package app.session;

import javax.swing.JSplitPane;

/**
 * <p>
 * Contains state information for {@link javax.swing.JSplitPane}.
 *
 */
public class DividerState {
    /**
     * −1 is the smallest accepted location and the default.
     */
    private int dividerLocation;
    private int orientation;

    /**
     * Default constructor.
     */
    public DividerState() {
        // Defaults to location −1 with a horizontal split.
        dividerLocation = -1;
        orientation = JSplitPane.HORIZONTAL_SPLIT;
    }

    /**
     * Constructs a state for a {@link javax.swing.JSplitPane}.
     *
     * @param dividerLocation split pane divider location
     * @param orientation     split pane orientation
     * @throws IllegalArgumentException if {@code dividerLocation < -1} or
     *                                  {@code orientation != JSplitPane.VERTICAL_SPLIT} and
     *                                  {@code orientation != JSplitPane.HORIZONTAL_SPLIT}.
     */
    public DividerState(int dividerLocation, int orientation) {
        // Orientation is checked first, so when both values are invalid the orientation error is
        // thrown.
        validateOrientation(orientation);
        if (dividerLocation < -1) {
            throw new IllegalArgumentException("invalid dividerLocation");
        }
        // No setters exist, so both values are fixed after construction.
        this.dividerLocation = dividerLocation;
        this.orientation = orientation;
    }

    /**
     * Validate the orientation.
     *
     * @param orientation orientation to validate
     * @throws IllegalArgumentException if {@code orientation != HORIZONTAL_SPLIT}
     *                                  and {@code orientation != VERTICAL_SPLIT}
     */
    private void validateOrientation(int orientation) {
        // Any value other than the two JSplitPane split constants is rejected.
        if (orientation != JSplitPane.HORIZONTAL_SPLIT && orientation != JSplitPane.VERTICAL_SPLIT) {
            throw new IllegalArgumentException("invalid orientation");
        }
    }

    /**
     * Returns the divider location.
     */
    public int getDividerLocation() {
        return dividerLocation;
    }

    /**
     * Returns the orientation.
     */
    public int getOrientation() {
        return orientation;
    }
}
