package app.session;

/**
 * <p>
 * Contains state information for {@link javax.swing.JTabbedPane} component.
 *
 */
public class TabState {
    private int selectedIndex;
    private int tabCount;

    /**
     * Default constructor.
     */
    public TabState() {
        // −1 with zero tabs describes an empty pane with no selection.
        selectedIndex = -1;
        tabCount = 0;
    }

    /**
     * Constructs a TabState.
     *
     * @param selectedIndex tab selected for {@link javax.swing.JTabbedPane} component
     * @param tabCount      number of tabs
     * @throws IllegalArgumentException if {@code tabCount < 0} or
     *                                  {@code selectedIndex < -1} or {@code selectedIndex > tabCount}.
     */
    public TabState(int selectedIndex, int tabCount) {
        if (tabCount < 0) {
            throw new IllegalArgumentException("invalid tabCount");
        }
        // The upper bound is inclusive: an index equal to tabCount passes.
        if (selectedIndex < -1 || selectedIndex > tabCount) {
            throw new IllegalArgumentException("invalid selectedIndex");
        }
        this.selectedIndex = selectedIndex;
        this.tabCount = tabCount;
    }

    /**
     * Returns the selected tab index.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Returns the number of tabs.
     */
    public int getTabCount() {
        return tabCount;
    }
}
