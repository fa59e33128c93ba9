/*
 * Produces a warm look from six filters run in list order: white balance, sharpen, exposure, a
 * per-colour brightness filter, contrast and local sharpen. onInit() takes each from mFilters at
 * indices 0 to 5, casting it to the type placed there, and applies fixed values.
 */
package app.filter2;

import java.util.ArrayList;
import java.util.List;

import app.filter.BrightnessFilter;
import app.filter.ContrastFilter;
import app.filter.ExposureFilter;
import app.filter.LocalSharpenFilter;
import app.filter.SharpenFilter;
import app.filter.WhiteBalanceFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class WarmFilterGroup extends GPUImageFilterGroup {

    /**
     * All six references are null until onInit() assigns them.
     */
    private WhiteBalanceFilter toneFilter;
    private SharpenFilter sharpenFilter;
    private ExposureFilter exposureFilter;
    private BrightnessFilter brightnessFilter;
    private ContrastFilter contrastFilter;
    private LocalSharpenFilter localSharpenFilter;

    public WarmFilterGroup() {
        // A static factory is required because the list is built before the super() call
        // completes.
        super(createFilters());
    }

    /**
     * Indices 0-5 in createFilters() follow this order. FadeFilterGroup uses the same list with an extra GPUImageParametricCurveFilter
     * at 4, so its later indices are shifted by one.
     */
    private static List<GPUImageFilter> createFilters() {
        ArrayList<GPUImageFilter> list = new ArrayList<>();
        list.add(new WhiteBalanceFilter());
        list.add(new SharpenFilter());
        list.add(new ExposureFilter());
        list.add(new BrightnessFilter());
        list.add(new ContrastFilter());
        list.add(new LocalSharpenFilter());
        return list;
    }

    @Override
    public void onInit() {
        super.onInit();
        toneFilter = (WhiteBalanceFilter) mFilters.get(0);
        sharpenFilter = (SharpenFilter) mFilters.get(1);
        exposureFilter = (ExposureFilter) mFilters.get(2);
        brightnessFilter = (BrightnessFilter) mFilters.get(3);
        contrastFilter = (ContrastFilter) mFilters.get(4);
        localSharpenFilter = (LocalSharpenFilter) mFilters.get(5);

        // Temperature and tint are both raised by 5. The sharpen filter gets a negative value,
        // -30, while local sharpen gets +10.
        toneFilter.setTemperature(5f);
        toneFilter.setTint(5f);
        sharpenFilter.setSharpness(-30f);
        exposureFilter.setExposure(0.92f);
        // Only aqua and green saturation change here, and both are lowered.
        brightnessFilter.setAquaSaturation(-15f);
        brightnessFilter.setGreenSaturation(-25f);
        localSharpenFilter.setSharpness(10f);
        contrastFilter.setContrast(20f);
    }
}
