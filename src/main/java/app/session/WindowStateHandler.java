/*
 * Saves and restores a Window's bounds, the bounds of its screen and a Frame's extended state.
 * getSessionState stores the normal bounds from WindowUtils for a maximized JFrame, and returns
 * null when the bounds are empty. setSessionState first gives the stored bounds to WindowUtils,
 * then, unless the platform picks the location, restores the full bounds or only the size,
 * depending on whether the saved screen's corner lies on the current screens. It then restores the
 * extended state.
 */
package app.session;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JFrame;

import app.platform.WindowUtils;

/**
 * <p>
 * Implements {@link SessionStateProvider} to get or restore the state for a {@link Window} component.
 * <p>
 */
public class WindowStateHandler implements SessionStateProvider {

    private int getScreenCount() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length;
    }

    /**
     * Validates a component.
     *
     * @param component the component to validate.
     * @throws IllegalArgumentException if {@code component} is null or it is not an instance of {@link Window}.
     */
    private void validateComponent(Component component) {
        if (component == null) {
            throw new IllegalArgumentException("null component");
        }
        if (!(component instanceof Window)) {
            throw new IllegalArgumentException("invalid component");
        }
    }

    @Override
    public Object getSessionState(Component component) {
        validateComponent(component);
        Object state = null;
        // Windows that are not Frames are saved with extended state 0.
        int extendedState = 0;
        if (component instanceof Frame) {
            Frame wnd = (Frame) component;
            extendedState = wnd.getExtendedState();
        }
        // Get screen bounds
        Rectangle screenBounds = null;
        GraphicsConfiguration graphicsConfiguration = component.getGraphicsConfiguration();
        if (graphicsConfiguration != null) {
            // With no graphics configuration, the screen bounds stay null, and restoring later
            // leaves the bounds untouched.
            screenBounds = graphicsConfiguration.getBounds();
        }
        Rectangle bounds = component.getBounds();
        if (component instanceof JFrame) {
            int excludeState = Frame.MAXIMIZED_BOTH;
            // Any maximized bit counts, so a frame maximized only horizontally also stores its
            // normal bounds.
            if ((extendedState & excludeState) != 0) {
                // A maximized frame stores its normal bounds instead
                JFrame frame = (JFrame) component;
                bounds = WindowUtils.getNormalBounds(frame);
            }
        }
        // Bounds with zero width or height produce no state.
        if (bounds.isEmpty()) {
            state = null;
        } else {
            state = new WindowState(bounds, screenBounds, getScreenCount(), extendedState);
        }
        return state;
    }

    @Override
    public void setSessionState(Component component, Object state) {
        validateComponent(component);
        if (state != null && !(state instanceof WindowState)) {
            throw new IllegalArgumentException("invalid state");
        }
        Window window = (Window) component;
        WindowState windowState = (WindowState) state;

        if (windowState != null) {
            // Stored before the platform-location check, so WindowUtils gets the bounds even when
            // nothing else is applied.
            WindowUtils.saveNormalBounds(window, windowState.getBounds());
        }

        // When the platform chooses the location, neither bounds nor extended state are applied.
        if (window.isLocationByPlatform()) {
            return;
        }
        if (state != null) {
            Rectangle normalBounds = windowState.getNormalBounds();
            // If no screen bounds were saved or the window cannot be resized, the bounds stay as
            // they are, but the extended state below is still applied.
            if (normalBounds != null && WindowUtils.isResizable(window)) {
                // Check whether the top corner is inside the screen bounds.
                if (WindowUtils.getScreensBounds().contains(normalBounds.getLocation())) {
                    window.setBounds(windowState.getBounds());
                } else {
                    // The saved screen's corner is not on any current screen, for example a
                    // monitor that has since been removed, so only the size is restored and the
                    // window keeps its current location.
                    window.setSize(windowState.getBounds().getSize());
                }
            }
            // Applied last, after any change to the bounds.
            if (window instanceof Frame) {
                ((Frame) window).setExtendedState(windowState.getExtendedState());
            }
        }
    }
}
