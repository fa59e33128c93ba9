/*
 * Draws a sport data overlay with two modes. Event mode is fed per video frame from a feature
 * record: track position, g-sensor, bend and pitch arrays, plus detected turn, lane-shift,
 * speed-up and speed-down events. Normal mode is fed from a list of GPS records. setSrData builds
 * the track and a merged, time-sorted event list in a background task under srDataLock, then hands
 * them to the child views and sets trackReady. updateFrame then moves the current point, shows
 * events at their frame and steps the speed-up and speed-down indicator animations. View changes
 * are queued as messages on uiHandler, and setting layout params recomputes a width scale and
 * resizes the children.
 */
package com.bririrex.app.ui.handlerview.ddsport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.jni.model.output.SR_S_FEATURE_INFO;
import com.bririrex.app.sdk.jni.model.output.SR_S_RES_INFO;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.widget.ddsport.view2.SportGsensorView;
import com.bririrex.app.ui.widget.ddsport.view2.SportPicthAngleView;
import com.bririrex.app.ui.widget.ddsport.view2.SportTrackView;
import com.bririrex.app.ui.widget.dial.LandscapeAverageSpeedCircleView;
import com.bririrex.app.ui.widget.dial.LandscapeCompassDialView;
import com.bririrex.app.ui.widget.dial.LandscapeDriveSpeedDialView;
import com.bririrex.app.ui.widget.dial.LandscapeMaxSpeedCircleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import gps.GpsRmcInfo;
import app.ui3.WeakOwnerHandler;
import app.welneria.ScreenUtils;
import app.sport.SportFileUtils;

/**
 * Event-mode frame updates, normal-mode GPS updates, scaling and the totals panel all share this
 * view's fields. Every constructor binds the child views through initViews before any of them can
 * run.
 */
public class SportHandlerView extends RelativeLayout {

    /**
     * 1 means event mode, as set by setSrData, and 0 means normal mode, as set by setNormalData.
     * setSportType treats any value other than 1 as normal mode.
     */
    private int                          sportType;
    private LinearLayout                 elevationLayout, mileageLayout, sportElevationLayout,
            sportTimeLayout, sportMileageLayout, speedUpStatusLayout, speedDownStatusLayout;
    private RelativeLayout               sportNormalLayout, totalLayout;
    private RelativeLayout.LayoutParams  speedUpLayoutParams;
    private View                         rootView, eventTitleLayout;
    private SportGsensorView             sensorDialView;
    public SportGsensorView              gsensorView;
    public SportPicthAngleView           pitchAngleView;
    public SportTrackView                trackView, totalTrackView;
    private SportTrackView               driveTrackView;
    private TextView                     event1Text, event2Text, eventThirdText, eventTitleText,
            eventTimeText, totalTitleText, totalTurnLeftTitle, totalTurnLeftValue,
            totalTurnRightTitle, totalTurnRightValue, totalShiftLeftTitle, totalShiftLeftValue,
            totalShiftRightTitle, totalShiftRightValue, totalSpeedUpTitle, totalSpeedUpValue,
            totalSpeedDownTitle, totalSpeedDownValue, totalTimeTitle, totalTimeValue,
            elevationText, timeText, mileageText, elevationUnitText, mileageUnitText;
    private ImageView                    eventStatusImg, sportElevationImg, sportTimeImg,
            sportMileageImg, upImg1, upImg2, upImg3, upImg4, downImg1, downImg2, downImg3, downImg4;
    private LandscapeDriveSpeedDialView  driveSpeedView;
    private LandscapeCompassDialView     compassDialView;
    private LandscapeAverageSpeedCircleView averageSpeedView;
    private LandscapeMaxSpeedCircleView  maxSpeedView;

    private float                        designWidth          = 1920f;
    /**
     * Width scale of this view against the longer screen side, as computed in
     * setViewWidthAndHight. Inside applyScale it briefly holds only the change since the previous
     * scaling, which the helper methods multiply by.
     */
    private float                        maxWScale            = 1.0f;
    /**
     * The scale that the children's layout values currently carry, so applyScale can scale by a
     * ratio instead of compounding. It starts at 1 because the inflated XML values are unscaled.
     */
    private float                        appliedScale         = 1.0f;
    /**
     * Counts events shown since the last resetEventState; showEventStatus uses it modulo 3 to pick
     * one of three text slots.
     */
    private int                          eventIndex;
    /**
     * Set once an event at frame 0 has been shown, so showEventsAt does not repeat it on frames 1
     * to 9.
     */
    private boolean                      startEventAdded;
    /**
     * Per-type event totals, filled by addFeaturePoint during setSrData and printed by
     * showTotalLayout.
     */
    private int                          turnLeftCount, turnRightCount, shiftLeftCount,
            shiftRightCount, speedUpCount, speedDownCount;

    /**
     * Per-frame data and event buffers of the loaded event clip. When it is null, updateFrame does
     * nothing and setViewWidthAndHight reloads normal data instead.
     */
    private SR_S_FEATURE_INFO featureInfo;
    /**
     * Duration in milliseconds. It is shown in seconds on the totals panel and as the clock by
     * postDataUpdate; playEventAt overwrites it with the elapsed time at the played position.
     */
    private long                         videoDuration;
    private long                         createTime;
    /**
     * False from the start of setSrData until its doPost has handed the new data to the views;
     * updateFrame ignores frames while it is false.
     */
    private boolean trackReady;
    /**
     * When true, setViewWidthAndHight ignores new sizes, so the scale stays as last applied.
     */
    private boolean fixationView;
    private int eventShowDelayMs = 2000; // 事件显示间隔时间
    private int mergeWindowMsValue = 1500; // 相邻事件合并阈值
    /**
     * -1 means no speed-up animation is running. setEventVisibility sets it to 0 on a speed-up
     * event, and advanceUpStep counts frames within the current stage from there.
     */
    private int speedUpStepValue = -1; // 加速 帧数
    /**
     * -1 means no speed-down animation is running; otherwise advanceDownGroup counts frames within
     * the current stage.
     */
    private int turnFrameCountValue = -1; // 减速 帧数
    /**
     * Current stage of the speed-down animation; updateDownIndicator maps it modulo 5 to the arrow
     * to hide.
     */
    private int speedDownGroup;
    /**
     * Current stage of the speed-up animation; updateUpIndicator maps it modulo 12 to arrows
     * shown, slide steps or the final reset.
     */
    private int speedUpGroup;
    /**
     * Bottom margin of the speed-up layout as inflated, before any scaling. MSG_UI_UP restores it,
     * times maxWScale, after slideSpeedLayout has raised it.
     */
    private int speedUpBottomMargin;

    /**
     * Orders result entries by ascending startTime for the merge pass in collectEventPoints.
     * Collections.sort is stable, so entries with equal times keep their gathering order: turn
     * buffer first, then lane change, then acceleration.
     */
    public class ResInfoTimeComparator implements Comparator<SR_S_RES_INFO> {

