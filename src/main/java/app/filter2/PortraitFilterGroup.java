/*
 * Produces a portrait look from six filters run in list order: white balance, contrast, a
 * per-colour brightness filter, local sharpen, saturation and a parametric curve. onInit() pulls
 * each one from mFilters at indices 0 to 5, casting it to the type createFilters() placed there,
 * and then sets fixed values on each.
 */
package app.filter2;

import java.util.ArrayList;
import java.util.List;

import app.filter.BrightnessFilter;
import app.filter.ContrastFilter;
import app.filter.LocalSharpenFilter;
import app.filter.SaturationFilter;
import app.filter.WhiteBalanceFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageParametricCurveFilter;

public class PortraitFilterGroup extends GPUImageFilterGroup {

    private WhiteBalanceFilter toneFilter;
    private ContrastFilter contrastFilter;
    private BrightnessFilter brightnessFilter;
    /**
     * Named sharpenFilter but typed LocalSharpenFilter, and it is the member at index 3.
     */
    private LocalSharpenFilter sharpenFilter;
    private SaturationFilter saturationFilter;
    private GPUImageParametricCurveFilter parametricCurveFilter;

    public PortraitFilterGroup() {
        // createFilters() is static because its list is the super() argument and is needed before
        // this object exists.
        super(createFilters());
    }

    /**
     * The indices and casts in onInit() follow this order, so add or reorder filters in both places.
     */
    private static List<GPUImageFilter> createFilters() {
        ArrayList<GPUImageFilter> list = new ArrayList<>();
        list.add(new WhiteBalanceFilter());
        list.add(new ContrastFilter());
        list.add(new BrightnessFilter());
        list.add(new LocalSharpenFilter());
        list.add(new SaturationFilter());
        list.add(new GPUImageParametricCurveFilter());
        return list;
    }

    @Override
    public void onInit() {
        super.onInit();
        toneFilter = (WhiteBalanceFilter) mFilters.get(0);
        contrastFilter = (ContrastFilter) mFilters.get(1);
        brightnessFilter = (BrightnessFilter) mFilters.get(2);
        sharpenFilter = (LocalSharpenFilter) mFilters.get(3);
        saturationFilter = (SaturationFilter) mFilters.get(4);
        parametricCurveFilter = (GPUImageParametricCurveFilter)mFilters.get(5);

        // These settings are applied after super.onInit() returns, on every call to onInit().
        toneFilter.setTemperature(-40f);
        toneFilter.setTint(-10f);
        contrastFilter.setContrast(-25f);
        // Magenta saturation drops to -100 while purple, yellow, red and orange are raised. Blue
        // and green saturation are left at their defaults, and only aqua gets a luminance change.
        brightnessFilter.setPurpleSaturation(10f);
        brightnessFilter.setAquaSaturation(-17f);
        brightnessFilter.setMagentaSaturation(-100f);
        brightnessFilter.setYellowSaturation(7f);
        brightnessFilter.setRedSaturation(29f);
        brightnessFilter.setOrangeSaturation(17f);
        brightnessFilter.setAquaLuminance(10f);
        sharpenFilter.setSharpness(25f);
        saturationFilter.setSaturation(35f);
        // These curve values match CoolFilterGroup's: highlights -56, darks 75, lights 67.
        parametricCurveFilter.setHighlights(-56f);
        parametricCurveFilter.setDarks(75f);
        parametricCurveFilter.setLights(67f);
    }
}
