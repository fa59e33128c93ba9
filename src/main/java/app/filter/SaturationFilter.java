package app.filter;

import jp.co.cyberagent.android.gpuimage.q_2;

public class SaturationFilter extends q_2 {
    @Override
    public void a(float value) {
        // 0 stays 0 and 150 gives 1.0.
        super.a(value / 150f);
    }

    @Override
    public void i() {
        super.i();
        a(0.0f);
    }
}