        @Override
        public int compare(SR_S_RES_INFO info1, SR_S_RES_INFO info2) {
            if (info1 != null && info2 != null) {
                if (info1.startTime != info2.startTime) {
                    return info1.startTime < info2.startTime ? -1 : 1;
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }
    }

    /**
     * Merged events of the loaded clip in startTime order. setSrData's background step rebuilds it
     * under srDataLock, and showEventsAt scans it on every frame.
     */
    private List<SR_S_RES_INFO> featureSrInfos = new ArrayList<>();
    /**
     * Held by setSrData's background step while it clears the counters and rebuilds the event
     * list, so two tasks never rebuild at the same time.
     */
    private final Object srDataLock = new Object();
    /**
     * Increases with each setSrData call, and a task whose captured value no longer matches drops
     * its work. It is volatile so the worker thread and the UI thread both see the latest value.
     */
    private volatile int srDataGeneration;
    /**
     * Handles every deferred UI change. Codes 1, 2, 3, 4, 7 and 8 are event codes sent by
     * setEventVisibility, with the formatted time in obj. The MSG_ constants drive resets,
     * animation stages and mode switches.
     */
    private WeakOwnerHandler<SportHandlerView> uiHandler = new WeakOwnerHandler<SportHandlerView>(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 7:
                    // Turns and lane shifts also show a large status icon, which hides itself
                    // after eventShowDelayMs.
                    showStatusImage(true, 7);
                    showEventStatus((String)msg.obj, 7);
                break;
                case 8:
                    showStatusImage(true, 8);
                    showEventStatus((String)msg.obj, 8);
                break;
                case 1:
                    // Speed events show no status icon. Instead the stage indicator is updated,
                    // which at stage 0 shows the first arrow.
                    updateUpIndicator();
                    showEventStatus((String)msg.obj, 1);
                break;
                case 2:
                    updateDownIndicator();
                    showEventStatus((String)msg.obj, 2);
                break;
                case 3:
                    showStatusImage(true, 3);
                    showEventStatus((String)msg.obj, 3);
                break;
                case 4:
                    showStatusImage(true, 4);
                    showEventStatus((String)msg.obj, 4);
                break;
                case MSG_UI_UP:
                    // Resets the speed-up arrows and undoes slideSpeedLayout: the margin returns
                    // to its inflated value scaled by the current maxWScale, and opacity returns
                    // to full.
                    upImg1.setVisibility(View.INVISIBLE);
                    upImg2.setVisibility(View.INVISIBLE);
                    upImg3.setVisibility(View.INVISIBLE);
                    upImg4.setVisibility(View.INVISIBLE);
                    speedUpLayoutParams.bottomMargin = (int)(speedUpBottomMargin * maxWScale);
                    speedUpStatusLayout.setLayoutParams(speedUpLayoutParams);
                    speedUpStatusLayout.setAlpha(1.0f);
                break;
                case MSG_UI_UP_INDICATOR:
                    updateUpIndicator();
                break;
                case MSG_UI_DOWN:
                    // Resets the speed-down animation: the layout is hidden and all four arrows
                    // are made visible again for the next run.
                    speedDownStatusLayout.setVisibility(View.GONE);
                    downImg1.setVisibility(View.VISIBLE);
                    downImg2.setVisibility(View.VISIBLE);
                    downImg3.setVisibility(View.VISIBLE);
                    downImg4.setVisibility(View.VISIBLE);
                break;
                case MSG_UI_DOWN_INDICATOR:
                    updateDownIndicator();
                break;
                // Posted with a delay by showStatusImage; it hides the status icon when no newer
                // turn or shift arrived within that delay.
                case MSG_UI_STATUS_HIDING:
                    showStatusImage(false, 0);
                break;
                case MSG_UI_TOTAL_SHOWING:
                    showTotalLayout();
                break;
                case MSG_UI_TOTAL_HIDING:
                    totalLayout.setVisibility(View.INVISIBLE);
                    // Removes the half-transparent backdrop that showTotalLayout put on the root.
                    rootView.setBackgroundColor(0x00000000);
                break;
                case MSG_UI_EVENT_HIDING:
                    setEventTitleVisible(false);
                break;
                case MSG_NORMAL_TYPE:
                    // Normal mode hides the event overlays and event titles and shows the GPS
                    // dashboard layout.
                    setEventTitleVisible(false);
                    pitchAngleView.setVisibility(View.GONE);
                    trackView.setVisibility(View.GONE);
                    gsensorView.setVisibility(View.GONE);
                    eventTitleLayout.setVisibility(View.GONE);
                    sportNormalLayout.setVisibility(View.VISIBLE);
                break;
                case MSG_EVENT_TYPE:
                    // Event mode titles the clip with createTime as it stands when the message is
                    // handled.
                    eventTimeText
                        .setText(SportFileUtils.formatDate(createTime, "MMM dd.yyyy H:mm:ss"));
                    pitchAngleView.setVisibility(View.VISIBLE);
                    trackView.setVisibility(View.VISIBLE);
                    gsensorView.setVisibility(View.VISIBLE);
                    eventTitleLayout.setVisibility(View.VISIBLE);
                    sportNormalLayout.setVisibility(View.GONE);
                break;
                default:
                break;
            }
        }
    };

    public SportHandlerView(Context context) {
        super(context);
        initViews(context);
    }

