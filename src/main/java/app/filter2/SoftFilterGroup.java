/*
 * Gives a soft tint with two filters run in order: white balance, then a per-colour brightness
 * filter. onInit() casts them back from mFilters at indices 0 and 1 and sets temperature -40, tint
 * 40 and an orange hue shift of 15.
 */
package app.filter2;

import java.util.ArrayList;
import java.util.List;

import app.filter.BrightnessFilter;
import app.filter.WhiteBalanceFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class SoftFilterGroup extends GPUImageFilterGroup {
    private WhiteBalanceFilter toneFilter;
    private BrightnessFilter brightnessFilter;

    public SoftFilterGroup() {
        // The list is built statically because it must exist before super() runs.
        super(createFilters());
    }

    /**
     * onInit() casts index 0 and index 1 to these types, so keep this order in step.
     */
    private static List<GPUImageFilter> createFilters() {
        ArrayList<GPUImageFilter> list = new ArrayList<>();
        list.add(new WhiteBalanceFilter());
        list.add(new BrightnessFilter());
        return list;
    }

    @Override
    public void onInit() {
        super.onInit();
        toneFilter = (WhiteBalanceFilter) mFilters.get(0);
        brightnessFilter = (BrightnessFilter) mFilters.get(1);
        toneFilter.setTemperature(-40f);
        toneFilter.setTint(40f);
        brightnessFilter.setOrangeHue(15f);
    }
}
