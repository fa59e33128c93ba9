package app.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class SaturationFilter extends GPUImageSaturationFilter {
    @Override
    public void setSaturation(float value) {
        // 0 stays 0 and 150 gives 1.0.
        super.setSaturation(value / 150f);
    }

    @Override
    public void onInit() {
        super.onInit();
        setSaturation(0.0f);
    }
}
