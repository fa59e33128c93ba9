/*
 * A centred horizontal carousel: a ViewPager sits between two weighted spacer views in a
 * horizontal LinearLayout, and clipping is turned off so neighbouring pages show through on both
 * sides. A transparent LinearLayout is stacked on top and forwards touches to the pager through
 * its own listener, which also tracks velocity and a count of active touches. The locked flag
 * starts true; while it is set, the pager swallows every event without scrolling, and both the
 * overlay and the stepping handler do nothing. onLayout resizes the spacers when the width
 * changes, and page-change events are relayed to the OnItemSelectedListener with the entry held in
 * itemViews for that position.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import app.ui3.WeakOwnerHandler;

import java.util.HashMap;

public class VGallery extends FrameLayout{
    private LockablePager pager;
    private View leftView, rightView;
    /**
     * itemNum is the number of equal-width slots across the gallery: one for the pager, the rest
     * split between the two spacers. itemMargin becomes the pager's page margin and is also added
     * to itemWidth.
     */
    private int itemNum = 3, itemMargin = 4;
    /**
     * galleryWidth caches the last width seen by onLayout so that spacer weights are recomputed
     * only when it changes; itemWidth is the width of one slot plus the margin.
     */
    private int galleryWidth = 0, itemWidth = 0;
    private OnItemSelectedListener selectionListener;
    private OnItemClickListener itemClickListener;
    private boolean locked = true; //默认“锁定——禁止滑动”状态
    /**
     * Keyed by page position and read when a selection is reported; a position with no entry is
     * reported with a null view.
     */
    private HashMap<Integer, View> itemViews = new HashMap<Integer, View>(15);
    private Context context;
    private boolean gestureEnabled = true;
    /**
     * Incremented on ACTION_DOWN and decremented on ACTION_UP by the overlay's touch listener.
     */
    private int touchCount = 0;
    private long lastTouchTime;
    /**
     * Replaced by a fresh tracker on every ACTION_DOWN, so the velocity reflects only the current
     * gesture.
     */
    private VelocityTracker velocityTracker = VelocityTracker.obtain();

    /**
     * Handles message 1, which moves the pager one page per message; arg1 holds the signed number
     * of pages still to go, positive forward and negative back.
     */
    private WeakOwnerHandler<VGallery> handler = new WeakOwnerHandler<VGallery>(VGallery.this) {

        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1){
                //true滚动延迟处理
                if(!locked){
                    int curItem = pager.getCurrentItem();
                    int count = pager.getAdapter().getCount();
                    // For example, arg1 3 at item 5 moves to 6 and queues arg1 2 after 60 ms, then
                    // moves to 7 and queues arg1 1 after 80 ms, then moves to 8 and stops because
                    // arg1 reaches 0.
                    int newItem = msg.arg1 > 0 ? curItem + 1 : curItem - 1;
                    //左右边界判断
        				    if(newItem > -1 && newItem < count){
        				    	pager.setCurrentItem(newItem, true);//true滚动，会产生滑动动画
		            			Message sMsg = handler.obtainMessage();
		            			sMsg.what = 1;
                        sMsg.arg1 = msg.arg1 > 0 ? msg.arg1 - 1 : msg.arg1 + 1;
		            			//默认倍数翻倍展开的动画，
                        if(sMsg.arg1 != 0)
		            			    handler.sendMessageDelayed(sMsg, computeDelay(sMsg.arg1));
		            		}
                }
            }
        }
    };

    public VGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private class LockablePager extends ViewPager {

        public LockablePager(Context context) {
            super(context);
        }

        // 锁定时消费全部事件，不再分发
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            return !locked ? super.dispatchTouchEvent(ev) : true;
        }

        // 始终拦截子View的触摸事件
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Because of this, pages never receive touches themselves; every event reaches the
            // pager's own onTouchEvent.
            return true;
        }

        // 锁定时消费事件，否则正常处理
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return !locked ? super.onTouchEvent(ev) : true;
        }

    }

    private void initViews(){
        LinearLayout htmpLayout = new LinearLayout(context);//为加入pager准备的中间View
        LinearLayout vtmpLayout = new LinearLayout(context);//拦截全部触摸事件
        leftView = new View(context);
        rightView = new View(context);
        
        pager = new LockablePager(context);
        FrameLayout.LayoutParams match = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams vmath = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        htmpLayout.setLayoutParams(match);
        vtmpLayout.setLayoutParams(vmath);
        
        htmpLayout.addView(leftView);
        htmpLayout.addView(pager);
        htmpLayout.addView(rightView);
        // With clipping off, pages can draw into the spacer areas, which is what keeps the
        // neighbours visible.
        htmpLayout.setClipChildren(false);
        
        htmpLayout.setOrientation(LinearLayout.HORIZONTAL);
        htmpLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        
        htmpLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null); //禁止GPU加速
        
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        // Equal weights of 1 give the pager a third of the width until the first onLayout sets the
        // spacer weights from itemNum.
        leftParams.weight = 1;
        pagerParams.weight = 1;
        rightParams.weight = 1;
        leftView.setLayoutParams(leftParams);
        pager.setLayoutParams(pagerParams);
        rightView.setLayoutParams(rightParams);

        // Both setters post to the handler, so the pager gets its margin and offscreen limit only
        // when the queued runnables run.
        setItemMargin(itemMargin);
        setItemNum(itemNum);
        
        pager.setClipChildren(false);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                if(selectionListener != null)
                    selectionListener.onScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The spacers are redrawn on every scroll frame because pages draw over them.
                leftView.invalidate();
                rightView.invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                if(selectionListener != null){
                    selectionListener.onItemSelected(position, itemViews.get(position));
                }
            }
        });

        vtmpLayout.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	// Returning false here leaves the event unconsumed by the overlay, so it passes on
            	// to other handlers.
            	if(!gestureEnabled || locked)
            		return false;
            	
        		velocityTracker.addMovement(event);
            	if(event.getAction() == MotionEvent.ACTION_DOWN){
            		touchCount ++;
            		lastTouchTime = System.currentTimeMillis();
            		velocityTracker.recycle();
            		velocityTracker = VelocityTracker.obtain();
            	} else if(event.getAction() == MotionEvent.ACTION_UP){
            	    touchCount --;
            	    if(!shouldHandleTouch(event)){
                        onGestureEnd();
            	    }
            	}
            	// Forwarding through the pager's dispatchTouchEvent keeps the lock check in
            	// LockablePager.
            	return pager.dispatchTouchEvent(event);
            }
        });
        
        addView(htmpLayout, 0);
        addView(vtmpLayout, 1);
    }

    /**
     * Maps the number of pages still to move to a delay in ms: 1→80, 2→60, 3→40, 4→20, 5→10,
     * anything else→5. Long jumps therefore start fast and slow down near the target; the sign is
     * ignored.
     */
    private int computeDelay(int diff){
    	int delay = 5;
    	switch (Math.abs(diff)) {
		case 1:
			delay = 80;//开始酱
			break;
		case 2:
			delay = 60;
			break;
		case 3:
			delay = 40;
			break;
		case 4:
			delay = 20;
			break;
		case 5:
			delay = 10;
			break;
		default:
			delay = 5;//最终使用5
			break;
		}
    	return delay;
    }
    
    private void onGestureEnd()
    {
    	
    }
    
    private boolean shouldHandleTouch(MotionEvent event) {
    	return false;
	}

    @Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
        // Also true on the first layout, when galleryWidth is still 0.
        if(galleryWidth != getWidth()){
        	galleryWidth = getWidth();
		    LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams)leftView.getLayoutParams();
		    LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams)rightView.getLayoutParams();
		    // Per-side spacer weight, so the pager holds one of itemNum equal slots. With itemNum
		    // 3 the weight is just over 1 and the pager takes about a third of the width.
		    float weight = (float)(itemNum - 1)/2 + (float)itemMargin/galleryWidth/2f;
		    leftParams.weight = weight;
		    rightParams.weight = weight;
		    // For example, width 900 and margin 4 give weight 1 + 4/900/2 and itemWidth 299 + 4 = 303.
		    itemWidth = (int)((float)galleryWidth/(1 + 2 * weight)) + itemMargin;
		    // Setting layout params requests a new layout that runs onLayout again; the width
		    // check stops this from repeating.
		    leftView.setLayoutParams(leftParams);
		    rightView.setLayoutParams(rightParams);
        }
	}

	public void setGestureEnable(boolean enable)
    {
    	gestureEnabled = enable;
    }
    
    public GalleryAdapter getAdapter(){
        throw new NullPointerException();
    }

    public void setAdapter(GalleryAdapter adapter){
    }

    public int getSelection() {
        return pager.getCurrentItem();
    }
    
    public void setOnItemClickListener(OnItemClickListener listener)
    {
    	this.itemClickListener = listener;
    }
    
    public void setSelection(int index){
    	if(index > -1)
    		throw new NullPointerException();
    }

    /**
     * Values below 1 are ignored. The count also becomes the pager's offscreen limit, so enough
     * neighbouring pages are kept created to fill the visible slots. Spacer weights change only
     * when onLayout next sees a new width.
     */
    public void setItemNum(final int num){
        if(num < 1)//TODO fatal
        	return;
        
        itemNum = num;
        handler.post(new Runnable() {
			
			@Override
			public void run() {
				pager.setOffscreenPageLimit(itemNum);	
				invalidate();
			}
		});
    }

    /**
     * Negative margins are ignored; zero is accepted.
     */
    public void setItemMargin(final int margin){
    	if(margin < 0)//TODO fatal
    		return;
    	itemMargin = margin;
        handler.post(new Runnable() {
			
			@Override
			public void run() {
		        pager.setPageMargin(itemMargin);		        
		        invalidate();
			}
		});
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener){
        setOnItemSelectedListener(listener, true);
    }
    
    /**
     * When isCurrent is true, the current page is reported 50 ms later, but only if itemViews has
     * a view for it and a listener is still set at that point.
     */
    public void setOnItemSelectedListener(OnItemSelectedListener listener,boolean isCurrent){
        this.selectionListener = listener;
        if(isCurrent){
            handler.postDelayed(new Runnable() {
                public void run() {
                    int selection = pager.getCurrentItem();
                    if(itemViews.get(selection) != null && selectionListener != null){
                        selectionListener.onItemSelected(selection, itemViews.get(selection));
                    }
                }
            }, 50);
        }
    }
    
    public static interface OnItemClickListener {
    }

    /**
     * onScrollStateChanged receives the pager's scroll state unchanged; onItemSelected receives
     * the position and its view from itemViews.
     */
    public interface OnItemSelectedListener{
        void onScrollStateChanged(int state);
        void onItemSelected(int position, View view);
    }
   
    public static abstract class GalleryAdapter extends BaseAdapter {
    }
    
}
