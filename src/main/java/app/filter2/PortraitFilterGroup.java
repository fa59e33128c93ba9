package app.filter2;

import java.util.ArrayList;
import java.util.List;

import app.filter.BrightnessFilter;
import app.filter.ContrastFilter;
import app.filter.LocalSharpenFilter;
import app.filter.SaturationFilter;
import app.filter.WhiteBalanceFilter;
import jp.co.cyberagent.android.gpuimage.j_2;
import jp.co.cyberagent.android.gpuimage.k_2;
import jp.co.cyberagent.android.gpuimage.w_2;

public class PortraitFilterGroup extends k_2 {

    private WhiteBalanceFilter toneFilter;
    private ContrastFilter warmthFilter;
    private BrightnessFilter brightnessFilter;
    private LocalSharpenFilter sharpenFilter;
    private SaturationFilter vignetteFilter;
    private w_2 contrastFilter;

    public PortraitFilterGroup() {
        super(createFilters());
    }

    /**
     * The indices and casts in i() follow this order, so add or reorder filters in both places.
     */
    private static List<j_2> createFilters() {
        ArrayList<j_2> list = new ArrayList<>();
        list.add(new WhiteBalanceFilter());
        list.add(new ContrastFilter());
        list.add(new BrightnessFilter());
        list.add(new LocalSharpenFilter());
        list.add(new SaturationFilter());
        list.add(new w_2());
        return list;
    }

    @Override
    public void i() {
        super.i();
        // If an index no longer matches the type added at that position, the cast throws
        // ClassCastException.
        toneFilter = (WhiteBalanceFilter) k.get(0);
        warmthFilter = (ContrastFilter) k.get(1);
        brightnessFilter = (BrightnessFilter) k.get(2);
        sharpenFilter = (LocalSharpenFilter) k.get(3);
        vignetteFilter = (SaturationFilter) k.get(4);
        contrastFilter = (w_2)k.get(5);

        // These settings are applied after super.i() returns, on every call to i().
        toneFilter.setTemperature(-40f);
        toneFilter.setTint(-10f);
        warmthFilter.setContrast(-25f);
        brightnessFilter.setPurpleSaturation(10f);
        brightnessFilter.setAquaSaturation(-17f);
        // Magenta saturation is set to -100, the end value also used throughout CoolFilterGroup.
        brightnessFilter.setMagentaSaturation(-100f);
        brightnessFilter.setYellowSaturation(7f);
        brightnessFilter.setRedSaturation(29f);
        brightnessFilter.setOrangeSaturation(17f);
        brightnessFilter.setAquaLuminance(10f);
        sharpenFilter.setSharpness(25f);
        vignetteFilter.setSaturation(35f);
        // These three values match CoolFilterGroup.
        contrastFilter.a(-56f);
        contrastFilter.e(75f);
        contrastFilter.c(67f);
    }
}
