/*
 * Takes contrast as a slider value and passes (value + 100) / 100 to the GPUImage contrast filter,
 * so -100 gives 0, 0 gives 1 and 100 gives 2.
 */
package app.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;

public class ContrastFilter extends GPUImageContrastFilter {
    private float sliderValue = 0.0f;

    @Override
    public void setContrast(float value) {
        sliderValue = value;
        super.setContrast((value + 100) / 100f);
    }

    @Override
    public void onInitialized() {
        // super.onInitialized re-applies its stored (already converted) value through setContrast.
        float value = sliderValue;
        super.onInitialized();
        setContrast(value);
    }
}
