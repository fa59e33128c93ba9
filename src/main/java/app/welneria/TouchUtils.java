/*
 * Geometry tests for touch handling. They check whether a drag stays within an angle of horizontal
 * or vertical, and whether a raw screen point lies in a view's on-screen bounds, padded bounds or
 * left half. A separate test checks whether a view-local point is near the view's centre.
 */
package app.welneria;

import android.view.MotionEvent;
import android.view.View;

public class TouchUtils {
    /**
     * 判定是否是水平滑动。
     */
    public static boolean isHorizontalSwipe(MotionEvent down, MotionEvent ev, int degrees) {
        if (down == null || ev == null) {
            return false;
        }
        // The drag counts as horizontal when the vertical offset is below dx times tan(degrees).
        // For example, degrees 30 and dx 100 give a limit of about 57.7, so dy 50 passes and dy 60
        // does not; no movement at all fails, because 0 < 0 is false.
        double result = Math.tan(Math.toRadians(degrees));
        float dy = Math.abs(ev.getY() - down.getY());
        float dx = Math.abs(ev.getX() - down.getX());
        double maxDy = dx * Math.abs(result);
        if (dy < maxDy) {
            return true;
        }
        return false;
    }
    public static boolean isTouchInside(View view, MotionEvent event) {
        if (view == null || event == null) {
            return false;
        }
        // 获取view当前位置的坐标
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        // 构建一个view在屏幕中的区域
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        int width = viewWidth;
        int height = viewHeight;
        int x = viewLocation[0];
        int y = viewLocation[1];
        // get current touch location
        int touchX = (int) event.getRawX();
        int touchY = (int) event.getRawY();
        if (touchX >= x && touchX <= x + width && touchY >= y && touchY <= y + height) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断是否点击在指定 view 上（四周各扩展 xpandX、xpandY）。
     * @param view 目标控件。
     * @param event 触屏输入事件。
     * @return 是否命中 view。
     */
    public static boolean isTouchInsideExpanded(View view, MotionEvent event, int xpandX, int xpandY) {
        if (view == null || event == null) {
            return false;
        }
        // 获取view当前位置的坐标
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        // Moves the origin left and up by the padding, then widens by twice the padding. For
        // example, a 100×40 view at (10, 20) with xpandX 5 and xpandY 8 accepts x from 5 to 115
        // and y from 12 to 68.
        viewLocation[0] -= xpandX;
        viewLocation[1] -= xpandY;
        // 构建一个view在屏幕中的区域
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        int width = viewWidth + xpandX * 2;
        int height = viewHeight + xpandY * 2;
        int x = viewLocation[0];
        int y = viewLocation[1];
        // get current touch location
        int touchX = (int) event.getRawX();
        int touchY = (int) event.getRawY();
        if (touchX >= x && touchX <= x + width && touchY >= y && touchY <= y + height) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 是否是垂直滑动
     */
    public static boolean isVerticalSwipe(MotionEvent beginEvent, MotionEvent endEvent, int degrees) {
        if (beginEvent == null || endEvent == null) {
            return false;
        }
        float xMoveDis = Math.abs(endEvent.getX() - beginEvent.getX());
        float yMoveDis = Math.abs(endEvent.getY() - beginEvent.getY());
        // Mirrors isHorizontalSwipe: the drag counts as vertical when the horizontal offset is
        // below dy times tan(degrees). For example, degrees 45 and dy 80 accept dx below 80.
        float maxXMoveDis = yMoveDis * (float) Math.tan(Math.toRadians(degrees));
        if (xMoveDis < Math.abs(maxXMoveDis)) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否点击在指定 view 左半部分。
     * @param view 目标控件。
     * @param event 触屏输入事件。
     * @return 是否在 view 的左半部分被点击。
     */
    public static boolean isLeftHalfTouched(View view, MotionEvent event) {
        // Reuses the inclusive bounds check, then compares with the midpoint using integer
        // halving; for width 101 at screen x 0, the left half is a raw x below 50.
        if (!isTouchInside(view, event)) {
            return false;
        }
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        if (event.getRawX() < viewLocation[0] + view.getWidth() / 2) {
            return true;
        } else {
            return false;
        }
    }
    public static boolean isTouchNearCenter(View view, MotionEvent ev, int xPix, int yPix) {
        // Unlike the other tests, this one uses event coordinates relative to the view. Its bounds
        // are exclusive: for example, width 200 with xPix 20 accepts x from 81 to 119.
        int x = (int) ev.getX();  //触点x位置
        int y = (int) ev.getY();  //触点y位置
        int startX = view.getWidth() / 2 - xPix;    //最小x位置
        int endX = view.getWidth() / 2 + xPix;      //最大x位置
        int startY = view.getHeight() / 2 - yPix;   //最小y位置
        int endY = view.getHeight() / 2 + yPix;     //最大y位置

        if (x > startX && x < endX && y > startY && y < endY) {
            return true;
        } else {
            return false;
        }
    }
}
