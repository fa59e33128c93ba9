package app.gpuimage.adapter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.c_2;
import jp.co.cyberagent.android.gpuimage.d_2;
import jp.co.cyberagent.android.gpuimage.g_2;
import jp.co.cyberagent.android.gpuimage.i_2;
import jp.co.cyberagent.android.gpuimage.l_2;
import jp.co.cyberagent.android.gpuimage.m_2;
import jp.co.cyberagent.android.gpuimage.o_2;
import jp.co.cyberagent.android.gpuimage.p_2;
import jp.co.cyberagent.android.gpuimage.q_2;
import jp.co.cyberagent.android.gpuimage.w_2;
import jp.co.cyberagent.android.gpuimage.x_2;

/**
 * 为过滤器绑定相应的适配器
 **/
public class FilterAdapterFactory {

    /**
     * Picks an adapter by the filter's runtime type and binds it; m_2 and unmatched types bind
     * nothing.
     */
    public FilterAdapterFactory(GPUImageFilter filterBase) {
        BaseFilterAdapter adapter = null;
        // The first matching instanceof wins, so if these types extend one another, a subtype must
        // be tested before its parent.
        if (filterBase instanceof q_2) {
            adapter = new QFilterAdapter();
        } else if (filterBase instanceof p_2) {
            adapter = new PFilterAdapter();
        } else if (filterBase instanceof g_2) {
            adapter = new GFilterAdapter();
        } else if (filterBase instanceof i_2) {
            adapter = new IFilterAdapter();
        } else if (filterBase instanceof c_2) {
            adapter = new CFilterAdapter();
        } else if (filterBase instanceof o_2) {
            adapter = new OFilterAdapter();
        } else if (filterBase instanceof m_2) {
            // m_2 gets no adapter, the same as an unknown filter.
            return;
        }else if (filterBase instanceof x_2) {
            adapter = new XFilterAdapter();
        }else if (filterBase instanceof w_2) {
            adapter = new WFilterAdapter();
        }else if (filterBase instanceof l_2) {
            adapter = new LFilterAdapter();
        }else if (filterBase instanceof d_2) {
            adapter = new DFilterAdapter();
        }else{
            return;
        }
        // adapter is never null here, since every branch that leaves it null returns first.
        adapter.bind(filterBase);
    }

    private class DFilterAdapter extends BaseFilterAdapter<d_2> {
    }

    private class LFilterAdapter extends BaseFilterAdapter<l_2> {
    }

    private class WFilterAdapter extends BaseFilterAdapter<w_2> {
    }

    private class XFilterAdapter extends BaseFilterAdapter<x_2> {
    }

    private class OFilterAdapter extends BaseFilterAdapter<o_2> {
    }

    private class CFilterAdapter extends BaseFilterAdapter<c_2> {
    }

    private class IFilterAdapter extends BaseFilterAdapter<i_2> {
    }

    private class PFilterAdapter extends BaseFilterAdapter<p_2> {
    }

    private class GFilterAdapter extends BaseFilterAdapter<g_2> {
    }

    private class QFilterAdapter extends BaseFilterAdapter<q_2> {
    }

    //Filter适配器的基类
    private abstract class BaseFilterAdapter<T extends GPUImageFilter> {

        /**
         * Returns this so calls can chain; the base binding does nothing with the filter.
         */
        public BaseFilterAdapter<T> bind(GPUImageFilter filter) {
            return this;
        }
    }
}
