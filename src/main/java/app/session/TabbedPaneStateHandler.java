package app.session;

import java.awt.Component;

import javax.swing.JTabbedPane;

/**
 * <p>
 * Implements {@link SessionStateProvider} to get or restore the state for {@link JTabbedPane} component.
 *
 */
public class TabbedPaneStateHandler implements SessionStateProvider {
    /**
     * Validates the component specified.
     *
     * @param component the component to validate.
     * @throws IllegalArgumentException if {@code component} is null or it is not
     *                                  an instance of {@link JTabbedPane}.
     */
    private void validateComponent(Component component) {
        if (component == null) {
            throw new IllegalArgumentException("null component");
        }
        if (!(component instanceof JTabbedPane)) {
            throw new IllegalArgumentException("invalid component");
        }
    }

    @Override
    public Object getSessionState(Component component) {
        validateComponent(component);
        JTabbedPane tabs = (JTabbedPane) component;
        // TabState rejects indices below −1, so the pane's −1 for no selection is accepted.
        return new TabState(tabs.getSelectedIndex(), tabs.getTabCount());
    }

    @Override
    public void setSessionState(Component component, Object state) {
        validateComponent(component);
        // A null state is ignored, but only after the component has passed validation.
        if (state == null) {
            return;
        }
        if (!(state instanceof TabState)) {
            throw new IllegalArgumentException("invalid state");
        }
        JTabbedPane tabs = (JTabbedPane) component;
        TabState tabState = (TabState) state;
        // Restores the selection only when the tab count is unchanged, so a saved index is not
        // applied to a different set of tabs.
        if (tabs.getTabCount() == tabState.getTabCount()) {
            tabs.setSelectedIndex(tabState.getSelectedIndex());
        }
    }
}