    public SportHandlerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SportHandlerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    /**
     * Left empty because resizing is driven from setLayoutParams through setViewWidthAndHight.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    }
    
    private void setBackgroundImage(Context context) {
        // Uses the helper's bitmap when it returns one; otherwise it sets the same resource
        // directly, so the panel always gets a background.
        Bitmap tmpBitmap = ImgUtils.getBitmapScale(context, R.drawable.sport_event_total_bg, 2);
        if (tmpBitmap != null) {
            totalLayout.setBackgroundDrawable(new BitmapDrawable(tmpBitmap));
        } else {
            totalLayout.setBackgroundResource(R.drawable.sport_event_total_bg);
        }
    }

    // Event codes: 1 speed up, 2 speed down, 3 turn right, 4 turn left, 7 shift right, 8 shift left
    private void setEventIcon(TextView view, String content, int event) {
        // Only the six known codes get an icon. For any other code the slot is left untouched,
        // text included.
        Drawable resource = null;
        if (event == 4) {
            resource = getResources().getDrawable(R.drawable.sport_event_turn_left);
        } else if (event == 3) {
            resource = getResources().getDrawable(R.drawable.sport_event_turn_right);
        } else if (event == 8) {
            resource = getResources().getDrawable(R.drawable.sport_event_shift_left);
        } else if (event == 7) {
            resource = getResources().getDrawable(R.drawable.sport_event_shift_right);
        } else if (event == 1) {
            resource = getResources().getDrawable(R.drawable.sport_event_speed_up);
        } else if (event == 2) {
            resource = getResources().getDrawable(R.drawable.sport_event_speed_down);
        }
        if (resource != null) {
            if (view.getVisibility() == View.GONE) {
                view.setVisibility(View.VISIBLE);
            }
            // setCompoundDrawables draws with the drawable's own bounds, so they must be set first
            // or the icon would have no size.
            resource.setBounds(0, 0, resource.getMinimumWidth(), resource.getMinimumHeight());
            view.setCompoundDrawables(null, null, resource, null);
            view.setTag(true);
            view.setText(content);
        }
    }
    
    private void addFeaturePoint(SR_S_RES_INFO item, List<PointF> turnLeftFeatures,
        List<PointF> turnRightFeatures, List<PointF> shiftLeftFeatures,
        List<PointF> shiftRightFeatures, List<PointF> speedUpFeatures,
        List<PointF> speedDownFeatures) {

        // Nothing is collected before setSrData has set featureInfo.
        if (featureInfo == null)
            return;
        // Events whose start frame is not below the clip's frame count are dropped entirely: they
        // are not listed, counted or marked on the track.
        if (item.start < featureInfo.length) {
            featureSrInfos.add(item);
            PointF sPoint =
                new PointF(featureInfo.sx[item.start], featureInfo.sy[item.start]);
            // An entry of any other type stays in featureSrInfos and is shown during playback, but
            // it is neither counted nor marked.
            if (item.type == 4) {
                turnLeftCount++;
                turnLeftFeatures.add(sPoint);
            } else if (item.type == 3) {
                turnRightCount++;
                turnRightFeatures.add(sPoint);
            } else if (item.type == 8) {
                shiftLeftCount++;
                shiftLeftFeatures.add(sPoint);
            } else if (item.type == 7) {
                shiftRightCount++;
                shiftRightFeatures.add(sPoint);
            } else if (item.type == 1) {
                speedUpCount++;
                speedUpFeatures.add(sPoint);
            } else if (item.type == 2) {
                speedDownCount++;
                speedDownFeatures.add(sPoint);
            }
        }
    }

    private void showEventStatus(String str, int eventInfo) {
        // The pre-increment rotates through the three slots: events 1, 2 and 3 go to event1Text,
        // event2Text and eventThirdText, and event 4 goes to event1Text again. For example,
        // eventIndex 5 becomes 6, and 6 % 3 = 0 picks the third slot.
        int num = ++eventIndex % 3;
        if (num == 1) {
            setEventIcon(event1Text, str, eventInfo);
        }
        if (num == 2) {
            setEventIcon(event2Text, str, eventInfo);
        }
        if (num == 0) {
            setEventIcon(eventThirdText, str, eventInfo);
        }

        VLog.v("SportHandlerView", "setEventStatusShow index:" + num + " event:" + eventInfo);

    }

    private void showEventsAt(List<SR_S_RES_INFO> itemList, int videoPos) {
        if (itemList == null || itemList.isEmpty()) {
            return;
        }
        for (SR_S_RES_INFO item : itemList) {
            // Frame 0 never matches by position, so an event starting there is only reachable
            // through the start-event case below.
            boolean atPosition = videoPos != 0 && item != null && videoPos == item.start;
            // Skips the item unless it starts on this frame, or it starts at frame 0 while none
            // has been shown yet and playback is still before frame 10. A first update at frame 4
            // therefore still shows a frame-0 event, and only the first such item in the list is
            // shown.
            if (!atPosition
                && (startEventAdded || item.start != 0 || videoPos >= 10)) {
                continue;
            }
            // An event at the very start is shown once within the first frames
            if (!atPosition) {
                startEventAdded = true;
            }
            // startTime is truncated to a long and formatted as H:mm:ss for the slot text.
            Double ddouble = new Double(item.startTime);
            long timestamp = ddouble.longValue();
            String date = SportFileUtils.formatDate(timestamp, "H:mm:ss");
            setEventVisibility(date, item.type);
        }
    }

    private void collectEventPoints(List<PointF> turnLeftFeatures,
        List<PointF> turnRightFeatures, List<PointF> shiftLeftFeatures,
        List<PointF> shiftRightFeatures, List<PointF> speedUpFeatures,
        List<PointF> speedDownFeatures) {
        // Gathers entries from the turn, lane-change and acceleration buffers; a missing buffer or
        // list is skipped.
        List<SR_S_RES_INFO> infos = new ArrayList<>();
        if (featureInfo.turnBuf != null && featureInfo.turnBuf.infoList != null) {
            for (SR_S_RES_INFO info : featureInfo.turnBuf.infoList) {
                infos.add(info);
            }
        }
        if (featureInfo.changeLaneBuf != null && featureInfo.changeLaneBuf.infoList != null) {
            for (SR_S_RES_INFO info : featureInfo.changeLaneBuf.infoList) {
                infos.add(info);
            }
        }
        if (featureInfo.accXBuf != null && featureInfo.accXBuf.infoList != null) {
            for (SR_S_RES_INFO info : featureInfo.accXBuf.infoList) {
                infos.add(info);
            }
        }
        // With no events, the lists and counters stay as setSrData cleared them.
        if (infos.isEmpty()) {
            return;
        }
        Collections.sort(infos, new ResInfoTimeComparator());
        List<SR_S_RES_INFO> delInfos = new ArrayList<>();
        // In the merge pass, lastInfo is the anchor that later events are compared with. When two
        // events fall within mergeWindowMsValue, one is dropped by priority: lane shift over turn
        // over any other type, with the earlier one winning a tie. The anchor moves only on a gap
        // of at least the window, so it can stay on an event already queued for removal.
        SR_S_RES_INFO lastInfo = infos.get(0);
        for (int i = 1; i < infos.size(); i++) {
            SR_S_RES_INFO curInfo = infos.get(i);
            // Example: a speed-up at 1000 and a left turn at 1800 have a gap of 800 < 1500.
            // Neither is a shift and only the newer is a turn, so the speed-up is dropped. A
            // speed-down at 3000 then has a gap of 2000 from the anchor at 1000 and becomes the
            // new anchor.
            if (curInfo.startTime - lastInfo.startTime < mergeWindowMsValue) {
                if (lastInfo.type == 8
                    || lastInfo.type == 7) {
                    delInfos.add(curInfo);
                    continue;
                }
                if (curInfo.type == 8
                    || curInfo.type == 7) {
                    delInfos.add(lastInfo);
                } else if ((lastInfo.type == 4
                    || lastInfo.type == 3)
                    || (curInfo.type != 4
                    && curInfo.type != 3)) {
                    delInfos.add(curInfo);
                    continue;
                } else {
                    delInfos.add(lastInfo);
                }
            } else {
                lastInfo = curInfo;
            }
        }
        // Removal happens after the pass so the list is not changed while it is walked; the
        // survivors are then added in time order.
        infos.removeAll(delInfos);
        for (SR_S_RES_INFO info : infos) {
            addFeaturePoint(info, turnLeftFeatures, turnRightFeatures, shiftLeftFeatures,
                shiftRightFeatures, speedUpFeatures, speedDownFeatures);
        }
    }

    private void setEventTitleVisible(boolean visible) {
        event1Text.setVisibility(visible ? VISIBLE : GONE);
        event2Text.setVisibility(visible ? VISIBLE : GONE);
        eventThirdText.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * The parameter shadows the eventIndex field and holds an event code here.
     */
    private void showStatusImage(boolean show, int eventIndex) {
        if (show) {
            // Codes other than 4, 3, 8 and 7 keep whatever image was set before, but they still
            // show the icon and re-arm the timer.
            if (eventIndex == 4) {
                eventStatusImg.setImageResource(R.drawable.sport_event_turn_left_mid);
            } else if (eventIndex == 3) {
                eventStatusImg.setImageResource(R.drawable.sport_event_turn_right_mid);
            } else if (eventIndex == 8) {
                eventStatusImg.setImageResource(R.drawable.sport_event_shift_left_mid);
            } else if (eventIndex == 7) {
                eventStatusImg.setImageResource(R.drawable.sport_event_shift_right_mid);
            }

            if (eventStatusImg.getVisibility() == View.GONE) {
                eventStatusImg.setVisibility(View.VISIBLE);
            }
            // Each call restarts the hide timer, so the icon stays up until eventShowDelayMs after
            // the latest event.
            uiHandler.removeMessages(MSG_UI_STATUS_HIDING);
            uiHandler.sendEmptyMessageDelayed(MSG_UI_STATUS_HIDING, eventShowDelayMs);
        } else {
            if (eventStatusImg.getVisibility() == View.VISIBLE) {
                eventStatusImg.setVisibility(View.GONE);
            }
        }
    }

