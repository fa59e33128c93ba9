package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.cam.pelnoren_app.R;

import java.io.File;

import app.core.AppServices;
import app.filter2.CoolFilterGroup;
import app.filter2.CurveFilterGroup;
import app.filter2.FadeFilterGroup;
import app.filter2.PortraitFilterGroup;
import app.filter2.ProFilterGroup;
import app.filter2.SoftFilterGroup;
import app.filter2.VintageFilterGroup;
import app.filter2.WarmFilterGroup;
import app.welneria.ToastUtils;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Photo filters: the photo of img_url with a row of filter looks; the chosen look is rendered over
 * the photo and saved as a new photo beside it, which joins the album. The saved path goes back
 * as save_url_key; unless enter_doshare_key is false the share page (ImgFilterDoneActivity) opens.
 */
public class ImgFilterActivity extends AbsActionbarActivity {
    private static final String TAG = "ImgFilterActivity";
    private static final int[] NAMES = {R.string.img_filter_none, R.string.img_filter_cool, R.string.img_filter_curve,
            R.string.img_filter_fade, R.string.img_filter_portrait, R.string.img_filter_pro, R.string.img_filter_soft,
            R.string.img_filter_vintage, R.string.img_filter_warm};

    private String imgUrl;
    private boolean enterShare;
    private Bitmap source;
    private Bitmap filtered;
    private ImageView preview;
    private int selected;

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    static GPUImageFilter createFilter(int index) {
        switch (index) {
            case 1: return new CoolFilterGroup();
            case 2: return new CurveFilterGroup();
            case 3: return new FadeFilterGroup();
            case 4: return new PortraitFilterGroup();
            case 5: return new ProFilterGroup();
            case 6: return new SoftFilterGroup();
            case 7: return new VintageFilterGroup();
            case 8: return new WarmFilterGroup();
            default: return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_activity_filter_layout);
        getSupportActionBar().setTitle(R.string.img_filter_title);
        imgUrl = getIntent().getStringExtra("img_url");
        enterShare = getIntent().getBooleanExtra("enter_doshare_key", true);
        preview = findViewById(R.id.filter_preview_img);
        source = BitmapFactory.decodeFile(imgUrl);
        preview.setImageBitmap(source);
        LinearLayout list = findViewById(R.id.filter_list_layout);
        for (int i = 0; i < NAMES.length; i++) {
            final int index = i;
            TextView item = new TextView(this);
            item.setText(NAMES[i]);
            item.setPadding(24, 24, 24, 24);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFilter(index);
                }
            });
            list.addView(item);
        }
    }

    /** Renders the look over the photo, off the main thread. */
    private void selectFilter(final int index) {
        selected = index;
        if (source == null) {
            return;
        }
        new VTask<Object, Bitmap>() {
            @Override
            protected Bitmap doBackground(Object params) {
                GPUImageFilter filter = createFilter(index);
                if (filter == null) {
                    return source;
                }
                GPUImage image = new GPUImage(ImgFilterActivity.this);
                image.setFilter(filter);
                return image.getBitmapWithFilterApplied(source);
            }

            @Override
            protected void doPost(Bitmap result) {
                if (result != null && index == selected) {
                    filtered = result;
                    preview.setImageBitmap(result);
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save_btn) {
            save();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The filtered photo beside the original, as "<name>_<time>.jpg", added to the album. */
    private void save() {
        Bitmap result = filtered != null ? filtered : source;
        if (result == null) {
            ToastUtils.showShort(R.string.img_filter_save_failed);
            return;
        }
        String savePath = FileUtils.getFileUrlNoName(imgUrl) + "/" + FileUtils.getUrlFileName(imgUrl)
                + "_" + System.currentTimeMillis() + ".jpg";
        if (!ImgUtils.saveBitmapToFile(result, savePath)) {
            VLog.e(TAG, "save failed: " + savePath);
            ToastUtils.showShort(R.string.img_filter_save_failed);
            return;
        }
        AppServices.getInstance().mediaScanManager.saveMediaFile(new File(savePath), false, null);
        Intent data = new Intent();
        data.putExtra("save_url_key", savePath);
        setResult(RESULT_OK, data);
        if (enterShare) {
            Intent intent = new Intent(this, ImgFilterDoneActivity.class);
            intent.putExtra("save_img_url", savePath);
            startActivity(intent);
        }
        finish();
    }
}
