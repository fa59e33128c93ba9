/*
 * Takes saturation as a slider value and passes value / 150 to the GPUImage saturation filter, so
 * 150 gives 1.0, 75 gives 0.5 and 0 gives 0.
 */
package app.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class SaturationFilter extends GPUImageSaturationFilter {
    private float sliderValue = 0.0f;

    @Override
    public void setSaturation(float value) {
        sliderValue = value;
        super.setSaturation(value / 150f);
    }

    @Override
    public void onInitialized() {
        // super.onInitialized re-applies its stored (already converted) value through setSaturation.
        float value = sliderValue;
        super.onInitialized();
        setSaturation(value);
    }
}