    private void resetEventState() {
        // Hiding goes through the handler, while the counters reset at once, so the next event
        // lands in slot 1 and a frame-0 event can be shown again.
        uiHandler.sendEmptyMessage(MSG_UI_EVENT_HIDING);
        eventIndex = 0;
        startEventAdded = false;
    }

    private void initViews(Context context) {
        // Inflates into this layout. The root starts GONE and is shown by applyScale once a size
        // is known.
        View.inflate(context, R.layout.sr_sport_handler_view_layout, this);
        rootView = findViewById(R.id.root);
        rootView.setVisibility(View.GONE);
        gsensorView = (SportGsensorView)findViewById(R.id.sport_gsensor_view);
        pitchAngleView = (SportPicthAngleView)findViewById(R.id.sport_pitch_view);
        trackView = (SportTrackView)findViewById(R.id.ddtrackview);
        totalTrackView = (SportTrackView)findViewById(R.id.total_track_view);
        totalTrackView.setTotalTrack(true);
        eventTitleLayout = findViewById(R.id.event_title_layout);
        event1Text = (TextView)findViewById(R.id.event_1);
        event2Text = (TextView)findViewById(R.id.event_2);
        eventThirdText = (TextView)findViewById(R.id.event_3);
        eventTitleText = (TextView)findViewById(R.id.event_title);
        eventTimeText = (TextView)findViewById(R.id.event_time);
        eventStatusImg = (ImageView)findViewById(R.id.event_status_img);
        totalLayout = (RelativeLayout)findViewById(R.id.total_layout);
        setBackgroundImage(context);
        totalTitleText = (TextView)findViewById(R.id.total_title);
        totalTurnLeftTitle = (TextView)findViewById(R.id.total_turn_left_num_title);
        totalTurnLeftValue = (TextView)findViewById(R.id.total_turn_left_num_value);
        totalTurnRightTitle = (TextView)findViewById(R.id.total_turn_right_num_title);
        totalTurnRightValue = (TextView)findViewById(R.id.total_turn_right_num_value);
        totalShiftLeftTitle = (TextView)findViewById(R.id.total_shift_left_num_title);
        totalShiftLeftValue = (TextView)findViewById(R.id.total_shift_left_num_value);
        totalShiftRightTitle = (TextView)findViewById(R.id.total_shift_right_num_title);
        totalShiftRightValue = (TextView)findViewById(R.id.total_shift_right_num_value);
        totalSpeedUpTitle = (TextView)findViewById(R.id.total_speed_up_num_title);
        totalSpeedUpValue = (TextView)findViewById(R.id.total_speed_up_num_value);
        totalSpeedDownTitle = (TextView)findViewById(R.id.total_speed_down_num_title);
        totalSpeedDownValue = (TextView)findViewById(R.id.total_speed_down_num_value);
        totalTimeTitle = (TextView)findViewById(R.id.total_time_num_title);
        totalTimeValue = (TextView)findViewById(R.id.total_time_num_value);

        elevationLayout = (LinearLayout)findViewById(R.id.tv_elevation_layout);
        mileageLayout = (LinearLayout)findViewById(R.id.tv_mileage_layout);
        sportElevationLayout = (LinearLayout)findViewById(R.id.sport_elevation_layout);
        sportTimeLayout = (LinearLayout)findViewById(R.id.sport_time_layout);
        sportMileageLayout = (LinearLayout)findViewById(R.id.sport_mileage_layout);
        sportNormalLayout = (RelativeLayout)findViewById(R.id.sport_normal_layout);
        sportElevationImg = (ImageView)findViewById(R.id.sport_elevation_img);
        sportTimeImg = (ImageView)findViewById(R.id.sport_time_img);
        sportMileageImg = (ImageView)findViewById(R.id.sport_mileage_img);

        elevationText = (TextView)findViewById(R.id.tv_elevation);
        timeText = (TextView)findViewById(R.id.tv_time);
        mileageText = (TextView)findViewById(R.id.tv_mileage);
        elevationUnitText = (TextView)findViewById(R.id.tv_elevation_unit);
        mileageUnitText = (TextView)findViewById(R.id.tv_mileage_unit);

        driveSpeedView = (LandscapeDriveSpeedDialView)findViewById(R.id.drive_speed_view);
        driveTrackView = (SportTrackView)findViewById(R.id.drive_track_view);
        driveTrackView.setVisibility(View.GONE);
        averageSpeedView = (LandscapeAverageSpeedCircleView)findViewById(R.id.average_speed_circle_view);
        maxSpeedView = (LandscapeMaxSpeedCircleView)findViewById(R.id.average_max_speed_circle_view);
        sensorDialView = (SportGsensorView)findViewById(R.id.sensor_dial_view);
        compassDialView = (LandscapeCompassDialView)findViewById(R.id.compass_dial_view);

        upImg1 = (ImageView)findViewById(R.id.up_img1);
        upImg2 = (ImageView)findViewById(R.id.up_img2);
        upImg3 = (ImageView)findViewById(R.id.up_img3);
        upImg4 = (ImageView)findViewById(R.id.up_img4);
        speedUpStatusLayout = (LinearLayout)findViewById(R.id.speed_up_status_layout);
        // The cast assumes the speed-up layout sits in a RelativeLayout. This same params object
        // is kept and edited later by MSG_UI_UP and slideSpeedLayout.
        speedUpLayoutParams = (RelativeLayout.LayoutParams)speedUpStatusLayout.getLayoutParams();
        speedUpBottomMargin = speedUpLayoutParams.bottomMargin;
        downImg1 = (ImageView)findViewById(R.id.down_img1);
        downImg2 = (ImageView)findViewById(R.id.down_img2);
        downImg3 = (ImageView)findViewById(R.id.down_img3);
        downImg4 = (ImageView)findViewById(R.id.down_img4);
        speedDownStatusLayout = (LinearLayout)findViewById(R.id.speed_down_status_layout);
    }

