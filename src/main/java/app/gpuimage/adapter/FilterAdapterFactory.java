/*
 * Builds an adapter for a GPUImage filter inside its constructor by testing the filter's class in
 * a fixed order and calling bind on the one chosen. The first matching instanceof wins, so a
 * filter class that extends one of the listed types gets that type's adapter. Each adapter is a
 * private inner class over BaseFilterAdapter, and bind only returns the adapter. The factory keeps
 * no reference to it, so nothing of it outlives the constructor.
 */
package app.gpuimage.adapter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageParametricCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

/**
 * 为过滤器绑定相应的适配器
 **/
public class FilterAdapterFactory {

    /**
     * Picks an adapter by the filter's runtime type and binds it; GPUImageVignetteFilter and unmatched types bind
     * nothing.
     */
    public FilterAdapterFactory(GPUImageFilter filterBase) {
        // Raw type, so any adapter can be held here and bind called with the plain filter.
        BaseFilterAdapter adapter = null;
        if (filterBase instanceof GPUImageSaturationFilter) {
            adapter = new SaturationFilterAdapter();
        } else if (filterBase instanceof GPUImageHighlightShadowFilter) {
            adapter = new HighlightShadowFilterAdapter();
        } else if (filterBase instanceof GPUImageSharpenFilter) {
            adapter = new SharpenFilterAdapter();
        } else if (filterBase instanceof GPUImageGammaFilter) {
            adapter = new GammaFilterAdapter();
        } else if (filterBase instanceof GPUImageBrightnessFilter) {
            adapter = new BrightnessFilterAdapter();
        } else if (filterBase instanceof GPUImageContrastFilter) {
            adapter = new ContrastFilterAdapter();
        } else if (filterBase instanceof GPUImageVignetteFilter) {
            // GPUImageVignetteFilter gets no adapter, the same as an unknown filter.
            return;
        }else if (filterBase instanceof GPUImageWhiteBalanceFilter) {
            adapter = new WhiteBalanceFilterAdapter();
        }else if (filterBase instanceof GPUImageParametricCurveFilter) {
            adapter = new ParametricCurveFilterAdapter();
        }else if (filterBase instanceof GPUImageHueFilter) {
            adapter = new HueFilterAdapter();
        }else if (filterBase instanceof GPUImageExposureFilter) {
            adapter = new ExposureFilterAdapter();
        }else{
            return;
        }
        // Reached only when a branch assigned an adapter, so adapter is never null here; the
        // returned adapter is discarded.
        adapter.bind(filterBase);
    }

    /**
     * Each subclass only fixes the generic type and inherits bind unchanged.
     */
    private class ExposureFilterAdapter extends BaseFilterAdapter<GPUImageExposureFilter> {
    }

    private class HueFilterAdapter extends BaseFilterAdapter<GPUImageHueFilter> {
    }

    private class ParametricCurveFilterAdapter extends BaseFilterAdapter<GPUImageParametricCurveFilter> {
    }

    private class WhiteBalanceFilterAdapter extends BaseFilterAdapter<GPUImageWhiteBalanceFilter> {
    }

    private class ContrastFilterAdapter extends BaseFilterAdapter<GPUImageContrastFilter> {
    }

    private class BrightnessFilterAdapter extends BaseFilterAdapter<GPUImageBrightnessFilter> {
    }

    private class GammaFilterAdapter extends BaseFilterAdapter<GPUImageGammaFilter> {
    }

    private class HighlightShadowFilterAdapter extends BaseFilterAdapter<GPUImageHighlightShadowFilter> {
    }

    private class SharpenFilterAdapter extends BaseFilterAdapter<GPUImageSharpenFilter> {
    }

    private class SaturationFilterAdapter extends BaseFilterAdapter<GPUImageSaturationFilter> {
    }

    //Filter适配器的基类
    private abstract class BaseFilterAdapter<T extends GPUImageFilter> {

        /**
         * Takes any GPUImageFilter regardless of T and returns this without touching the filter,
         * so callers may chain on the result.
         */
        public BaseFilterAdapter<T> bind(GPUImageFilter filter) {
            return this;
        }
    }
}
