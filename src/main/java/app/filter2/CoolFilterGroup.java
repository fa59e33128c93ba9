/*
 * Gives a fixed colour look by chaining a brightness filter, a contrast filter and a parametric
 * curve filter in a GPUImage filter group, which renders them in list order. The constructor hands
 * the list from createFilters() to the group. onInit() then takes each member back from mFilters
 * by index and applies hard-coded values.
 */
package app.filter2;

import java.util.ArrayList;
import java.util.List;

import app.filter.BrightnessFilter;
import app.filter.ContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageParametricCurveFilter;

public class CoolFilterGroup extends GPUImageFilterGroup {
    private BrightnessFilter brightnessFilter;
    private ContrastFilter contrastFilter;
    private GPUImageParametricCurveFilter parametricCurveFilter;

    public CoolFilterGroup() {
        // createFilters() must be static because no instance method can run before super()
        // returns.
        super(createFilters());
    }

    /**
     * onInit() reads these back at indices 0-2, so reordering needs matching casts.
     */
    private static List<GPUImageFilter> createFilters() {
        ArrayList<GPUImageFilter> list = new ArrayList<>();
        list.add(new BrightnessFilter());
        list.add(new ContrastFilter());
        list.add(new GPUImageParametricCurveFilter());
        return list;
    }

    @Override
    public void onInit() {
        // Runs first so the member filters are initialized before their setters are called.
        super.onInit();
        brightnessFilter = (BrightnessFilter) mFilters.get(0);
        contrastFilter = (ContrastFilter) mFilters.get(1);
        parametricCurveFilter = (GPUImageParametricCurveFilter) mFilters.get(2);

        // Purple saturation is raised by 25 and aqua lowered to -45, while the other six colours
        // are set to -100.
        brightnessFilter.setPurpleSaturation(25f);
        brightnessFilter.setAquaSaturation(-45f);
        brightnessFilter.setMagentaSaturation(-100f);
        brightnessFilter.setYellowSaturation(-100f);
        brightnessFilter.setRedSaturation(-100f);
        brightnessFilter.setOrangeSaturation(-100f);
        brightnessFilter.setBlueSaturation(-100f);
        brightnessFilter.setGreenSaturation(-100f);
        contrastFilter.setContrast(-30f);
        parametricCurveFilter.setHighlights(-56f);
        parametricCurveFilter.setDarks(75f);
        parametricCurveFilter.setLights(67f);
    }
}
