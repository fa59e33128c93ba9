/*
 * A cover-frame picker that lays ten square video thumbnails across the screen width and lets the
 * user drag a selection block along them to choose a moment in the video. Touches go through
 * onTouchEvent into a GestureDetector: onDown decides whether the block was hit, and onScroll
 * moves it, clamps it to the strip, turns its centre into progressRatio and, at most every 40 ms,
 * reports the time to the SeekListener. setVideo stores the duration and then calls
 * fillVideoThumbs, which extracts frames in the background and appends them to the strip, either
 * from extractor callbacks or in onPostExecute. The strip edges sStartX and sEndX are static, so
 * every instance shares the values from the most recently constructed one.
 */
package com.bririrex.app.ui.widget.seekbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.video.VideoLib;

import java.util.ArrayList;
import java.util.List;

import app.core.AppServices;
import app.events.StatsReporter;
import app.events.VideoOperator;
import app.welneria.ScreenUtils;
import app.welneria.TouchUtils;
import app.ui3.WeakOwnerHandler;

public class VideoCoverSelSeekBar extends LinearLayout implements GestureDetector.OnGestureListener {

    /**
     * Callbacks from touch handling: onSeekStart on every ACTION_DOWN, even outside the block;
     * onSeekProgress at most once per 40 ms while the block is dragged, always with fromUser true
     * here; onSeekEnd on ACTION_UP, only when a listener is set.
     */
    public interface SeekListener {
        void onSeekStart(VideoCoverSelSeekBar seekBar);

        void onSeekProgress(VideoCoverSelSeekBar seekBar, long progressTime, boolean fromUser);

        void onSeekEnd(VideoCoverSelSeekBar seekBar);
    }

    /**
     * Only idle and select are ever assigned in this class.
     */
    private enum SeekState {
        idle, total, crop, left, right, select
    }

    /**
     * Stays null until the first onDown; onScroll then matches neither idle nor select and does
     * nothing.
     */
    private SeekState seekState;
    private boolean seekEnabled = true;
    private GestureDetector gestureDetector;
    private SeekListener seekListener;
    private DisplayMetrics displayMetrics;
    private ViewGroup.LayoutParams coverScaleParams;
    private RelativeLayout.LayoutParams coverBlockParams = null;
    private LinearLayout coverThumbnailLayout;
    private RelativeLayout coverBlockView;
    private View coverSelView;
    private TextView selectTimeView;
    private Context context;
    private int thumbnailWidth, // 缩略图的宽高
            thumbnailHeight;
    private static int sStartX, // 缩略图区域左边的绝对x
            sEndX; // 缩略图区域右边的绝对x
    private int currentX = 0;// 当前选择块中心的绝对x
    private int touchSlop, touchSlopY;
    private long videoTime; // 视频时长
    /**
     * Kept in 0..1 because currentX is clamped to the strip. It is not reset by setVideo, so a new
     * video starts at the previous position.
     */
    private float progressRatio = 0;// 当前绝对x占总宽度的百分比
    private LinearLayout.LayoutParams thumbnailLayoutParams;
    private long lastUpdateTime;
    private ProgressBar waitProgress;
    private StatsReporter progressListener;

    /**
     * Lets the anonymous updateRunnable pass the seek bar itself, since this inside it refers to
     * the Runnable.
     */
    private VideoCoverSelSeekBar self;

    public VideoCoverSelSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this as the root attaches the layout's children to this LinearLayout,
        // which initViews relies on in its findViewById calls.
        LayoutInflater.from(context).inflate(R.layout.widget_video_setting_cover_seekbar, this);
        this.context = context;
        self = this;

