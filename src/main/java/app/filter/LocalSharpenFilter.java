package app.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;

/** Sharpening of fine detail on a slider of -100 to 100 (0 leaves the image as it is). */
public class LocalSharpenFilter extends GPUImageSharpenFilter {
    @Override
    public void setSharpness(float value) {
        super.setSharpness(value / 100f * 2f);
    }

    @Override
    public void onInit() {
        super.onInit();
        setSharpness(0.0f);
    }
}
