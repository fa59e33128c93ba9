package app.player3;

import android.view.MotionEvent;

/**触摸的角度计算*/
public class SwipeAngles {

	/**
	 * 判断是否水平滑动
	 *
	 * @param e1 第一个触摸点
	 * @param e2 第二个触摸点
	 * @param rotation 角度阈值（度）
	 * @return 是否水平滑动
	 */
	public static boolean isHorizontalSwipe(MotionEvent e1, MotionEvent e2, int rotation) {
		int radian = rotation;
		// Horizontal when |dy| < tan(rotation) * |dx|. For example, rotation 30 gives k ≈ 0.577,
		// so a 100 px sideways move passes only with under about 58 px of vertical travel.
		double k = Math.tan(Math.toRadians(radian));
		return (Math.abs(e2.getY() - e1.getY()) < Math.abs(k * Math.abs(e2.getX() - e1.getX())));
	}

	/**
	 * 判断是否垂直滑动
	 *
	 * @param e1 第一个触摸点
	 * @param e2 第二个触摸点
	 * @param rotation 角度阈值（度）
	 * @return 是否垂直滑动
	 */
	public static boolean isVerticalSwipe(MotionEvent e1, MotionEvent e2, int rotation){
		int radian = rotation;
		// Same test with the axes swapped: |dx| < tan(rotation) * |dy|.
		float k = (float)Math.tan(Math.toRadians(radian));
		return (Math.abs(e2.getX() - e1.getX()) < Math.abs(Math.abs(e2.getY() - e1.getY()) * k));
	}

}