    /**
     * Multiplies the sizes, margins, text sizes and paddings of the children by the change in
     * maxWScale since the previous call, taking the values they hold at the time of the call.
     * While the children are scaled, maxWScale holds that change. It also makes the root visible.
     */
    private void applyScale() {
        // Example: a first call with maxWScale 0.5 and appliedScale 1 scales the children by 0.5.
        // A later call with 0.75 scales them by 1.5, taking a 200 px width from 100 to 150. Custom
        // dial and track views get the absolute scale through setMaxWScale instead.
        float scale = maxWScale;
        maxWScale = scale / appliedScale;
        appliedScale = scale;
        rootView.setVisibility(View.VISIBLE);
        gsensorView.setMaxWScale(scale);
        trackView.setMaxWScale(scale);
        pitchAngleView.setMaxWScale(scale);
        totalTrackView.setMaxWScale(scale);

        // Each helper casts to the params type of the view's parent, so a view moved to a parent
        // of the other type in the XML must move to the other helper.
        setViewRelativeLayoutParams(gsensorView);
        setViewRelativeLayoutParams(pitchAngleView);
        setViewRelativeLayoutParams(eventStatusImg);
        setViewRelativeLayoutParams(trackView);
        setViewLinearLayoutParams(totalTrackView);

        setViewLinearLayoutParams(event1Text);
        setViewLinearLayoutParams(event2Text);
        setViewLinearLayoutParams(eventThirdText);
        setViewLinearLayoutParams(eventTitleText);
        setViewLinearLayoutParams(eventTimeText);
        setTextSize(event1Text);
        setTextSize(event2Text);
        setTextSize(eventThirdText);
        setTextSize(eventTitleText);
        setTextSize(eventTimeText);
        setViewPadding(event1Text);
        setViewPadding(event2Text);
        setViewPadding(eventThirdText);
        scaleTotalViews();

        driveSpeedView.setMaxWScale(scale);
        driveTrackView.setMaxWScale(scale);
        averageSpeedView.setMaxWScale(scale);
        maxSpeedView.setMaxWScale(scale);
        sensorDialView.setMaxWScale(scale);
        compassDialView.setMaxWScale(scale);

        setViewLinearLayoutParams(sportElevationImg);
        setViewLinearLayoutParams(sportTimeImg);
        setViewLinearLayoutParams(sportMileageImg);
        setTextSize(elevationText);
        setTextSize(timeText);
        setTextSize(mileageText);
        setTextSize(elevationUnitText);
        setTextSize(mileageUnitText);
        setViewRelativeLayoutParams(driveSpeedView);
        setViewRelativeLayoutParams(driveTrackView);
        setViewLinearLayoutParams(averageSpeedView);
        setViewLinearLayoutParams(maxSpeedView);
        setViewRelativeLayoutParams(sensorDialView);
        setViewRelativeLayoutParams(compassDialView);
        setViewLinearLayoutParams(timeText);
        setViewLinearLayoutParams(elevationLayout);
        setViewLinearLayoutParams(mileageLayout);
        setViewLinearLayoutParams(sportElevationLayout);
        setViewLinearLayoutParams(sportTimeLayout);
        setViewLinearLayoutParams(sportMileageLayout);
        setViewRelativeLayoutParams(speedUpStatusLayout);
        setViewRelativeLayoutParams(speedDownStatusLayout);

        setViewLinearLayoutParams(upImg1);
        setViewLinearLayoutParams(upImg2);
        setViewLinearLayoutParams(upImg3);
        setViewLinearLayoutParams(upImg4);

        setViewLinearLayoutParams(downImg1);
        setViewLinearLayoutParams(downImg2);
        setViewLinearLayoutParams(downImg3);
        setViewLinearLayoutParams(downImg4);
        // Restores the absolute scale, which MSG_UI_UP and the next call rely on.
        maxWScale = scale;
    }

    private void scaleTotalViews() {
        setViewRelativeLayoutParams(totalLayout);
        setViewRelativeLayoutParams(totalTitleText);
        setTextSize(totalTitleText);
        setViewLinearLayoutParams(totalTurnLeftTitle);
        setViewLinearLayoutParams(totalTurnLeftValue);
        setTextSize(totalTurnLeftTitle);
        setTextSize(totalTurnLeftValue);
        setViewLinearLayoutParams(totalTurnRightTitle);
        setViewLinearLayoutParams(totalTurnRightValue);
        setTextSize(totalTurnRightTitle);
        setTextSize(totalTurnRightValue);
        setViewLinearLayoutParams(totalShiftLeftTitle);
        setViewLinearLayoutParams(totalShiftLeftValue);
        setTextSize(totalShiftLeftTitle);
        setTextSize(totalShiftLeftValue);
        setViewLinearLayoutParams(totalShiftRightTitle);
        setViewLinearLayoutParams(totalShiftRightValue);
        setTextSize(totalShiftRightTitle);
        setTextSize(totalShiftRightValue);
        setViewLinearLayoutParams(totalSpeedUpTitle);
        setViewLinearLayoutParams(totalSpeedUpValue);
        setTextSize(totalSpeedUpTitle);
        setTextSize(totalSpeedUpValue);
        setViewLinearLayoutParams(totalSpeedDownTitle);
        setViewLinearLayoutParams(totalSpeedDownValue);
        setTextSize(totalSpeedDownTitle);
        setTextSize(totalSpeedDownValue);
        setViewLinearLayoutParams(totalTimeTitle);
        setViewLinearLayoutParams(totalTimeValue);
        setTextSize(totalTimeTitle);
        setTextSize(totalTimeValue);
    }

    private void setTextSize(TextView textView) {
        // getTextSize returns pixels, so the size is set back in pixels to avoid a second density
        // conversion.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            textView.getTextSize() * maxWScale);
    }

    private void setViewLinearLayoutParams(View view) {
        LinearLayout.LayoutParams layoutParams =
            (LinearLayout.LayoutParams)view.getLayoutParams();
        // Each value is truncated to int, so repeated rescales can lose up to a pixel each time.
        layoutParams.leftMargin = (int)(layoutParams.leftMargin * maxWScale);
        layoutParams.rightMargin = (int)(layoutParams.rightMargin * maxWScale);
        layoutParams.topMargin = (int)(layoutParams.topMargin * maxWScale);
        layoutParams.bottomMargin = (int)(layoutParams.bottomMargin * maxWScale);
        layoutParams.width = (int)(layoutParams.width * maxWScale);
        layoutParams.height = (int)(layoutParams.height * maxWScale);
        view.setLayoutParams(layoutParams);
    }

