/*
 * Draws a two-mode timeline control: a total bar with one thumb over a TotalScaleView, and a crop
 * bar with a selection box that has left and right thumbs over a CropScaleView. Every touch goes
 * through onTouchEvent into this view's own GestureDetector. onDown picks a DragState and records
 * the starting geometry, and onScroll then moves the margins and widths for that state and reports
 * to SeekListener or RangeSeekListener. Each layout pass posts a delayed message that centers the
 * selection box and clamps currentTime within minTime and maxTime, and setDataSource must run
 * first to set those bounds. The two control popups switch between the bars through normalMode.
 */
package com.bririrex.app.ui.widget.seekbar;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.widget.PopupHelper;

import java.util.List;
import java.util.TimeZone;

import app.device.Device;
import app.media.VideoItem;
import app.playback.PlaybackFileInfo;
import app.ui3.WeakOwnerHandler;
import app.welneria.ScreenUtils;
import app.welneria.TouchUtils;

/**
 * Implements OnGestureListener so that the GestureDetector built in initViews calls back into this
 * same instance.
 */
public class TimeCropSeekBar extends LinearLayout implements GestureDetector.OnGestureListener {
    private Context        mContext;
    private View           totalThumb;
    private RelativeLayout cropSelectLay;
    private View           cropProgressView;
    public CropScaleView   cropScaleView;
    public TotalScaleView  totalScaleView;
    private View           cropBarLay;
    private View           totalSeekbarLayout;
    private ImageView      selectTimeLine;
    private ImageView      cropTimeTag;
    private ImageView      totalAreaView;
    private ImageView      totalAreaViewBig;

    private TextView       cropProgressText;
    private PopupWindow    norCtrlPopup;
    private PopupWindow    bigCtrlPopup;
    private PopupWindow    cropLeftPopup;
    private PopupWindow    cropRightPopup;

    private TextView       leftTimeText;
    private View           leftTimeView;
    private TextView       rightTimeText;
    private View           rightTimeView;
    private View           cropLeftThumb;
    private View           cropRightThumb;
    private View           cropAreaView;
    private TextView       cropText;

    /**
     * Set in setDataSource from the first item's startTime and the last item's endTime. They are
     * compared directly with currentTime, so they share its unit.
     */
    public long            minTime;
    public long            maxTime;

    /**
     * The last value given to setProgress, kept so that setProgress can tell a repeated value from
     * a new one.
     */
    private int            progress = 0;
    private boolean        seekEnabled = true;
    /**
     * Set by onDown and read by every onScroll of the same gesture; idle makes onScroll do
     * nothing.
     */
    private DragState      dragState;
    private RangeSeekListener rangeListener;
    private SeekListener   seekListener;
    private GestureDetector  gestureDetector;

    /**
     * The layout params of whichever view onDown chose (totalThumb or cropSelectLay). onScroll
     * mutates this object in place and reapplies it, so it stays null until the first press on a
     * bar.
     */
    private RelativeLayout.LayoutParams dragLayoutParams = null;
    /**
     * Running position that onScroll shifts by each scroll distance without clamping; the clamped
     * value goes into a local copy instead.
     */
    private int dragStartLeft = 0;
    /**
     * Right edge of the selection box at press time (left margin plus width), used to pin the
     * right side when the left thumb hits the minimum width.
     */
    private int cropRightEdge = 0;
    private int dragStartWidth = 0;
    /**
     * Two left-thumb widths, set in onDown and used as the smallest crop width while the left or
     * right edge is dragged.
     */
    private int minCropWidth = 0;
    private int maxLeftMargin = 0;
    private int maxRightEdge = 0;

    /**
     * Local wall-clock seconds: current UTC millis plus the zone's raw offset, divided by 1000.
     * For example, 1,000,000 ms plus a 3,600,000 ms offset gives 4600.
     */
    private long currentTime = (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 1000;
    /**
     * Makes the centering in the 0x101 message run only on the first layout, so later layouts do
     * not undo the user's drag.
     */
    private boolean firstLayout = true;

    private boolean        rangeChanging                     = false;
    private boolean        hasData                           = true;
    /**
     * True shows the total bar with the normal popup; false shows the crop bar with the big popup.
     * The click handlers of those popups flip it.
     */
    private boolean        normalMode = true; //初始状态为普通模式
    /**
     * Static, so one value is shared by every instance of this widget; most touch, layout and
     * popup branches test it.
     */
    public static boolean  bigMode                           = false;  // 是否为裁剪模式
    public boolean         popupEnabled                      = true;
    public boolean         bigPopupEnabled                   = true;
    /**
     * True from ACTION_DOWN until ACTION_UP in onTouchEvent.
     */
    public boolean         touching                          = false;
    public TimeCropSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this view as root attaches the layout's children here, which initViews
        // needs before it can look them up by id.
        inflate(context, R.layout.widget_time_crop_seekbar, this);
        mContext = context;
        initViews();
    }

