package app.filter2;

import java.util.ArrayList;
import java.util.List;

import app.filter.BrightnessFilter;
import app.filter.WhiteBalanceFilter;
import jp.co.cyberagent.android.gpuimage.j_2;
import jp.co.cyberagent.android.gpuimage.k_2;

public class SoftFilterGroup extends k_2 {
    private WhiteBalanceFilter toneFilter;
    private BrightnessFilter brightnessFilter;

    public SoftFilterGroup() {
        super(createFilters());
    }

    /**
     * i() casts index 0 and index 1 to these types, so keep this order in step.
     */
    private static List<j_2> createFilters() {
        ArrayList<j_2> list = new ArrayList<>();
        list.add(new WhiteBalanceFilter());
        list.add(new BrightnessFilter());
        return list;
    }

    @Override
    public void i() {
        super.i();
        toneFilter = (WhiteBalanceFilter) k.get(0);
        brightnessFilter = (BrightnessFilter) k.get(1);
        // Temperature -40 matches PortraitFilterGroup, but tint is +40 here against -10 there.
        toneFilter.setTemperature(-40f);
        toneFilter.setTint(40f);
        brightnessFilter.setOrangeHue(15f);
    }
}