        initViews();
    }

    /**
     * Example: videoTime 60000 ms and ratio 0.25 give 15000 ms, which TimeUtils formats. A
     * negative duration is logged and leaves the text unchanged.
     */
    private void updateTimeText(float ratio) {
        if (videoTime < 0) {
            VLog.e("VideoCoverSelSeekBar", "videoTime < 0");
            return;
        }
        long progressTime = (long) (videoTime * ratio);
        selectTimeView.setText(TimeUtils.generateTime(progressTime));
    }

    private void initViews() {
        coverSelView = findViewById(R.id.cover_sel_ly);
        coverBlockView = (RelativeLayout) findViewById(R.id.cover_block_view);
        coverBlockParams = (RelativeLayout.LayoutParams) coverBlockView.getLayoutParams();
        coverThumbnailLayout = (LinearLayout) findViewById(R.id.cover_scale_view);
        selectTimeView = (TextView) findViewById(R.id.select_time_tv);

        displayMetrics = ScreenUtils.getDisplayMetrics(getContext());
        coverScaleParams = coverThumbnailLayout.getLayoutParams();
        // Example: 1080 px wide at density 3 gives padding 84 and width (1080-84)/10 = 99. The
        // strip is then 990 wide and 99+30 = 129 high, sStartX is (1080-990)/2 = 45 and sEndX is
        // 1035, so the integer remainder is split evenly on both sides.
        int padding = 2 * ScreenUtils.dp2px(getContext(), 14);
        int width = (displayMetrics.widthPixels - padding) / 10;
        thumbnailWidth = width;
        thumbnailHeight = width;
        coverScaleParams.width = thumbnailWidth * 10;
        coverScaleParams.height = thumbnailHeight + ScreenUtils.dp2px(getContext(), 5) * 2;
        coverThumbnailLayout.setLayoutParams(coverScaleParams);
        sStartX = (displayMetrics.widthPixels - coverScaleParams.width) / 2;
        sEndX = sStartX + coverScaleParams.width;

        // Runs once, removing itself, after the block has a real width, so the block can be
        // centred on progressRatio. With ratio 0 and a 60 px block, leftMargin = 45 - 30 = 15.
        coverBlockView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                coverBlockView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                coverBlockParams.leftMargin = (int) (sStartX + coverScaleParams.width * progressRatio
                        - coverBlockView.getWidth() / 2);
                coverBlockView.setLayoutParams(coverBlockParams);
            }
        });
        gestureDetector = new GestureDetector(context, this);
        VideoLib.getInstance();
        thumbnailLayoutParams = new LinearLayout.LayoutParams(thumbnailWidth, thumbnailHeight);
        waitProgress = findViewById(R.id.wait_progress);
    }

    /**
     * Carries updateRunnable and the delayed 257 message from onLayout; its handleMessage acts on
     * no message code.
     */
    WeakOwnerHandler<VideoCoverSelSeekBar> uiHandler = new WeakOwnerHandler<VideoCoverSelSeekBar>(this) {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                default:
                    break;
            }
        };
    };
    /**
     * Reads progressRatio when it runs, not when it was posted, so it reports the latest position.
     * The reported time is ratio × videoTime in milliseconds.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimeText(progressRatio);
            if (null != seekListener) {
                seekListener.onSeekProgress(self, (long) (progressRatio * videoTime), true);
            }
        }
    };

    /**
     * An empty path returns at once, before the old thumbnails are cleared. Otherwise seeking
     * stays disabled and the spinner shown until onPostExecute.
     */
    private void fillVideoThumbs(String videoFilePath) {
        if (TextUtils.isEmpty(videoFilePath)) return;

        coverThumbnailLayout.removeAllViews();
        waitProgress.setVisibility(VISIBLE);
        setSeekEnable(false);

        final String path = videoFilePath;
        // 记录缩略图是否已就绪
        final boolean[] ready = new boolean[] { false };

        SystemUtils.asyncTaskExec(new AsyncTask<Object, Boolean, List<Bitmap>>() {
            @Override
            protected List<Bitmap> doInBackground(Object... params) {
                VLog.v("VideoCoverSelSeekBar", "fillVedioThumb begin "+System.currentTimeMillis());
                List<Bitmap> list = new ArrayList<Bitmap>();
                // 取图间隔：时长(秒)的十分之一
                float frameSpan = ((int) (videoTime / 1000)) / 10f;
                // Only onEvent acts. It dispatches on the payload type: a Bitmap is added
                // directly, a String is decoded by addVideoThumb, and a List is cast to
                // ArrayList<Bitmap> and added one by one, with a 100 ms sleep on the callback's
                // thread before each.
                progressListener = new StatsReporter() {
                    @Override
                    public void onFinish(String uri) {
                    }

                    @Override
                    public void onProgress(String uri, int progress, long offset, long length, Object obj) {
                    }

                    @Override
                    public void onEvent(String uri, int event, Object obj) {
                        VLog.v("VideoCoverSelSeekBar", "onProgressChanged obj = " + obj);
                        if (obj != null) {
                            if (obj instanceof Bitmap) {
                                addThumbnail((Bitmap) obj);
                            }
                            if (obj instanceof String) {
                                addVideoThumb((String) obj);
                            }
                            if (obj instanceof List){
                                VLog.v("VideoCoverSelSeekBar", "get bitmap list");
                                ArrayList<Bitmap> bitmapsList = (ArrayList<Bitmap>)obj;
                                for (Bitmap bitmap : bitmapsList) {
                                    VLog.v("VideoCoverSelSeekBar", "add one thumb");
                                    try {
                                        Thread.sleep(100);
                                    } catch (Exception e) {
                                    }
                                    addThumbnail(bitmap);
                                }
                            }
                        }
                    }

                    @Override
                    public boolean isEnabled() {
                        return false;
                    }

                    @Override
                    public void onPause(String uri) {
                    }

                    @Override
                    public void onError(String uri) {
                    }

                    @Override
                    public void onStart(String uri) {
                    }

					@Override
					public void onRecord(String uri, String path, String errMsg) {
					}
                };
                // 优先直接从视频提取缩略图
                boolean extractMp4 = VideoOperator.isMcLibSupported(path);
				// When the library supports the file, frames arrive through progressListener.
				// ready is set and null is returned so onPostExecute adds nothing itself. If
				// extraction throws, the image-file route below is tried.
				if (extractMp4) {
					try {
						VideoOperator.extractBitmapsFromVideo(frameSpan, path, progressListener);
						ready[0] = true;
						return null;
					} catch (Exception e) {
						VLog.e("VideoCoverSelSeekBar", e);
					}
				}

                // Images from an earlier extraction are reused only when there are at least ten.
                // After a fresh extraction ready stays false, so onPostExecute still runs its
                // stop-and-thumbnail calls.
                String[] pathList = VideoOperator.getExtractedImgPaths(path);
                ready[0] = null == pathList ? false : pathList.length >= 10;
                if (!ready[0]) {
                    pathList = null;
                    try {
                        pathList = VideoOperator.extractImgsFromVideo(frameSpan, path, null, progressListener);
                    } catch (Exception e) {
                        VLog.e("VideoCoverSelSeekBar", e);
                    }
                }

                // 失败
                if (pathList == null) {
                    // A null path list yields an empty list, so onPostExecute adds no thumbnails.
                    return list;
                }
                // Takes at most ten .jpeg files in array order, skipping any whose name contains
                // "_temp_cover.jpeg", and decodes each at thumbnail size.
                for (int i = 0; i < pathList.length && list.size() < 10; i++) {

                    if (pathList[i].endsWith(".jpeg") && pathList[i].indexOf("_temp_cover.jpeg") == -1) {
                        list.add(ImgUtils.getImageThumbnail(pathList[i], getThumbnailWidth(), getThubmnailHeight()));
                    }
                }
                VLog.v("VideoCoverSelSeekBar", "fillVedioThumb end "+System.currentTimeMillis());
                return list;

            }

            @Override
            protected void onPostExecute(List<Bitmap> result) {
                // Runs on the main thread. The spinner is hidden and seeking re-enabled whatever
                // the outcome.
                waitProgress.setVisibility(GONE);
                setSeekEnable(true);
                if (!ready[0]) {
                    VideoOperator.stopExtractImgs();
                    AppServices.getInstance().videoOperator.getVideoThumbAsync(2, path, null, null);
                }
                // Null here means the bitmap route already delivered frames through the callbacks.
                if (result == null) {
                    return;
                }
                // Each sleep blocks the calling main thread for 100 ms, so ten thumbnails hold it
                // for about one second.
                for (int i = 0; i < result.size(); i++) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        VLog.e("VideoCoverSelSeekBar", "避免太快在主线程睡了0.1S，睡的时候Exception");
                    }

                    addThumbnail(result.get(i));
                }

            }

        });
    }

    /**
     * A null bitmap is logged and dropped. So is any bitmap while the view is not shown or its
     * layout fields are unset. The ImageView is built and appended inside a Runnable posted to
     * AppServices' handler rather than on the calling thread, and all thumbnails share the single
     * thumbnailLayoutParams instance.
     */
    public void addThumbnail(final Bitmap bitmap) {
            if (bitmap == null){
                VLog.v("VideoCoverSelSeekBar","thumBit==NULL");
                return;
            }
            if (coverThumbnailLayout != null && thumbnailLayoutParams != null && isShown()) {
                AppServices.getInstance().handler.post(new Runnable() {

                    @Override
                    public void run() {
                        final ImageView imageView = new ImageView(getContext());
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setImageBitmap(bitmap);
                        coverThumbnailLayout.addView(imageView, thumbnailLayoutParams);
                    }
                });
            }
    };
	/**
	 * Decodes the image file at thumbnail size in the background and appends it in onPostExecute.
	 * Unlike addThumbnail, it does not check isShown.
	 */
	public void addVideoThumb(final String videoThumbFilePath){
		if (TextUtils.isEmpty(videoThumbFilePath)) return;
		SystemUtils.asyncTaskExec(new AsyncTask<Object, Boolean, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Object... params) {
                VLog.v("VideoCoverSelSeekBar", "add VedioThumb begin "+System.currentTimeMillis());
				Bitmap bitmap = ImgUtils.getImageThumbnail(videoThumbFilePath, getThumbnailWidth(), getThubmnailHeight());
                VLog.v("VideoCoverSelSeekBar", "add VedioThumb end "+System.currentTimeMillis());
				return bitmap;
				            
			}
			
			@Override
            protected void onPostExecute(Bitmap result) {
                final ImageView imageView = new ImageView(getContext());
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageBitmap(result);
				coverThumbnailLayout.addView(imageView, thumbnailLayoutParams);
            }
		});
	}
	

    /**
     * @return the coverThumbnailLayout
     */
    public LinearLayout getCoverThumbnailView() {
        return coverThumbnailLayout;
    }

    /**
     * @return the seekListener
     */
    public SeekListener getSeekListener() {
        return seekListener;
    }

    /**
     * @return the thumbnailHeight
     */
    public int getThubmnailHeight() {
        return thumbnailHeight;
    }

    /**
     * @return the thumbnailWidth
     */
    public int getThumbnailWidth() {
        return thumbnailWidth;
    }

    /**
     * @return the videoTime
     */
    public long getVideoTime() {
        return videoTime;
    }

    /**
     * The hit area is the selection view or the block, widened by 8 dp horizontally and not
     * vertically. Returning false does not end the gesture, because onTouchEvent itself returns
     * true for ACTION_DOWN.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        touchSlop = ScreenUtils.dp2px(getContext(), 8);
        touchSlopY = 0;

        if (TouchUtils.isTouchInsideExpanded(coverSelView, e, touchSlop, 0)
                || TouchUtils.isTouchInsideExpanded(coverBlockView, e, touchSlop, touchSlopY)) {
            seekState = SeekState.select;
            // The measured width is copied into the params so that later centre and leftMargin
            // arithmetic uses the block's actual width.
            coverBlockParams.width = coverBlockView.getMeasuredWidth();

            // Centre = leftMargin + width/2, clamped to the strip. Example: margin 15 and width 60
            // give 45, exactly sStartX.
            currentX = coverBlockParams.leftMargin + coverBlockParams.width / 2;
            if (currentX < sStartX) {
                currentX = sStartX;
            } else if (currentX > sEndX) {
                currentX = sEndX;
            }

        } else {
            seekState = SeekState.idle;
        }

        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Removing before sending collapses repeated layouts into one message, delivered 30 ms
        // after the last.
        uiHandler.removeMessages(257);
        uiHandler.sendEmptyMessageDelayed(257, 30);
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * Seek is only honoured in select state while enabled. Returning false in every case leaves
     * later events still flowing through onTouchEvent.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (seekState == SeekState.idle) return false;
        if (!seekEnabled) {
            return false;
        }

        if (seekState == SeekState.select) {
            // distanceX is the previous x minus the current x, so subtracting moves the block with
            // the finger. Example: currentX 500 and distanceX -20 give 520, leftMargin 520-30 =
            // 490 and ratio (520-45)/990 ≈ 0.48.
            currentX -= (int) distanceX;
            if (currentX < sStartX) {
                currentX = sStartX;
            } else if (currentX > sEndX) {
                currentX = sEndX;
            }
            coverBlockParams.leftMargin = currentX - coverBlockParams.width / 2;
            coverBlockView.setLayoutParams(coverBlockParams);

            // The float cast prevents integer division, which would give 0 for every position
            // short of the right edge.
            progressRatio = (float) (currentX - sStartX) / coverScaleParams.width;

            long now = System.currentTimeMillis();
            // Limits listener and text updates to one per 40 ms; the block itself moves on every
            // scroll event.
            if (now - lastUpdateTime >= 40) {
                lastUpdateTime = now;
                uiHandler.post(updateRunnable);
            }
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_DOWN is always consumed so the detector keeps receiving the MOVE and UP events of
        // the same gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (seekListener != null) {
                seekListener.onSeekStart(this);
            }
            gestureDetector.onTouchEvent(event);
            return true;
        }
        if (seekListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            // The detector sees the UP before onSeekEnd fires. Without a listener, UP falls
            // through to the last line.
            boolean handled = gestureDetector.onTouchEvent(event);
            seekListener.onSeekEnd(this);
            return handled;
        }
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Only onScroll checks this flag; onDown still records the block state while disabled.
     */
    public void setSeekEnable(boolean enable) {
        this.seekEnabled = enable;
    }

    public void setSeekListener(SeekListener seekListener) {
        this.seekListener = seekListener;
    }

    /**
     * The duration must be stored before fillVideoThumbs, because frameSpan is computed from it in
     * the background task.
     */
    public void setVideo(String videoFilePath, long videoTime) {
        this.videoTime = videoTime;
        VLog.v("VideoCoverSelSeekBar", "videoTime = " + videoTime);
        updateTimeText(progressRatio);

        fillVideoThumbs(videoFilePath);
    }

    /**
     * Toggles the same spinner fillVideoThumbs uses, but leaves seekEnabled as it is.
     */
    public void setWaiting(boolean wait) {
        waitProgress.setVisibility(wait ? VISIBLE : GONE);
    }

}