    private void setViewPadding(View view) {
        int pleft = view.getPaddingLeft();
        int ptop= view.getPaddingTop();
        int pright = view.getPaddingRight();
        int pbuttom = view.getPaddingBottom();
        view.setPadding((int)(pleft * maxWScale),
            (int)(ptop * maxWScale),
            (int)(pright * maxWScale),
            (int)(pbuttom * maxWScale));
        VLog.v("SportHandlerView", "pleft:" + pleft + " ptop:" + ptop + " pright:" + pright + " pbuttom:" + pbuttom + " maxWScale:" + maxWScale);
    }

    private void setViewRelativeLayoutParams(View view) {
        RelativeLayout.LayoutParams layoutParams =
            (RelativeLayout.LayoutParams)view.getLayoutParams();
        layoutParams.leftMargin = (int)(layoutParams.leftMargin * maxWScale);
        layoutParams.rightMargin = (int)(layoutParams.rightMargin * maxWScale);
        layoutParams.topMargin = (int)(layoutParams.topMargin * maxWScale);
        layoutParams.bottomMargin = (int)(layoutParams.bottomMargin * maxWScale);
        layoutParams.width = (int)(layoutParams.width * maxWScale);
        layoutParams.height = (int)(layoutParams.height * maxWScale);
        view.setLayoutParams(layoutParams);
    }

    private void updateDownIndicator() {
        // Stage 0 shows the layout, and stages 1 to 4 hide arrows 1 to 4 one by one. Stage 6 is
        // the first above 5: it hides arrow 1 and then resets everything through resetDownStatus.
        // With advanceDownGroup's timing that is 25 frames after the event: 10 frames for stage 0,
        // then 3 for each later stage.
        int index = speedDownGroup % 5;
        if (index == 0 && speedDownStatusLayout.getVisibility() == View.GONE) {
            speedDownStatusLayout.setVisibility(View.VISIBLE);
        }
        if (index == 1) {
            downImg1.setVisibility(View.INVISIBLE);
        }
        if (index == 2) {
            downImg2.setVisibility(View.INVISIBLE);
        }
        if (index == 3) {
            downImg3.setVisibility(View.INVISIBLE);
        }
        if (index == 4) {
            downImg4.setVisibility(View.INVISIBLE);
        }
        if (speedDownGroup > 5) {
            resetDownStatus();
        }
    }

    private void updateUpIndicator() {
        // Stages 0 to 3 reveal arrows 4, 3, 2 and 1 in turn, and stage 4 pauses. Stages 5 to 10
        // slide and fade the layout, and stage 11 restores it and ends the animation.
        int index = speedUpGroup % 12;
        if (index == 0) {
            upImg4.setVisibility(View.VISIBLE);
        }
        if (index == 1) {
            upImg3.setVisibility(View.VISIBLE);
        }
        if (index == 2) {
            upImg2.setVisibility(View.VISIBLE);
        }
        if (index == 3) {
            upImg1.setVisibility(View.VISIBLE);
        }
        if (index > 4) {
            slideSpeedLayout(index == 11 ? true : false);

        }
    }

    private void showTotalLayout() {
        // Fills and shows the panel only when it is INVISIBLE, the state MSG_UI_TOTAL_HIDING
        // leaves it in; a panel that is already visible keeps its old figures.
        if (totalLayout.getVisibility() == View.INVISIBLE) {
            // Shows whole seconds, truncated: 12345 ms shows as 12s.
            long tVideoDuration = videoDuration/1000;
            totalTimeValue.setText(tVideoDuration + "s");
            // Puts a half-transparent black backdrop behind the panel.
            rootView.setBackgroundColor(Color.parseColor("#80000000"));
            totalLayout.setVisibility(View.VISIBLE);
            totalTurnLeftValue.setText("" + turnLeftCount);
            totalTurnRightValue.setText("" + turnRightCount);
            totalShiftLeftValue.setText("" + shiftLeftCount);
            totalShiftRightValue.setText("" + shiftRightCount);
            totalSpeedUpValue.setText("" + speedUpCount);
            totalSpeedDownValue.setText("" + speedDownCount);
        }
    }

    private void advanceDownGroup() {
        // Does nothing while no speed-down animation runs. Stage 0 lasts 10 frames and each later
        // stage lasts 3.
        if (turnFrameCountValue < 0) {
            return;
        }
        turnFrameCountValue++;
        if (turnFrameCountValue >= (speedDownGroup == 0 ? 10 : 3)) {
            turnFrameCountValue = 0;
            speedDownGroup++;
            uiHandler.sendEmptyMessage(MSG_UI_DOWN_INDICATOR);
        }
    }

    private void advanceUpStep() {
        // Frames per stage are 2 for stages 0 to 3, 4 for stage 4, 2 for stages 5 and 6, 1 for
        // stage 7, and 0 from stage 8 on. A limit of 0 advances on every frame, since the counter
        // is already 1. Stage 11, where the layout resets, is reached on the 20th frame after the
        // event: 8 + 4 + 4 + 1 + 3.
        if (speedUpStepValue < 0) {
            return;
        }
        speedUpStepValue++;
        int group = speedUpGroup;
        int maxStep = group != 4 ? group != 5 && group != 6 ? group == 7 ? 1 : group >= 8 ? 0 : 2 : 2 : 4;

        if (speedUpStepValue >= maxStep) {
            speedUpStepValue = 0;
            speedUpGroup++;
            uiHandler.sendEmptyMessage(MSG_UI_UP_INDICATOR);
        }
    }

    public void resetTrack() {
        // Normal data is always cleared; the event-side reset runs only when event data is loaded.
        if (normalDataList != null) {
            normalDataList.clear();
        }
        if (featureInfo != null) {
            List<PointF> trackData = new ArrayList<PointF>();
            // A two-point track at the origin replaces the old route in the main track view.
            trackData.add(new PointF());
            trackData.add(new PointF());
            trackView.setTrackData(trackData, true);
            pitchAngleView.reset();
            resetAll();
            gsensorView.setProgress(0.0f, 0.0f);
            pitchAngleView.setProgress(0.0f, 0.0f, 0);
            // Clearing featureInfo stops updateFrame and keeps setViewWidthAndHight from reloading
            // the old clip.
            featureInfo = null;
        }
    }

    public void updateFrame(int position) {
        // Frames at or beyond the clip's length, and frames before setSrData's doPost, are
        // ignored.
        if (trackReady && featureInfo != null) {
            if (featureInfo.length > position) {
                PointF point = new PointF(featureInfo.sx[position],
                        featureInfo.sy[position]);
                trackView.updateCurrentPoint(point);
                gsensorView.setProgress(featureInfo.gx[position] * 1000.0f,
                    featureInfo.gy[position] * 1000.0f);
                pitchAngleView.setProgress(featureInfo.bend[position], featureInfo.pitch[position], position);
                // Events are handled before the animation steps, so an event starting on this
                // frame already counts it as its first frame.
                showEventsAt(featureSrInfos, position);
                advanceUpStep();
                advanceDownGroup();
            }
        }
    }

