package app.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

public class WhiteBalanceFilter extends GPUImageWhiteBalanceFilter {
    @Override
    public void setTemperature(float temperature) {
        // 0 maps to 6504; negative values scale down to 2000, positive values up to 23000
        float value = temperature >= 0 ? temperature / 100f * 16496 + 6504
                : (temperature + 100) / 100f * 4204 + 2000;
        // Example: 50 gives 14752 and −50 gives 4102.
        super.setTemperature(value);
    }

    @Override
    public void onInit() {
        super.onInit();
        setTemperature(0.0f);
    }
}
