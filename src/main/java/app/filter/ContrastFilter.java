package app.filter;

import jp.co.cyberagent.android.gpuimage.o_2;

public class ContrastFilter extends o_2 {
    @Override
    public void a(float value) {
        // 0 maps to 1.0, −100 to 0 and 100 to 2.0.
        super.a((value + 100) / 100f);
    }

    @Override
    public void i() {
        super.i();
        a(0.0f);
    }
}
