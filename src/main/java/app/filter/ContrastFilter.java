package app.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;

public class ContrastFilter extends GPUImageContrastFilter {
    @Override
    public void setContrast(float value) {
        // 0 maps to 1.0, −100 to 0 and 100 to 2.0.
        super.setContrast((value + 100) / 100f);
    }

    @Override
    public void onInit() {
        super.onInit();
        setContrast(0.0f);
    }
}