    public void resetAll() {
        // Each reset posts its own restore message, so the view changes follow in this order on
        // the handler.
        resetDownStatus();
        resetUpStatus();
        resetEventState();
        hideTotalLayout();
    }

    public void resetDownStatus() {
        speedDownGroup = 0;
        turnFrameCountValue = -1;
        uiHandler.removeMessages(MSG_UI_DOWN_INDICATOR);
        uiHandler.sendEmptyMessage(MSG_UI_DOWN);
    }

    public void resetUpStatus() {
        speedUpGroup = 0;
        speedUpStepValue = -1;
        uiHandler.removeMessages(MSG_UI_UP_INDICATOR);
        uiHandler.sendEmptyMessage(MSG_UI_UP);
    }

    public void hideTotalLayout() {
        // The visibility check runs on the calling thread, while the actual hide runs later on the
        // handler.
        if (totalLayout.getVisibility() == View.VISIBLE) {
            uiHandler.sendEmptyMessage(MSG_UI_TOTAL_HIDING);
        }
    }

    public void setNeedShowTrack(boolean needShow) {
        if (trackView != null) {
            trackView.setNeedShowTrack(needShow);
        }
    }

    public void setVideoDuration(long duration) {
        if (videoDuration != duration) {
            videoDuration = duration;
        }
    }

    public void showNormalLayout() {
        // Posts MSG_UI_TOTAL_SHOWING, which fills and shows the totals panel through
        // showTotalLayout.
        uiHandler.sendEmptyMessage(MSG_UI_TOTAL_SHOWING);
    }

    public void clearHandler() {
        // Drops all pending messages and posted runnables, including the delayed status-icon hide,
        // so any pending UI updates are lost.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    public void playEventAt(int postion, int fps) {
        // Positions outside the list are ignored. fps must be non-zero, because the integer
        // division throws otherwise. Example: position 90 at 30 fps gives 3000 ms.
        if (normalDataList != null && normalDataList.size() > postion) {
            postDataUpdate(normalDataList.get(postion));
            // Set after the post, but the runnable reads videoDuration only when it runs, so the
            // clock can show this new value.
            videoDuration = postion * 1000 / fps;
        }
    }

