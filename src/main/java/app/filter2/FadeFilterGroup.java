/*
 * Builds a look from seven chained filters: white balance, sharpen, exposure, a per-colour
 * brightness filter, a parametric curve, contrast and local sharpen. The group renders them in
 * list order, with each output feeding the next. onInit() retrieves every member from mFilters at
 * the same index and applies fixed values, so the casts and createFilters() must change together.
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
import jp.co.cyberagent.android.gpuimage.GPUImageParametricCurveFilter;

public class FadeFilterGroup extends GPUImageFilterGroup {

    /**
     * All seven references are assigned only in onInit(), so they are null before the group is
     * initialized.
     */
    private WhiteBalanceFilter toneFilter;
    private SharpenFilter sharpenFilter;
    private ExposureFilter exposureFilter;
    private BrightnessFilter brightnessFilter;
    private GPUImageParametricCurveFilter parametricCurveFilter;
    private ContrastFilter contrastFilter;
    private LocalSharpenFilter localSharpenFilter;

    public FadeFilterGroup() {
        // The list comes from a static factory because it must exist before super() runs.
        super(createFilters());
    }

    /**
     * This is the same list as WarmFilterGroup with a GPUImageParametricCurveFilter inserted at position 4. ContrastFilter
     * and LocalSharpenFilter therefore sit at 5 and 6 here, one later than in Warm.
     */
    private static List<GPUImageFilter> createFilters() {
        ArrayList<GPUImageFilter> list = new ArrayList<>();
        list.add(new WhiteBalanceFilter());
        list.add(new SharpenFilter());
        list.add(new ExposureFilter());
        list.add(new BrightnessFilter());
        list.add(new GPUImageParametricCurveFilter());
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
        parametricCurveFilter = (GPUImageParametricCurveFilter) mFilters.get(4);
        contrastFilter = (ContrastFilter) mFilters.get(5);
        localSharpenFilter = (LocalSharpenFilter) mFilters.get(6);

        // These values differ from WarmFilterGroup's: tint is left unset, temperature is 2 rather
        // than 5, exposure is 1.43 rather than 0.92, and the curve adds highlight, dark and light
        // changes.
        toneFilter.setTemperature(2f);
        sharpenFilter.setSharpness(-31f);
        exposureFilter.setExposure(1.43f);
        brightnessFilter.setPurpleSaturation(-15f);
        brightnessFilter.setAquaSaturation(-15f);
        brightnessFilter.setRedSaturation(15f);
        brightnessFilter.setOrangeSaturation(15f);
        brightnessFilter.setBlueSaturation(15f);
        localSharpenFilter.setSharpness(10f);
        contrastFilter.setContrast(20f);
        parametricCurveFilter.setHighlights(-36f);
        parametricCurveFilter.setDarks(57f);
        parametricCurveFilter.setLights(74f);
    }
}
