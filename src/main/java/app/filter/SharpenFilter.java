package app.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;

public class SharpenFilter extends GPUImageSharpenFilter {

    /**
     * Maps the slider value onto the value of the parent filter.
     *
     * @param sharpness The new sharpness value.
     */
    @Override
    public void setSharpness(final float sharpness) {
        // Above 1: 1 + 0.006·v (100 gives 1.6); otherwise 1 − 0.005·|v| (−100 gives 0.5).
        super.setSharpness(sharpness > 1 ? 1.0f + 0.006f * sharpness : 1.0f - 0.005f * Math.abs(sharpness));
    }


    @Override
    public void onInit() {
        super.onInit();
        setSharpness(0.0f);
    }
}
