/*
 * Gives a graded look from five filters run in list order: contrast, a per-colour brightness
 * filter, a parametric curve, a tone curve and local sharpen. The constructor passes
 * createFilters() to the group. onInit() takes each member back from mFilters by index, casts it
 * and applies fixed hue, saturation, luminance, curve and sharpness values.
 */
package app.filter2;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import app.filter.BrightnessFilter;
import app.filter.ContrastFilter;
import app.filter.LocalSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageParametricCurveFilter;

public class ProFilterGroup extends GPUImageFilterGroup {

    /**
     * Null until onInit() assigns it, as are the four fields below.
     */
    private ContrastFilter contrastFilter;

    private BrightnessFilter brightnessFilter;

    private GPUImageParametricCurveFilter parametricCurveFilter;

    private GPUImageToneCurveFilter curveFilter;

    private LocalSharpenFilter sharpenFilter;

    public ProFilterGroup() {
        // A static factory is used because nothing on this instance can be touched before super()
        // completes.
        super(createFilters());
    }

    /**
     * This order fixes the indices 0-4 read back in onInit(), so any change needs matching casts.
     */
    private static List<GPUImageFilter> createFilters() {
        ArrayList<GPUImageFilter> list = new ArrayList<>();
        list.add(new ContrastFilter());
        list.add(new BrightnessFilter());
        list.add(new GPUImageParametricCurveFilter());
        list.add(new GPUImageToneCurveFilter());
        list.add(new LocalSharpenFilter());
        return list;
    }

    @Override
    public void onInit() {
        // Called first so every member filter is initialized before its parameters are set.
        super.onInit();
        contrastFilter = (ContrastFilter) mFilters.get(0);
        brightnessFilter = (BrightnessFilter) mFilters.get(1);
        parametricCurveFilter = (GPUImageParametricCurveFilter) mFilters.get(2);
        curveFilter = (GPUImageToneCurveFilter) mFilters.get(3);
        sharpenFilter = (LocalSharpenFilter) mFilters.get(4);

        contrastFilter.setContrast(-5f);

        // Five colours get hue shifts: purple negative, and magenta, yellow, red and orange
        // positive. Aqua, blue and green hues are left alone.
        brightnessFilter.setPurpleHue(-18f);
        brightnessFilter.setMagentaHue(32f);
        brightnessFilter.setYellowHue(39f);
        brightnessFilter.setRedHue(12f);
        brightnessFilter.setOrangeHue(18f);
        brightnessFilter.setAquaSaturation(-14f);
        brightnessFilter.setMagentaSaturation(5f);
        brightnessFilter.setRedSaturation(-25f);
        brightnessFilter.setOrangeSaturation(-10f);
        // Luminance is lowered for every colour set here except aqua, which gets +5. Red drops the
        // most, by 35.
        brightnessFilter.setPurpleLuminance(-12f);
        brightnessFilter.setAquaLuminance(5f);
        brightnessFilter.setMagentaLuminance(-19f);
        brightnessFilter.setYellowLuminance(-23f);
        brightnessFilter.setRedLuminance(-35f);
        brightnessFilter.setOrangeLuminance(-20f);

        // This is the only group here that also sets shadows on the parametric curve.
        parametricCurveFilter.setHighlights(-70f);
        parametricCurveFilter.setDarks(50f);
        parametricCurveFilter.setShadows(-8f);
        parametricCurveFilter.setLights(80f);

        // Each array has only two points, at x = 0 and x = 1, here 0.075 and 0.882. The first is
        // the composite curve, the others the red and blue curves.
        PointF[] rgbBlueCurveControlPoints = new PointF[] {new PointF(0.0f, 0.075f), new PointF(1.0f, 0.882f)};
        curveFilter.setRgbCompositeControlPoints(rgbBlueCurveControlPoints);

        PointF[] redCurveControlPoints = new PointF[] {new PointF(0.0f, 0.082f), new PointF(1.0f, 0.894f)};
        curveFilter.setRedControlPoints(redCurveControlPoints);

        // The green curve is not set and keeps the filter's default.
        PointF[] blueCurveControlPoints = new PointF[] {new PointF(0.0f, 0.094f), new PointF(1.0f, 0.867f)};
        curveFilter.setBlueControlPoints(blueCurveControlPoints);

        sharpenFilter.setSharpness(25f);
    }
}
