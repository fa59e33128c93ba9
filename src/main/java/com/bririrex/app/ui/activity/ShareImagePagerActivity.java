/*
 * A full-screen image pager opened for sharing that sends its result back through the activity
 * result. When displayOption is 2 it works as a selector: selectedFlags holds 0 or 1 for each
 * image in imageUrls, and the action button toggles the current entry, with at most 9 selected. In
 * any other mode the same button removes the current image. Back, home and removing the last image
 * all leave through finishWithResult, which returns the flags or the remaining URLs.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.cam.pelnoren_app.R;
import app.welneria.ToastUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.ui.widget.photoviewer.PhotoView;

import java.text.MessageFormat;
import java.util.ArrayList;

public class ShareImagePagerActivity extends AbsImagePagerActivity {
    protected int currentPosition = 0;
    private MenuItem selectMenuItem;
    /**
     * When false, the select button is hidden while the first image is showing, so image 0 cannot
     * be toggled from here.
     */
    protected boolean firstImgSelected = true;

    /**
     * Indexed by pager position and in step with imageUrls; 1 means selected, 0 means not.
     */
    protected ArrayList<Integer> selectedFlags;

    @Override
    protected void onPageChanged(int position) {
        super.onPageChanged(position);
        // Both this and onCreate read the extras only while the list is still null. Whichever runs
        // first loads them, and the list is read once.
        if (displayOption == 2 && selectedFlags == null) {
            selectedFlags = getIntent().getExtras().getIntegerArrayList("imgs_selected_extr");
            firstImgSelected = getIntent().getExtras().getBoolean("first_img_select", true);
        }
        currentPosition = position;
        // Positions are 0-based, so position 2 of 10 images shows "3/10".
        setActionBarTitle((currentPosition + 1) + "/" + imageUrls.size());
        if (displayOption == 2 && selectMenuItem != null) {
            selectMenuItem.setIcon(selectedFlags.get(position) == 0 ? R.drawable.comm_img_actionbar_checkall_not_nor
                    : R.drawable.comm_img_actionbar_checkall_nor);
            if (currentPosition == 0) {
                selectMenuItem.setVisible(firstImgSelected);
            } else {
                selectMenuItem.setVisible(true);
            }
        }
    }

    @Override
    protected void loadImage(String url, PhotoView imageView) {
        // The bitmap is decoded directly in this call, bounded by the screen's width and height.
        Bitmap bitmap = ImgUtils.getImageThumbnail(url, displayMetrics.widthPixels
                , displayMetrics.heightPixels, false);
        imageView.setPhoto(bitmap);
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle((currentPosition + 1) + "/" + imageUrls.size());
        findViewById(R.id.img_ctrl_menu).setVisibility(View.GONE);
        if (displayOption == 2 && selectedFlags == null) {
            selectedFlags = getIntent().getExtras().getIntegerArrayList("imgs_selected_extr");
            firstImgSelected = getIntent().getExtras().getBoolean("first_img_select", true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_share_imgs_del, menu);
        selectMenuItem = menu.findItem(R.id.action_share_img_del);
        if (displayOption == 2) {
            // Depends on selectedFlags being loaded already; the icon reflects whether the current
            // image is selected.
            selectMenuItem.setIcon(selectedFlags.get(currentPosition) == 0 ? R.drawable.comm_img_actionbar_checkall_not_nor
                    : R.drawable.comm_img_actionbar_checkall_nor);
            if (currentPosition == 0) {
                selectMenuItem.setVisible(firstImgSelected);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithResult();
        } else if (item.getItemId() == R.id.action_share_img_del) {
            if (displayOption == 2) {
                int selectFlag = selectedFlags.get(currentPosition);
                if (selectFlag == 0) {
                    // The limit applies only when turning a selection on. With 9 already selected,
                    // a tap on an unselected image shows the toast and changes nothing;
                    // deselecting is never blocked.
                    int selectCount = 0;
                    for (int itemFlag : selectedFlags) {
                        if (itemFlag == 1) {
                            selectCount++;
                        }
                    }
                    if (selectCount >= 9) {
                        ToastUtils.showShort(MessageFormat.format(getString(R.string.svr_sync_max_img), 9));
                        return super.onOptionsItemSelected(item);
                    }
                }
                selectedFlags.set(currentPosition, selectFlag == 1 ? 0 : 1);
                // The icon is chosen from the old flag: 1 becomes the unselected icon, and 0 the
                // selected one.
                selectMenuItem.setIcon(selectFlag == 1 ? R.drawable.comm_img_actionbar_checkall_not_nor
                        : R.drawable.comm_img_actionbar_checkall_nor);
            } else {
                removeCurrentImage();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void removeCurrentImage() {
        // After removal, currentPosition points at the image that followed; the adapter is
        // refreshed so the pager shows it.
        imageUrls.remove(currentPosition);
        if (imageUrls.size() > 0) {
            viewPager.getAdapter().notifyDataSetChanged();
            setActionBarTitle((currentPosition + 1) + "/" + imageUrls.size());
        } else {
            finishWithResult();
        }
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        // Selection mode returns the flag list; the other mode returns the URLs left after
        // removals. Both finish with RESULT_OK.
        if (displayOption == 2) {
            intent.putIntegerArrayListExtra("imgs_selected_extr", selectedFlags);
        } else {
            intent.putStringArrayListExtra("imgs_extr", imageUrls);
        }
        setResult(RESULT_OK, intent);
        finish();
    }
}
