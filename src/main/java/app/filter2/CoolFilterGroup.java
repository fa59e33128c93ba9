package app.filter2;

import java.util.ArrayList;
import java.util.List;

import app.filter.BrightnessFilter;
import app.filter.ContrastFilter;
import jp.co.cyberagent.android.gpuimage.j_2;
import jp.co.cyberagent.android.gpuimage.k_2;
import jp.co.cyberagent.android.gpuimage.w_2;

public class CoolFilterGroup extends k_2 {
    private BrightnessFilter brightnessFilter;
    private ContrastFilter warmthFilter;
    private w_2 contrastFilter;

    public CoolFilterGroup() {
        super(createFilters());
    }

    /**
     * i() reads these back at indices 0-2, so reordering needs matching casts.
     */
    private static List<j_2> createFilters() {
        ArrayList<j_2> list = new ArrayList<>();
        list.add(new BrightnessFilter());
        list.add(new ContrastFilter());
        list.add(new w_2());
        return list;
    }

    @Override
    public void i() {
        super.i();
        brightnessFilter = (BrightnessFilter) k.get(0);
        warmthFilter = (ContrastFilter) k.get(1);
        contrastFilter = (w_2) k.get(2);

        // Six of the eight colour saturations are set to -100. Only purple (+25) and aqua (-45)
        // differ.
        brightnessFilter.setPurpleSaturation(25f);
        brightnessFilter.setAquaSaturation(-45f);
        brightnessFilter.setMagentaSaturation(-100f);
        brightnessFilter.setYellowSaturation(-100f);
        brightnessFilter.setRedSaturation(-100f);
        brightnessFilter.setOrangeSaturation(-100f);
        brightnessFilter.setBlueSaturation(-100f);
        brightnessFilter.setGreenSaturation(-100f);
        warmthFilter.setContrast(-30f);
        // Same three values as PortraitFilterGroup.
        contrastFilter.a(-56f);
        contrastFilter.e(75f);
        contrastFilter.c(67f);
    }
}
