package app.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;

/** Sharpening of fine detail on a slider of -100 to 100 (0 leaves the image as it is). */
public class LocalSharpenFilter extends GPUImageSharpenFilter {
    private float sliderValue = 0.0f;

    @Override
    public void setSharpness(float value) {
        sliderValue = value;
        super.setSharpness(value / 100f * 2f);
    }

    @Override
    public void onInit() {
        // super.onInit re-applies its stored (already converted) value through setSharpness.
        float value = sliderValue;
        super.onInit();
        setSharpness(value);
    }
}
