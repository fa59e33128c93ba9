// The phone's GPU for GPUImage's filters (the host's part, shared by the start command and the
// tests): a stand-in for the OpenGL renderer, which Robolectric lacks. It keeps the picture as it is
// and notes the filter it was asked to draw; it draws nothing.
package standin;

import android.content.Context;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

@Implements(GPUImage.class)
public class GpuImageShadow {
    /** The filter of the last picture rendered. */
    public static GPUImageFilter rendered;
    private GPUImageFilter filter;

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    @Implementation
    protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        rendered = filter;
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
