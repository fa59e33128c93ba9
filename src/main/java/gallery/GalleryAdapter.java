package gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.cam.pelnoren_app.R;

import app.livevideo.ThumbCache.ThumbInfo;

/**
 * Gallery adapter that draws each thumbnail with a mirrored, fading reflection. getView never
 * reuses convertView, so every call builds a new ImageView and new bitmaps.
 */
public class GalleryAdapter extends BaseAdapter {

    private Context context;

    private ThumbInfo[] items;

    private int itemWidth = 160;

    private int itemHeight = 96;

    private ImageView.ScaleType scaleType;

    public GalleryAdapter(Context context) {
        // Starts as an empty array so getCount returns 0 before setItems is called.
        this.items = new ThumbInfo[0];
        this.context = context;
    }

    /**
     * Tries the given index and up to four earlier ones; index 7 tries 7, 6, 5, 4, 3. An index at
     * or past getCount yields the transparent resource instead of falling back. A negative index
     * yields null.
     */
    private Bitmap findThumbnail(int index) {
        Bitmap bitmap = null;
        for (int i = 0; i < 5; i++) {
            if (index >= 0) {
                bitmap = decodeThumbnail(index);
                if (bitmap != null)
                    return bitmap;
                index--;
            }
        }

        return bitmap;
    }

    private Bitmap decodeThumbnail(int index) {
        Bitmap bitmap = null;
        if (index >= 0 && index < getCount()) {
            if (this.items[index].live) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_comm_preview_thumb);
            } else {
                // decodeFile returns null for a missing or undecodable file, which makes
                // findThumbnail try the previous item.
                bitmap = BitmapFactory.decodeFile(this.items[index].fullPath);
            }
        } else {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ab_transparent_white);
        }
        return bitmap;
    }

    /**
     * Returns the first item whose time equals id. If none matches it returns the last index, or
     * -1 when the array is empty.
     */
    public int indexOfId(long id) {
        if (items == null) {
            return -1;
        }

        for (int i = 0; i < items.length; i++) {
            if (items[i].time == id) {
                return i;
            }
        }

        return items.length - 1;
    }

    public ImageView createReflectedView(Context context, int index) {
        ImageView imageView = new ImageView(context);
        Bitmap orginalImage = findThumbnail(index);
        if (orginalImage == null) {
            imageView.setImageResource(R.drawable.ab_transparent_white);
            return imageView;
        }
        int width = orginalImage.getWidth();
        // With height 96, the reflection copies rows 64–95 flipped and the result is 96 + 4 + 32 = 132
        // tall. A height under 3 gives a zero-height reflection, and createBitmap throws.
        int height = orginalImage.getHeight();
        // This will not scale but will flip on the Y axis
        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);

        // Create a Bitmap with the flip matrix applied to it.
        // We only want the bottom third of the image.
        Bitmap reflectionImage = Bitmap.createBitmap(orginalImage, 0, (height * 2) / 3,
                width, height / 3, matrix, false);

        // Create a new bitmap with same width but taller to fit reflection
        Bitmap resultImage = Bitmap.createBitmap(width, (height + 4 + height / 3),
                Bitmap.Config.ARGB_8888);

        // Create a new Canvas with the bitmap that's big enough for
        // the image plus gap plus reflection
        if (resultImage != null && reflectionImage != null) {
            Canvas canvas = new Canvas(resultImage);
            // Draw in the original image
            Paint originalPaint = new Paint();
            originalPaint.setColor(0xffcccccc);
            canvas.drawBitmap(orginalImage, 0, 0, originalPaint);

            // Draws a border in the paint colour; the right edge uses width - 1 so it stays inside
            // the bitmap.
            canvas.drawLine(0, 0, width, 0, originalPaint);
            canvas.drawLine(0, height, width, height, originalPaint);
            canvas.drawLine(0, 0, 0, height, originalPaint);
            canvas.drawLine(width - 1, 0, width - 1, height, originalPaint);
            canvas.drawRect(0, height, width, height + 4, originalPaint);

            // Draw in the reflection
            canvas.drawBitmap(reflectionImage, 0, height + 4, originalPaint);
            // Create a shader that is a linear gradient
            // that covers the reflection
            LinearGradient shader = new LinearGradient(0, orginalImage.getHeight(), 0,
                    resultImage.getHeight() + 4, 0x70ffffff, 0x00ffffff,
                    Shader.TileMode.MIRROR);
            // Set the paint to use this shader(linear gradient)
            originalPaint.setShader(shader);
            // Set the Transfer mode to be porter duff and destination in
            originalPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // Draw a rectangle using the paint with our linear gradient
            canvas.drawRect(0, height + 4, width, resultImage.getHeight() + 4,
                    originalPaint);
        }
        imageView.setImageBitmap(resultImage);
        // The temporary bitmaps are recycled only after drawing, because resultImage already holds
        // their pixels. resultImage itself stays in use by the view.
        if (reflectionImage != null) {
            reflectionImage.recycle();
        }
        orginalImage.recycle();
        return imageView;
    }

    /**
     * Invalidating first and notifying a change afterwards makes the gallery request new views
     * with the new layout size.
     */
    public void setItemSize(int width, int height) {
        notifyDataSetInvalidated();
        this.itemWidth = width;
        this.itemHeight = height;
        this.notifyDataSetChanged();
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setItems(ThumbInfo[] items) {
        notifyDataSetInvalidated();
        // Copies the array so later changes to the caller's array do not change the adapter; the
        // ThumbInfo objects are still shared. A null array throws NullPointerException.
        this.items = new ThumbInfo[items.length];
        for (int i = 0; i < items.length; i++) {
            this.items[i] = items[i];
        }
        this.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return this.items.length;
    }

    @Override
    public Object getItem(int position) {
        if (position < this.items.length && position >= 0)
            return this.items[position];
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not the item's time, which is what indexOfId searches by.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = createReflectedView(context, position);
        view.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
        // A null scale type falls back to CENTER_INSIDE.
        view.setScaleType(this.scaleType == null ? ImageView.ScaleType.CENTER_INSIDE : this.scaleType);
        // 使位图更加清晰
        Drawable drawable = view.getDrawable();
        if (drawable != null && (drawable instanceof BitmapDrawable)) {
            ((BitmapDrawable) drawable).setAntiAlias(true);
        }
        return view;
    }

}
