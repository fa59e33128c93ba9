package app.platform;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JFrame;

public final class WindowUtils {

    /**
     * Returns the screen device origin of the specified window, offset by the screen insets.
     *
     * @param window the window
     * @return the screen device origin
     */
    public static Point getWindowOrigin(Window window) {
        GraphicsConfiguration gc = window.getGraphicsConfiguration();
        Rectangle bounds = gc.getBounds();
        Insets insets = window.getToolkit().getScreenInsets(gc);
        int x = bounds.x + insets.left;
        int y = bounds.y + insets.top;
        return new Point(x, y);
    }

    /**
     * Returns the union of the bounds of all the available screens.
     *
     * @return the screens bounds union
     */
    public static Rectangle getScreensBounds() {
        Rectangle unionBounds = new Rectangle();
        for (GraphicsDevice graphicsDevice : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            unionBounds = unionBounds.union(graphicsDevice.getDefaultConfiguration().getBounds());
        }
        return unionBounds;
    }

    /**
     * Saves the specified normal bounds into the specified window as a client property.
     *
     * @param window            the window
     * @param normalBounds      the normal bounds to save
     */
    public static void saveNormalBounds(Window window, Rectangle normalBounds) {
        if (window instanceof JFrame) {
            JFrame frame = (JFrame) window;
            frame.getRootPane().putClientProperty("WindowState.normalBounds", normalBounds);
        }
    }

    /**
     * Returns the window's normal bounds, which can be considered its bounds in the normal state.
     * The method checks if the specified window contains the special <i>normalBounds</i> client property.
     *
     * @param window the window
     * @return the window's normal bounds, or {@code null} if no bounds property was found
     */
    public static Rectangle getNormalBounds(Window window) {
        if (window instanceof JFrame) {
            JFrame frame = (JFrame) window;
            Object value = frame.getRootPane().getClientProperty("WindowState.normalBounds");
            if (value instanceof Rectangle) {
                return (Rectangle) value;
            }
        }
        return null;
    }

    // 非Frame、Dialog的窗口视为可调整大小
    public static boolean isResizable(Window window){
        if (window instanceof Frame){
            return ((Frame)window).isResizable();
        }else if (window instanceof Dialog){
            return ((Dialog)window).isResizable();
        }
        return true;
    }
}
