/*
 * Builds a vintage look from five filters run in list order: per-colour brightness, saturation,
 * local sharpen, gamma and sharpen. onInit() takes each back from mFilters by index and sets fixed
 * values on it.
 */
package app.filter2;

import java.util.ArrayList;
import java.util.List;

import app.filter.BrightnessFilter;
import app.filter.GammaFilter;
import app.filter.LocalSharpenFilter;
import app.filter.SaturationFilter;
import app.filter.SharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class VintageFilterGroup extends GPUImageFilterGroup {
    /**
     * These fields have package access rather than private, and stay null until onInit() runs.
     */
    BrightnessFilter brightnessFilter;
    SaturationFilter saturationFilter;
    LocalSharpenFilter localSharpenFilter;
    GammaFilter gammaFilter;
    SharpenFilter sharpenFilter;

    public VintageFilterGroup() {
        // createFilters() is static because it is evaluated as the super() argument.
        super(createFilters());
    }

    /**
     * onInit() casts indices 0-4 in this order, so keep both in step.
     */
    private static List<GPUImageFilter> createFilters() {
        ArrayList<GPUImageFilter> list = new ArrayList<>();
        list.add(new BrightnessFilter());
        list.add(new SaturationFilter());
        list.add(new LocalSharpenFilter());
        list.add(new GammaFilter());
        list.add(new SharpenFilter());
        return list;
    }

    @Override
    public void onInit() {
        super.onInit();
        brightnessFilter = (BrightnessFilter) mFilters.get(0);
        saturationFilter = (SaturationFilter) mFilters.get(1);
        localSharpenFilter = (LocalSharpenFilter) mFilters.get(2);
        gammaFilter = (GammaFilter) mFilters.get(3);
        sharpenFilter = (SharpenFilter) mFilters.get(4);

        // All eight colour hues are set, green to 0. Orange also gets the only saturation change,
        // +20.
        brightnessFilter.setPurpleHue(-12f);
        brightnessFilter.setAquaHue(-16f);
        brightnessFilter.setMagentaHue(-12f);
        brightnessFilter.setYellowHue(12f);
        brightnessFilter.setRedHue(12f);
        brightnessFilter.setOrangeHue(22f);
        brightnessFilter.setBlueHue(16f);
        brightnessFilter.setGreenHue(0f);
        brightnessFilter.setOrangeSaturation(20f);
        // Both local and full sharpening run, at 29 and 30, with the gamma filter between them in
        // the chain.
        localSharpenFilter.setSharpness(29f);
        saturationFilter.setSaturation(20f);
        gammaFilter.setGamma(-100f);
        gammaFilter.setIntensity(33f);
        sharpenFilter.setSharpness(30f);
    }
}
