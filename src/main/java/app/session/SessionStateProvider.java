package app.session;

import java.awt.Component;

/**
 * <p>
 * Defines a handler responsible for providing and restoring state of components for a session
 *
 */
public interface SessionStateProvider {
    /**
     * Returns the state of a component.
     *
     * @param component the component to get the state from.
     * @throws IllegalArgumentException if {@code component} is null.
     */
    Object getSessionState(Component component);

    /**
     * Restores the state of a component.
     *
     * @param component the component to restore the state to.
     * @param state     the state to set.
     * @throws IllegalArgumentException if {@code component} is null.
     */
    void setSessionState(Component component, Object state);
}