    public void postDataUpdate(final GpsRmcInfo rmcInfo) {
        if (rmcInfo == null) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each dial updates only when the record carries that value; the others keep their
                // last reading.
                if (rmcInfo.sensorData != null) {
                    sensorDialView.setProgress(rmcInfo.sensorData.x,
                        rmcInfo.sensorData.y);
                }
                if (rmcInfo.hasSpeed) {
                    driveSpeedView.setSpeed(rmcInfo.getFloorSpeed());
                }
                if (rmcInfo.hasDirection) {
                    compassDialView.setRotate(rmcInfo.direction);
                }
                if (rmcInfo.altitude != 10000.0) {
                    elevationText.setText(StringUtils.getOnePointNum(LengthUtils
                        .getMeterOrFoot(rmcInfo.altitude)));
                }
                // The clock shows videoDuration, not a time taken from the record.
                timeText.setText(TimeUtils.generateTime(videoDuration));
            }
        });
    }

    /**
     * needRecover ends the speed-up animation. Otherwise each call raises the layout by a fifth of
     * its height (integer division) and cuts its opacity by 5%. Over steps
     * 5 to 10 the alpha drops to 0.95^6 ≈ 0.74.
     */
    public void slideSpeedLayout(boolean needRecover) {
        if (speedUpLayoutParams == null) {
            return;
        }
        if (needRecover) {
            resetUpStatus();
        } else {
            // Uses integer division: a layout 100 px high rises 20 px per step.
            int deltaMargin = speedUpLayoutParams.height / 5;
            speedUpLayoutParams.bottomMargin += deltaMargin;
            speedUpStatusLayout.setLayoutParams(speedUpLayoutParams);
            speedUpStatusLayout.setAlpha(speedUpStatusLayout.getAlpha() * 0.95f);
        }
    }

    /**
     * These internal message codes share one switch with event codes 1, 2, 3, 4, 7 and 8, so they
     * must not take any of those values.
     */
    private static final int  MSG_UI_UP              = 10;
    private static final int  MSG_UI_UP_INDICATOR    = 11;
    private static final int  MSG_UI_DOWN            = 12;
    private static final int  MSG_UI_DOWN_INDICATOR  = 13;
    private static final int  MSG_UI_STATUS_HIDING   = 20;
    private static final int  MSG_UI_TOTAL_SHOWING   = 21;
    private static final int  MSG_UI_TOTAL_HIDING    = 22;
    private static final int  MSG_UI_EVENT_HIDING    = 23;
    private static final int  MSG_NORMAL_TYPE        = 65537;
    private static final int  MSG_EVENT_TYPE         = 65538;

    /**
     * Loads event-mode data. Counters and the event list are cleared in the background step. The
     * track points and merged events are built in the VTask background step, and the views are fed
     * in doPost. trackReady stays false in between, so updateFrame ignores frames. A createTime of
     * 0 keeps the previous time.
     */
    public void setSrData(SR_S_FEATURE_INFO info, long createTime) {
        if (info == null) {
            VLog.i("SportHandlerView", "setSrData null");
            return;
        }
        VLog.v("SportHandlerView", "setSrData:" + info.length);
        // Cleared first so updateFrame stops reading featureInfo while a new load is pending.
        trackReady = false;
        // The captured generation lets both task steps tell whether a newer call has replaced this
        // one.
        final int generation = ++srDataGeneration;
        if (createTime != 0) {
            this.createTime = createTime;
        }
        // Switches the overlay to event mode at once, before the data arrives.
        setSportType(1);
        // The background step fills these lists and doPost reads them. Each call makes a fresh
        // set, so tasks never share them.
        final List<PointF> trackData = new ArrayList<PointF>();
        final List<PointF> turnLeftFeatures = new ArrayList<PointF>();
        final List<PointF> turnRightFeatures = new ArrayList<PointF>();
        final List<PointF> shiftLeftFeatures = new ArrayList<PointF>();
        final List<PointF> shiftRightFeatures = new ArrayList<PointF>();
        final List<PointF> speedUpFeatures = new ArrayList<PointF>();
        final List<PointF> speedDownFeatures = new ArrayList<PointF>();
        final List<PointF> pitchData = new ArrayList<PointF>();

        new VTask<Object, Integer>() {

            @Override
            protected Integer doBackground(Object t) {
                synchronized (srDataLock) {
                    // A newer setSrData call has taken over; its task loads the data instead.
                    if (generation != srDataGeneration) {
                        return 0;
                    }
                    featureSrInfos.clear();
                    turnLeftCount = 0;
                    turnRightCount = 0;
                    shiftLeftCount = 0;
                    shiftRightCount = 0;
                    speedUpCount = 0;
                    speedDownCount = 0;

                    // Stops at the shortest of length, sx and sy. Pitch points use the frame index
                    // as x.
                    for (int i = 0; i < info.length && info.sx.length - 1 >= i
                        && info.sy.length - 1 >= i; i++) {
                        PointF point = new PointF(info.sx[i], info.sy[i]);
                        trackData.add(point);

                        PointF pFeature = new PointF(i, info.pitch[i]);
                        pitchData.add(pFeature);
                    }
                    // featureInfo is set inside the lock before collectEventPoints, which reads
                    // its buffers.
                    featureInfo = info;
                    collectEventPoints(turnLeftFeatures, turnRightFeatures,
                        shiftLeftFeatures, shiftRightFeatures, speedUpFeatures,
                        speedDownFeatures);
                }
                return 0;
            }

            @Override
            protected void doPost(Integer result) {
                // A newer call has replaced this one, and its own doPost will feed the views.
                if (generation != srDataGeneration) {
                    return;
                }
                trackView.setTrackData(trackData, true);
                totalTrackView.setTrackData(trackData, false);
                pitchAngleView.setPointList(pitchData);
                totalTrackView.setTurnLeftPoints(turnLeftFeatures);
                totalTrackView.setTurnRightPoints(turnRightFeatures);
                totalTrackView.setShiftLeftPoints(shiftLeftFeatures);
                totalTrackView.setShiftRightPoints(shiftRightFeatures);
                totalTrackView.setSpeedUpPoints(speedUpFeatures);
                totalTrackView.setSpeedDownPoints(speedDownFeatures);

                // Only from here does updateFrame start using the new data.
                trackReady = true;
            }
        };

    }
    
    private List<GpsRmcInfo>             normalDataList;

    public void setNormalData(List<GpsRmcInfo> items) {
        // Copies first because setViewWidthAndHight passes normalDataList itself, which the clear
        // below would otherwise empty before it is read. items must not be null.
        List<GpsRmcInfo> records = new ArrayList<>(items);
        if (normalDataList == null) {
            normalDataList = new ArrayList<>();
        } else {
            normalDataList.clear();
        }
        normalDataList.addAll(records);
        setSportType(0);
    }

    public void setEventVisibility(String time, int evtCode) {
        VLog.v("SportHandlerView", "setEventVisibility:" + evtCode);
        // Speed-up (1) and speed-down (2) start their animation only when it is not already
        // running, and starting one cancels the other. Any other code cancels whichever speed
        // animation is running, with speed-up checked first. A repeated speed event during its own
        // animation does not restart it.
        if (evtCode != 1) {
            if (evtCode != 2) {
                if (speedUpStepValue == -1) {
                    if (turnFrameCountValue != -1) {
                        resetDownStatus();
                    }
                } else {
                    resetUpStatus();
                }
            } else if (turnFrameCountValue == -1) {
                // Resets the down visuals inline instead of through resetDownStatus, which would
                // set the counter back to -1.
                uiHandler.removeMessages(MSG_UI_DOWN_INDICATOR);
                uiHandler.sendEmptyMessage(MSG_UI_DOWN);
                turnFrameCountValue = 0;
                speedDownGroup = 0;
                resetUpStatus();
            }
        } else if (speedUpStepValue == -1) {
            uiHandler.removeMessages(MSG_UI_UP_INDICATOR);
            uiHandler.sendEmptyMessage(MSG_UI_UP);
            speedUpStepValue = 0;
            speedUpGroup = 0;
            resetDownStatus();
        }

        // The event message is queued after any reset messages above, so the slot text and status
        // icon appear on freshly reset indicators.
        Message msg = uiHandler.obtainMessage();
        msg.what = evtCode;
        msg.obj = time;
        uiHandler.sendMessage(msg);

    }

    public void setSportType(int type) {
        sportType = type;
        if (sportType == 1) {
            // An earlier pending switch of the same kind is removed so only one is queued. A
            // queued switch of the other kind stays, and whichever is handled last wins.
            uiHandler.removeMessages(MSG_EVENT_TYPE);
            uiHandler.sendEmptyMessage(MSG_EVENT_TYPE);
        } else {
            uiHandler.removeMessages(MSG_NORMAL_TYPE);
            uiHandler.sendEmptyMessage(MSG_NORMAL_TYPE);
        }
        if (sensorDialView != null) {
            sensorDialView.setSportType(type);
        }
        if (gsensorView != null) {
            gsensorView.setSportType(type);
        }
    }

    public void setRightLayout(int width) {
        VLog.v("SportHandlerView", "setRightLayout:" + width);
        // Widths below 1 are ignored. The margin is set in pixels as given, and the next
        // applyScale multiplies it again.
        if (width < 1) {
            return;
        }
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)pitchAngleView
            .getLayoutParams();
        params1.rightMargin = width;
        pitchAngleView.setLayoutParams(params1);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)compassDialView
            .getLayoutParams();
        params2.rightMargin = width;
        compassDialView.setLayoutParams(params2);
    }

    public void setTitleLayout(int height) {
        VLog.v("SportHandlerView", "setTitleLayout:" + height);
        RelativeLayout.LayoutParams params =
            (RelativeLayout.LayoutParams)eventTitleLayout.getLayoutParams();
        // Sets the same top margin on both mode containers, with no lower bound; applyScale
        // touches neither container.
        params.topMargin = height;
        eventTitleLayout.setLayoutParams(params);

        RelativeLayout.LayoutParams params2 =
            (RelativeLayout.LayoutParams)sportNormalLayout.getLayoutParams();
        params2.topMargin = height;
        sportNormalLayout.setLayoutParams(params2);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Every new params object triggers a rescale. MATCH_PARENT (-1) and WRAP_CONTENT (-2) fall
        // under the 50 px floor there and are ignored.
        super.setLayoutParams(params);
        setViewWidthAndHight(params.width, params.height);
    }

    public void setViewWidthAndHight(float width, float height) {

        if (width < 50 || height < 50 || fixationView) {
            return;
        }
        DisplayMetrics dm = ScreenUtils.getDisplayMetrics(getContext());
        // Example: a width of 960 on a 1920 x 1080 screen gives 960 / 1920 = 0.5. Using the longer
        // side keeps the result the same after rotation.
        maxWScale = width / Math.max(dm.widthPixels, dm.heightPixels);

        // Reloads the current data before scaling, with event data taking precedence. setSrData
        // restarts its background load, and setNormalData switches back to normal mode.
        if (featureInfo != null) {
            setSrData(featureInfo, createTime);
        } else if (normalDataList != null) {
            setNormalData(normalDataList);
        }
        applyScale();
        // maxWScale holds the absolute value again here, after applyScale.
        Log.v("SportHandlerView", "sport onSizeChanged" + width + " " + height + " maxWScale=" + maxWScale);

    }

    public void setFixationView(boolean fixationView) {
        this.fixationView = fixationView;
    }

    public void setCreateTime(long createTime) {
        // Posting MSG_EVENT_TYPE also switches to the event-mode views, whatever sportType is.
        this.createTime = createTime;
        uiHandler.sendEmptyMessage(MSG_EVENT_TYPE);
    }
}