    /**
     * onLayout sends message 0x101 with a 30 ms delay, so this work runs after layout has given
     * the views their widths.
     */
    WeakOwnerHandler<TimeCropSeekBar> handler = new WeakOwnerHandler<TimeCropSeekBar>(this) {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0x101) { // view布局渲染完成之后执行
                if(firstLayout) {
                    firstLayout = false;
                    // ALIGN_PARENT_LEFT makes leftMargin count from the bar's left edge. Half the
                    // bar width minus half the box width centers the box, for example 1000/2 -
                    // 40/2 = 480.
                    RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) cropSelectLay.getLayoutParams();
                    rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    rp.leftMargin = cropBarLay.getWidth() / 2 - rp.width / 2;
                    cropSelectLay.setLayoutParams(rp);
                    if(!bigMode){
                        int[] location = new int[2];
                        // The window x of the left thumb plus half its width puts the start of
                        // totalAreaViewBig at the thumb's center.
                        cropLeftThumb.getLocationInWindow(location);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) totalAreaViewBig.getLayoutParams();
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        layoutParams.leftMargin = location[0] + cropLeftThumb.getWidth() / 2;
                        totalAreaViewBig.setLayoutParams(layoutParams);

                        VLog.v("TimeCropSeekBar", "totalAraeViewBig0=" + layoutParams.leftMargin);
                    }
                }

                cropScaleView.refreshDurationText();

                // 校验中间时间值，如果超过最大或者最小值，则将中间值复位为最大或者最小值
                if(currentTime + 150L > maxTime) {
                    currentTime = maxTime - 150L;
                }
                if(currentTime - 150L < minTime) {
                    currentTime = minTime + 150L;
                }
                // currentTime is scaled by 1000 before it goes to the crop scale, as in
                // stepCenterTime.
                cropScaleView.setCenterTime(currentTime * 1000);
            }
        };
    };

    private void initViews() {
        totalThumb = findViewById(R.id.total_thumb);
        totalScaleView = (TotalScaleView) findViewById(R.id.total_scale_view);
        cropBarLay = findViewById(R.id.crop_bar_lay);
        cropLeftThumb = findViewById(R.id.crop_left_thumb);
        cropRightThumb = findViewById(R.id.crop_right_thumb);
        cropSelectLay = (RelativeLayout) findViewById(R.id.crop_select_lay);
        cropScaleView = (CropScaleView) findViewById(R.id.crop_scale_view);
        cropAreaView = findViewById(R.id.crop_area_view);
        cropText = (TextView) findViewById(R.id.crop_text);
        cropProgressText = (TextView) findViewById(R.id.crop_progress_text);
        cropProgressView = findViewById(R.id.crop_progress_view);
        selectTimeLine = (ImageView)findViewById(R.id.select_time_line);
        cropTimeTag = (ImageView)findViewById(R.id.corp_time_tag);
        totalAreaView = (ImageView)findViewById(R.id.total_area_view);
        totalAreaViewBig = (ImageView)findViewById(R.id.total_area_view_big);
        totalSeekbarLayout = findViewById(R.id.total_seebar_layout);

        // These links must be set after the lookups above; CropScaleView gets the total scale,
        // this bar, both thumbs, the area and the text view so it can work out the crop times.
        totalScaleView.setThumbView(totalThumb);
        cropScaleView.totalScaleView = totalScaleView;
        cropScaleView.seekBar = this;
        cropScaleView.setLeadingView(cropLeftThumb, cropRightThumb);
        cropScaleView.setCropAreaView(cropAreaView);
        cropScaleView.setCropTextView(cropText);
        
        gestureDetector = new GestureDetector(mContext, this);

        // Runs last, once every view field has been found.
        hideCropViews();
    }

    /**
     * Acts only when bigMode is false. It hides every crop-only element except the left thumb,
     * which stays as the single marker of the normal-mode crop bar.
     */
    private void hideCropViews(){
        if(!bigMode){
            cropText.setVisibility(GONE);
            selectTimeLine.setVisibility(GONE);
            cropTimeTag.setVisibility(GONE);
            cropAreaView.setVisibility(GONE);
            cropProgressView.setVisibility(GONE);
            cropProgressText.setVisibility(GONE);
            cropRightThumb.setVisibility(GONE);
           
            totalAreaView.setVisibility(VISIBLE);
            totalAreaViewBig.setVisibility(VISIBLE);
        }
    }

    /**
     *  设置截取选框到播放视图中央位置
     */
    private void resetCropSelectLayout(){
        // Uses half the screen width, not half the bar width, as the box's left margin.
        // totalAreaViewBig is then moved to start at the left thumb's center.
        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) cropSelectLay.getLayoutParams();
        int half = ScreenUtils.getDisplayMetrics(mContext).widthPixels / 2;
        rp.leftMargin = half;
        cropSelectLay.setLayoutParams(rp);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) totalAreaViewBig.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.leftMargin = half + cropLeftThumb.getWidth() / 2;
        totalAreaViewBig.setLayoutParams(layoutParams);
    }

    /**
     * 显示截取模式下弹出框
     */
    private void showBigCtrlPopup() {
        // With popups disabled nothing changes. With bigPopupEnabled false the method dismisses
        // norCtrlPopup and returns without creating a popup.
        if(!popupEnabled) {
            return;
        }
        if(!bigPopupEnabled) {
            dismissPopup(norCtrlPopup);
            return;
        }
        // The previous popup is dismissed before the field is overwritten, so only one big popup
        // stays on screen.
        dismissPopup(bigCtrlPopup);
        View view = View.inflate(getContext(), R.layout.video_crop_big_ctrl_popupview_layout, null);
        View timeCtrl = view.findViewById(R.id.popuview_time_ctrl);
        bigCtrlPopup = new PopupHelper().showPopup(mContext, cropLeftThumb, view, 5);
        // A tap returns to normal mode: the crop bar is hidden, the total bar is shown, and the
        // normal popup replaces this one.
        timeCtrl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                normalMode = true;
                cropBarLay.setVisibility(View.INVISIBLE);
                totalSeekbarLayout.setVisibility(View.VISIBLE);
                dismissPopup(bigCtrlPopup);
                showNorCtrlPopup();
            }
        });
    }

    /**
     * 显示截取模式下，左侧和右侧时间弹出框
     */
    private void initLeftPopup(){
        // A new view and popup are made on every press; initCropPopups calls this only in bigMode,
        // and ACTION_UP dismisses the result.
        leftTimeView = View.inflate(getContext(), R.layout.video_crop_time_popupview_layout, null);
        leftTimeText = (TextView) leftTimeView.findViewById(R.id.crop_time_tv);
        cropLeftPopup = new PopupHelper().showPopup(mContext, cropLeftThumb, leftTimeView, 2);
        cropLeftPopup.setOutsideTouchable(false);
    }
    
    private void initRightPopup(){
        rightTimeView = View.inflate(getContext(), R.layout.video_crop_time_popupview_layout, null);
        rightTimeText = (TextView) rightTimeView.findViewById(R.id.crop_time_tv);
        cropRightPopup = new PopupHelper().showPopup(mContext, cropRightThumb, rightTimeView, 2);
        cropRightPopup.setOutsideTouchable(false);
    }

    private void initCropPopups() {
        if(bigMode){
            initLeftPopup();
            initRightPopup();
        }
    }

    /**
     * Centers the popup over the thumb and places it 3 px above it. A thumb at screen x 200, 40
     * wide, with content 100 wide gives x = 200 - 30 = 170; a thumb at y 500 with content 60 high
     * gives y = 437.
     */
    private void updatePopupPosition(View thumbView, View contentView, PopupWindow popupWindow) {
        int[] arrayOfInt = new int[2];
        thumbView.getLocationOnScreen(arrayOfInt);
        int i = arrayOfInt[0] - (contentView.getMeasuredWidth() - thumbView.getWidth())/2;
        int j = arrayOfInt[1] - contentView.getMeasuredHeight() - 3;
        popupWindow.update(i, j, popupWindow.getWidth(), popupWindow.getHeight());
    }

    private void dismissPopup(PopupWindow popupWindow) {
        if(popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * The null check covers text views that do not exist until the time popups have been created.
     */
    private void setTimeText(TextView textView, long time) {
        if(textView != null) {
            textView.setText(TimeUtils.formatTime(time, false));
        }
    }

    /**
     * Only in bigMode, the one mode where initCropPopups has created both time popups and their
     * views.
     */
    private void updateCropPopups() {
        if(bigMode){
            updatePopupPosition(cropLeftThumb, leftTimeView, cropLeftPopup);
            setTimeText(leftTimeText, cropScaleView.getCropLeftTime());
            updatePopupPosition(cropRightThumb, rightTimeView, cropRightPopup);
            setTimeText(rightTimeText, cropScaleView.getCropRightTime());
        }
    }
    
    /**
     * 获取滑动区域的时间
     */
    public long progressToTime(int progress) {
        return totalScaleView.getTimeByPos(progress);
    }

    /**
     * Same as the two-argument form with useCache false.
     */
    public VideoItem toCropRange(Device device) {
        return cropScaleView.buildCropTask(device, false);
    }

    public VideoItem toCropRange(Device device, boolean useCache) {
        return cropScaleView.buildCropTask(device, useCache);
    }

    /**
     * Closes only the two control popups; the left and right time popups are closed on ACTION_UP.
     */
    public void dismissPopups() {
        dismissPopup(norCtrlPopup);
        dismissPopup(bigCtrlPopup);
    }

    //秒
    public long progressToTimeMs(int progress) {
        return totalScaleView.getTimeByPos(progress);//unit:second
    }
    
    /**
     * Mirrors showBigCtrlPopup, but anchors on the total thumb and its tap switches to crop mode
     * instead.
     */
    public void showNorCtrlPopup() {
        if(!popupEnabled) {
            return;
        }
        if(!bigPopupEnabled) {
            dismissPopup(norCtrlPopup);
            return;
        }

        dismissPopup(norCtrlPopup);
        View view = View.inflate(getContext(), R.layout.video_crop_nor_ctrl_popupview_layout, null);
        View timeCtrl = view.findViewById(R.id.popuview_time_ctrl);
        norCtrlPopup = new PopupHelper().showPopup(mContext, totalThumb, view, 5);
        timeCtrl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                normalMode = false;
                // 裁剪栏初始化时隐藏起来，当用户选择裁剪方式时显示
                resetCropSelectLayout();
                cropBarLay.setVisibility(View.VISIBLE);
                totalSeekbarLayout.setVisibility(View.INVISIBLE);
                dismissPopup(norCtrlPopup);
                showBigCtrlPopup();
            }
        });
    }

    public long getCurrentTime() {
        return totalScaleView.getCurrentTime();
    }

    public int getMax() {
        return totalScaleView.getMax();
    }

    public int getProgress() {
        return totalScaleView.getProgress();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Each hit test gives a 12 dp expansion to isTouchInsideExpanded. The checks run in a
        // fixed order: the total thumb first, so a press on it starts a drag from where it is,
        // then the total scale, then the crop scale, else idle. Both total checks require the
        // total layout to be visible, so in crop mode presses fall through to the crop check.
        int shiftPx = ScreenUtils.dpToPx(mContext, 12.0F);
        if(TouchUtils.isTouchInsideExpanded(totalThumb, e, shiftPx, 0) && totalSeekbarLayout.getVisibility() == VISIBLE) {
            dragState = DragState.total;
            dragLayoutParams = (RelativeLayout.LayoutParams) totalThumb.getLayoutParams();
            // Dragging starts from the thumb's current margin; onScroll subtracts each scroll
            // distance from it.
            this.dragStartLeft = dragLayoutParams.leftMargin;
            this.maxLeftMargin = totalScaleView.getMax();

            if (seekListener != null)
                seekListener.onSeekStart(TimeCropSeekBar.this);
        } else if(TouchUtils.isTouchInsideExpanded(totalScaleView, e, shiftPx, 0) && totalSeekbarLayout.getVisibility() == VISIBLE) {
            // Tap to jump: the x inside this view is clamped to [0, getMax()]. For example -5
            // becomes 0, and 900 with a max of 800 becomes 800.
            dragStartLeft = (int) e.getX();
            dragStartLeft = dragStartLeft < 0 ? 0 : dragStartLeft;
            maxLeftMargin = totalScaleView.getMax();
            dragStartLeft = dragStartLeft <= maxLeftMargin ? dragStartLeft : maxLeftMargin;
            dragLayoutParams = (RelativeLayout.LayoutParams) totalThumb.getLayoutParams();
            VLog.v("TimeCropSeekBar", "before click rlp.leftMargin = " + dragLayoutParams.leftMargin);
            dragLayoutParams.leftMargin = dragStartLeft;
            VLog.v("TimeCropSeekBar", "after click rlp.leftMargin = " + dragLayoutParams.leftMargin);
            totalThumb.setLayoutParams(dragLayoutParams);
            dragState = DragState.total;

            if(seekListener != null) {
                // Reports the pixel position as progress, with fromUser true.
                seekListener.onProgressChanged(TimeCropSeekBar.this, dragStartLeft, true);
            }

            if(!bigMode){
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) totalAreaView.getLayoutParams();
                // Keeps totalAreaView starting at the thumb's center.
                layoutParams.leftMargin = dragLayoutParams.leftMargin + totalThumb.getWidth() / 2;
                totalAreaView.setLayoutParams(layoutParams);
            }

        } else if(TouchUtils.isTouchInsideExpanded(cropScaleView, e, shiftPx, 0)){
            // Tells ACTION_UP to send onRangeChanging once for this gesture.
            this.rangeChanging = true;
            dragLayoutParams = (RelativeLayout.LayoutParams) cropSelectLay.getLayoutParams();
            this.dragStartLeft = dragLayoutParams.leftMargin;
            this.dragStartWidth = dragLayoutParams.width;
            // Saves the box geometry at press time: right edge, minimum width and the crop scale's
            // width as the farthest right edge.
            this.cropRightEdge = dragStartLeft + dragStartWidth;
            this.minCropWidth = cropLeftThumb.getWidth() * 2;
            this.maxRightEdge = cropScaleView.getWidth();

            // The thumbs are tested before the box body, so a press near a thumb resizes the box
            // instead of moving it.
            if(TouchUtils.isTouchInsideExpanded(cropLeftThumb, e, shiftPx, 0)) {
                this.dragState = DragState.left;
            } else if(TouchUtils.isTouchInsideExpanded(cropRightThumb, e, shiftPx, 0)) {
                this.dragState = DragState.right;
            } else {
                this.dragState = DragState.crop;
                //对于普通控制模式，实现点击区域滑动片到点击点
                if(!bigMode){
                    dragStartLeft = (int) e.getX();
                    dragStartLeft = dragStartLeft < 0 ? 0 : dragStartLeft;
                    maxLeftMargin = totalScaleView.getMax();
                    dragStartLeft = dragStartLeft <= maxLeftMargin ? dragStartLeft : maxLeftMargin;
                    dragLayoutParams = (RelativeLayout.LayoutParams) cropSelectLay.getLayoutParams();
                    dragLayoutParams.leftMargin = dragStartLeft;
                    cropSelectLay.setLayoutParams(dragLayoutParams);
                    dragState = DragState.left;
                    
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) totalAreaViewBig.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.leftMargin = dragLayoutParams.leftMargin + cropLeftThumb.getWidth() / 2;
                    totalAreaViewBig.setLayoutParams(layoutParams);

                    updateCropPopups();
                    if(rangeListener != null) {
                        long leftTime = cropScaleView.getCropLeftTime();
                        // Passes -1 in place of the right time, as every left-edge report in this
                        // class does.
                        rangeListener.onRangeSeeking(TimeCropSeekBar.this, leftTime, -1, true);
                    }
                }
            }

            // Creates the time popups (bigMode only) before updateCropPopups positions and fills
            // them.
            initCropPopups();
            updateCropPopups();

            // Sent on every press inside the crop scale, with both current crop times.
            if(rangeListener != null) {
                long leftTime = cropScaleView.getCropLeftTime();
                long rightTime = cropScaleView.getCropRightTime();
                rangeListener.onRangeChanged(TimeCropSeekBar.this, leftTime, rightTime);
            }
        } else {
            dragState = DragState.idle;
        }
        // Returning false here does not lose the gesture, because onTouchEvent itself returns true
        // for ACTION_DOWN.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Insets the crop area and progress views by half a thumb width on each side, so they run
        // between the two thumb centers.
        if(changed) {
            RelativeLayout.LayoutParams rlp1 = (RelativeLayout.LayoutParams) cropAreaView.getLayoutParams();
            rlp1.leftMargin = cropLeftThumb.getWidth() / 2;
            rlp1.rightMargin = cropLeftThumb.getWidth() / 2;
            cropAreaView.setLayoutParams(rlp1);
            
            RelativeLayout.LayoutParams rlp2 = (RelativeLayout.LayoutParams) cropProgressView.getLayoutParams();
            rlp2.leftMargin = cropLeftThumb.getWidth() / 2;
            rlp2.rightMargin = cropLeftThumb.getWidth() / 2;
            cropProgressView.setLayoutParams(rlp2);
        }
        // Removing before sending merges layout passes that come close together, so only one 0x101
        // message runs, 30 ms after the last one.
        handler.removeMessages(0x101);
        handler.sendEmptyMessageDelayed(0x101,30L);
    }

    @Override
    public void onLongPress(MotionEvent arg0) {
    }

    @SuppressWarnings("unused")
    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        // Does nothing without a drag target or while setSeekEnable(false) is in force.
        if(dragState == DragState.idle || !seekEnabled){
            return false;
        }

        // The scroll distance is the previous x minus the current x, so subtracting it follows the
        // finger: a 10 px move to the right gives -10 and adds 10 to the margin. Rounding keeps
        // the int casts below whole.
        arg2 = Math.round(arg2);
        if(dragState == DragState.total) {
            // Only the local copy is clamped to [0, maxLeftMargin]. After passing an end, the
            // finger must come back past that point before the thumb moves again.
            dragStartLeft = (int) (dragStartLeft - arg2);
            int leftMargin = dragStartLeft;
            if (leftMargin < 0) {
                leftMargin = 0;
            }
            if (leftMargin > maxLeftMargin) {
                leftMargin = maxLeftMargin;
            }

            dragLayoutParams.leftMargin = leftMargin;
            totalThumb.setLayoutParams(dragLayoutParams);
            if (seekListener != null) {
                seekListener.onProgressChanged(TimeCropSeekBar.this, leftMargin, true);
            }

            if(!bigMode){
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) totalAreaView
                        .getLayoutParams();
                layoutParams.leftMargin = leftMargin + totalThumb.getWidth() / 2;
                totalAreaView.setLayoutParams(layoutParams);
            }
        } else if(dragState == DragState.crop && bigMode) {
            dragStartLeft = (int) (dragStartLeft - arg2);
            int startLeft = dragStartLeft;
            if (startLeft < 0) {
                startLeft = 0;
            }

            int maxLeftMargin = this.maxRightEdge - dragStartWidth;
            int leftMargin = startLeft > maxLeftMargin ? maxLeftMargin : startLeft;
            dragLayoutParams.leftMargin = leftMargin;
            cropSelectLay.setLayoutParams(dragLayoutParams);

            updateCropPopups();
            if(rangeListener == null) {
                return false;
            }
            
            long leftTime = cropScaleView.getCropLeftTime();
            rangeListener.onRangeSeeking(TimeCropSeekBar.this, leftTime, -1, true);
        } else if(dragState == DragState.left) {
            // Moving the left thumb left gives a positive distance and widens the box. In bigMode
            // a width below the minimum is pinned: with cropRightEdge 600 and a 30 px thumb, the
            // width becomes 60 and the margin 540, so the right edge stays put.
            dragStartWidth = (int) (dragStartWidth + arg2);
            if(dragStartWidth < minCropWidth && bigMode){
                dragLayoutParams.width = minCropWidth;
                int leftMargin = cropRightEdge - minCropWidth;
                dragLayoutParams.leftMargin = leftMargin;
                dragStartLeft = (int) (dragStartLeft - arg2);
            } else {
                dragLayoutParams.width = dragStartWidth;
                dragStartLeft = (int) (dragStartLeft - arg2);
                dragLayoutParams.leftMargin = dragStartLeft;

                // Past the left edge the overshoot is taken off the width and the margin becomes
                // 0: a left of -20 with width 220 gives width 200.
                if (dragStartLeft < 0) {
                    dragLayoutParams.width = dragStartWidth + dragStartLeft;
                    dragLayoutParams.leftMargin = 0;
                } else {
                    // In normal mode the left edge may go no further right than one thumb width
                    // from the right end.
                    if(dragStartLeft > maxRightEdge - cropLeftThumb.getWidth() && !bigMode){
                        dragLayoutParams.leftMargin = maxRightEdge - cropLeftThumb.getWidth();
                    }
                }

                // In normal mode the box is never narrower than one thumb.
                if(dragLayoutParams.width < cropLeftThumb.getWidth() && !bigMode){
                    dragLayoutParams.width = cropLeftThumb.getWidth();
                }
            }
            cropSelectLay.setLayoutParams(dragLayoutParams);
            
            // In normal mode totalAreaViewBig starts at the left thumb's center wherever the box
            // moves.
            if(!bigMode){
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) totalAreaViewBig.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.leftMargin = dragLayoutParams.leftMargin + cropLeftThumb.getWidth() / 2;
                totalAreaViewBig.setLayoutParams(layoutParams);
            }

            updateCropPopups();
            if (rangeListener == null) {
                return false;
            }
            
            long leftTime = cropScaleView.getCropLeftTime();
            rangeListener.onRangeSeeking(TimeCropSeekBar.this, leftTime, -1, true);
        } else if(dragState == DragState.right) {
            // Moving the right thumb right gives a negative distance and widens the box. The width
            // is at least minCropWidth and at most maxRightEdge minus the margin: a margin of 700
            // with edge 1000 caps a width of 350 at 300.
            dragStartWidth = (int) (dragStartWidth - arg2);
            if(dragStartWidth < minCropWidth) {
                dragLayoutParams.width = minCropWidth;
            } else {
                int maxWidth = maxRightEdge - dragLayoutParams.leftMargin;
                dragLayoutParams.width = dragStartWidth + dragLayoutParams.leftMargin > maxRightEdge ? maxWidth : dragStartWidth;
            }
            cropSelectLay.setLayoutParams(dragLayoutParams);
            updateCropPopups();
            if(rangeListener == null) {
                return false;
            }

            long rightTime = cropScaleView.getCropRightTime();
            // Passes -1 in place of the left time, since only the right edge moved.
            rangeListener.onRangeSeeking(TimeCropSeekBar.this, -1, rightTime, true);
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true on ACTION_DOWN keeps the later events of the gesture coming to this view.
        // In normal mode the down x is saved for edge stepping and the control popups are closed
        // while dragging.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            this.touching = true;
            if(!bigMode){
                touchDownX  = event.getX();
                dismissPopups();
            }
            gestureDetector.onTouchEvent(event);
            return true;
        } else if(event.getAction() == MotionEvent.ACTION_MOVE){
            // the layout params are only known after a press on one of the bars
            if (!bigMode && dragLayoutParams != null) {
                if(dragLayoutParams.leftMargin == 0 && !bigMode && event.getX() - touchDownX < 0){
                    stepCenterTime(false);
                } else if(dragLayoutParams.leftMargin >= maxRightEdge - cropLeftThumb.getWidth() && !bigMode && event.getX() - touchDownX >= 0){
                    stepCenterTime(true);
                }
            }
        }
        
        // On release the time popups close and onRangeChanging reports the final crop times once.
        // In normal mode the control popup for the current mode comes back.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            this.touching = false;
            dismissPopup(cropLeftPopup);
            dismissPopup(cropRightPopup);
            if(rangeChanging && rangeListener != null){
                rangeChanging = false;
                long leftTime = cropScaleView.getCropLeftTime();
                long rightTime = cropScaleView.getCropRightTime();
                rangeListener.onRangeChanging(TimeCropSeekBar.this, leftTime, rightTime);
            }

            if(!bigMode){
                //弹出默认框
                if (normalMode) {
                    showNorCtrlPopup();
                } else {
                    showBigCtrlPopup();
                }
            }
        }
        // Every event other than ACTION_DOWN reaches the detector here, which drives onScroll.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * x of the last ACTION_DOWN, recorded only when bigMode is false.
     */
    private float  touchDownX;
    /**
     * Steps 60 units and refuses any step that would cross minTime or maxTime. The 150-unit room
     * clamp follows: with min 0 and max 1000, a forward step from 840 gives 900, which is then
     * clamped to 850. Both the crop scale and the total bar are then moved to the new time.
     */
    private void stepCenterTime(boolean isForward){
        if(isForward) {
            if(currentTime + 60 <= maxTime) {
                currentTime += 60;
            } else {
                return;
            }
        } else {
            if(currentTime - 60 >= minTime) {
                currentTime -= 60;
            } else {
                return;
            }
        }

        if(currentTime + 150L > maxTime) {
            currentTime = maxTime - 150L;
        }

        if(currentTime - 150L < minTime) {
            currentTime = minTime + 150L;
        }

        cropScaleView.setCenterTime(currentTime * 1000);
        setProgressByTime(currentTime);
    }

    /**
     * Clamps the percent to 0..100 and sets the progress width by integer math: an area 333 px
     * wide at 50 percent gives 166.
     */
    public void setCropProgress(int percent) {
        if (percent > 100) {
            percent = 100;
        } else if(percent < 0){
            percent = 0;
        }
        ViewGroup.LayoutParams cropProgressViewLp = cropProgressView.getLayoutParams();
        int cropAreaViewWidth = cropAreaView.getWidth();
        cropProgressViewLp.width = cropAreaViewWidth * percent / 100;
        cropProgressView.setLayoutParams(cropProgressViewLp);
    }
    
    public void setCropProgressText(String text) {
        // A null text shows as empty.
        if(text == null)
            text  = "";
        cropProgressText.setText(text);
    }
    
    public void setCropScaleVisibility(int visibility) {
        cropBarLay.setVisibility(visibility);
        // Any state other than VISIBLE hides the crop text with GONE, so it takes no space even
        // when the bar is only INVISIBLE.
        int visibilityText = visibility == View.VISIBLE ? visibility : View.GONE; 
        cropText.setVisibility(visibilityText);
    }

    public void setDataSource(List<PlaybackFileInfo> dataList) {
        // An empty list disables the view and returns early, leaving the earlier scale data and
        // the minTime and maxTime bounds unchanged.
        if(dataList.size() > 0) {
            this.setEnabled(true);
        }
        else {
            this.setEnabled(false);
            return;
        }

        this.totalScaleView.setDataSource(dataList);

        if(hasData) {
            hasData = false;
        }

        if(!dataList.isEmpty()) {
            // The bounds come from the first and last items, so the list must be in time order for
            // them to span all of it.
            minTime = dataList.get(0).startTime;
        }
        if(!dataList.isEmpty()) {
            maxTime = dataList.get(dataList.size() - 1).endTime;
        }
    }

    /**
     * @param cropSelectLayWidth 截取控制条宽度
     */
    void setDefaultCropSelectlay(int cropSelectLayWidth) {
        // In normal mode the box gets width 0 plus one thumb width, so it is just the left thumb.
        // In bigMode the given width is widened by a thumb: 200 + 30 = 230. The inner views are
        // inset by half a thumb on each side.
        int width = cropSelectLayWidth;
        if(!bigMode){
            width = 0;
        }
        int leftThumbWidth = cropLeftThumb.getWidth(); 
        RelativeLayout.LayoutParams cropSelectLayRp = (RelativeLayout.LayoutParams) cropSelectLay.getLayoutParams();
        cropSelectLayRp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        cropSelectLayRp.width = width + leftThumbWidth;
        cropSelectLayRp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        cropSelectLay.setLayoutParams(cropSelectLayRp);

        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) cropAreaView.getLayoutParams();
        rp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        rp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        rp.leftMargin = leftThumbWidth / 2;
        rp.rightMargin = leftThumbWidth / 2;
        cropAreaView.setLayoutParams(rp);
        
        RelativeLayout.LayoutParams rp2 = (RelativeLayout.LayoutParams) cropProgressView.getLayoutParams();
        rp2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        rp2.height = ViewGroup.LayoutParams.MATCH_PARENT;
        rp2.leftMargin = leftThumbWidth / 2;
        rp2.rightMargin = leftThumbWidth / 2;
        cropProgressView.setLayoutParams(rp2);

    }

    /**
     * idle ignores scrolls; total moves the total thumb; crop moves the whole box; left and right
     * move one edge of the box.
     */
    private enum DragState {
        idle, total, crop, left, right
    }

    public void setOnRangeSeekListener(RangeSeekListener listener) {
        rangeListener = listener;
    }

    /**
     * onRangeSeeking is sent during scrolls with -1 for the side that did not move; onRangeChanged
     * is sent on a press in the crop scale; onRangeChanging is sent once on release.
     */
    public interface RangeSeekListener {
        void onRangeSeeking(TimeCropSeekBar seekBar, long leftTime, long rightTime, boolean changing);
        void onRangeChanging(TimeCropSeekBar seekBar, long leftTime, long rightTime);
        void onRangeChanged(TimeCropSeekBar seekBar, long leftTime, long rightTime);
    }

    public void setOnSeekListener(SeekListener listener) {
        seekListener = listener;
    }

    public interface SeekListener {
        void onProgressChanged(TimeCropSeekBar seekBar, int progress, boolean fromUser);
        void onSeekStart(TimeCropSeekBar seekBar);
    }

    /**
     * The listener hears about each call exactly once with fromUser false: before the scale is
     * updated when the value is repeated, after it when the value is new. In normal mode
     * totalAreaView is then moved to the thumb's current center.
     */
    public void setProgress(int pro) {
        VLog.v("TimeCropSeekBar", "progress=" + pro);
        boolean unchanged = this.progress == pro;
        if(unchanged) {
            if(seekListener != null) {
                seekListener.onProgressChanged(TimeCropSeekBar.this, pro, false);
            }
        }

        this.progress = pro;
        this.totalScaleView.setProgress(this.progress);
        
        if (seekListener != null && !unchanged) {
            seekListener.onProgressChanged(TimeCropSeekBar.this, pro, false);
        }

        if (!bigMode) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) totalThumb
                    .getLayoutParams();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) totalAreaView
                    .getLayoutParams();
            layoutParams.leftMargin = rlp.leftMargin + totalThumb.getWidth() / 2;
            totalAreaView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Time 0 or below maps to position 0, and time at or above Integer.MAX_VALUE maps to the max.
     * Any other time goes through getPosByTime. currentTime is updated in every branch so later
     * steps start from it.
     */
    public void setProgressByTime(long time) {
        VLog.v("TimeCropSeekBar", "setProgressByTime=" + time);
        if (time <= 0) {
            currentTime = totalScaleView.getTimeByPos(0);
            setProgress(0);
        } else if (time >= Integer.MAX_VALUE) {
            currentTime = totalScaleView.getTimeByPos(totalScaleView.getMax());
            setProgress(totalScaleView.getMax());
        } else {
            currentTime = time;
            setProgress(totalScaleView.getPosByTime(currentTime));
        }
    }

    public void setVisibilityNotPopup() {
        // Calling the superclass skips this class's override, so the view is shown without
        // bringing up a control popup.
        super.setVisibility(VISIBLE);
        dismissPopups();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Showing the view brings up the popup that matches the current mode and closes the other.
        // Hiding it in normal mode resets to the total bar and closes both popups.
        if (visibility == VISIBLE) {
            if (!bigMode) {
                if(normalMode) {
                    showNorCtrlPopup();
                    dismissPopup(bigCtrlPopup);
                } else {
                    showBigCtrlPopup();
                    dismissPopup(norCtrlPopup);
                }
            }
            return;
        }
        if ((visibility == View.GONE && !bigMode)  || (visibility == View.INVISIBLE && !bigMode)) {
            // 裁剪栏初始化时隐藏起来，当用户选择裁剪方式时显示
            normalMode = true;
            cropBarLay.setVisibility(View.INVISIBLE);
            totalSeekbarLayout.setVisibility(View.VISIBLE);

            dismissPopups();
        }
    }

    public void setcropSelectlayVisiable(boolean visiable){
        if (cropSelectLay != null) {
            cropSelectLay.setVisibility(visiable ? VISIBLE : INVISIBLE);
        }
    }

    public void settotalThumbVisiable(boolean visiable){
        if (totalThumb != null) {
            totalThumb.setVisibility(visiable ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * When false, onScroll returns at once, though presses still run onDown.
     */
    public void setSeekEnable(boolean enable) {
        seekEnabled = enable;
    }

    /**
     * Puts the thumb at the screen width minus its width and the edge offset, and starts
     * totalAreaView at the thumb's center. A width of 1080 with a 40 px thumb and an offset of 20
     * gives 1020 and 1040.
     */
    public void setProgressMax(boolean flag) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) totalAreaView
                .getLayoutParams();
        layoutParams.leftMargin = ScreenUtils.getDisplayMetrics(mContext).widthPixels - totalThumb.getWidth() / 2
                - ScreenUtils.getEdgeOffset(mContext, flag);
        totalAreaView.setLayoutParams(layoutParams);
        RelativeLayout.LayoutParams rlp1 = (RelativeLayout.LayoutParams) totalThumb
                .getLayoutParams();
        rlp1.leftMargin = ScreenUtils.getDisplayMetrics(mContext).widthPixels - totalThumb.getWidth()
                - ScreenUtils.getEdgeOffset(mContext, flag);
        totalThumb.setLayoutParams(rlp1);
    }

}
