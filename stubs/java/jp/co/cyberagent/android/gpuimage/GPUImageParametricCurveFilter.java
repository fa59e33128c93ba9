// Stand-in for a filter of the image-filter library's copy the app was built with (obfuscated in
// that copy; the served 1.4.0 has no class with its four setters): a parametric tone curve, each
// setter lifting or lowering one zone of the tones by up to a tenth, -100 to 100.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

public class GPUImageParametricCurveFilter extends GPUImageToneCurveFilter {
    private float highlights, lights, darks, shadows;

    public void setHighlights(float value) {
        highlights = value;
        update();
    }

    public void setLights(float value) {
        lights = value;
        update();
    }

    public void setDarks(float value) {
        darks = value;
        update();
    }

    public void setShadows(float value) {
        shadows = value;
        update();
    }

    private void update() {
        setRgbCompositeControlPoints(new PointF[]{
                new PointF(0f, 0f),
                zone(0.125f, shadows),
                zone(0.375f, darks),
                zone(0.625f, lights),
                zone(0.875f, highlights),
                new PointF(1f, 1f)});
    }

    private static PointF zone(float x, float value) {
        return new PointF(x, Math.max(0f, Math.min(1f, x + value / 1000f)));
    }
}
