/*
 * Applies a single tone-curve filter wrapped in a GPUImage filter group. onInit() fetches it from
 * mFilters at index 0 and sets its composite, red and blue curves from fixed control points.
 */
package app.filter2;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

public class CurveFilterGroup extends GPUImageFilterGroup {
    private GPUImageToneCurveFilter curveFilter;

    public CurveFilterGroup() {
        super(createFilters());
    }

    private static List<GPUImageFilter> createFilters() {
        ArrayList<GPUImageFilter> list = new ArrayList<>();
        list.add(new GPUImageToneCurveFilter());
        return list;
    }

    @Override
    public void onInit() {
        super.onInit();
        curveFilter = (GPUImageToneCurveFilter) mFilters.get(0);

        // Each point is an (input, output) pair on a 0 to 1 scale. The composite curve keeps its
        // ends at (0,0) and (1,1) and bends only between them.
        PointF[] rgbCompositeControlPoints = new PointF[] {new PointF(0.0f, 0.0f), new PointF(0.2549020f, 0.1725490f),
                new PointF(0.7254902f, 0.7529412f), new PointF(1.0f, 1.0f)};
        curveFilter.setRgbCompositeControlPoints(rgbCompositeControlPoints);
        PointF[] redCurveControlPoints = new PointF[] {new PointF(0.0f, 0.03921569f), new PointF(0.5019608f, 0.6431373f), new PointF(1f, 1f)};
        curveFilter.setRedControlPoints(redCurveControlPoints);
        // The green curve is never set, so it keeps the filter's default.
        PointF[] blueCurveControlPoints = new PointF[] {new PointF(0.0f, 0.1333333f), new PointF(0.3568628f, 0.4745098f), new PointF(0.8352941f, 0.6588236f), new PointF(1.0f, 0.8392160f)};
        curveFilter.setBlueControlPoints(blueCurveControlPoints);
    }
}
