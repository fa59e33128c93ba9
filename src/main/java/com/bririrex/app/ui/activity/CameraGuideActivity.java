/*
 * Runs a full-screen pairing guide that comes before device search. onCreate reads intent extras
 * for easy mode, animation and unbound state, then builds the list of page drawables. A ViewPager
 * shows those drawables through an adapter that creates each GuideFragment the first time it is
 * needed and caches it in pages. Each page change moves the indicator dots, restarts the frame
 * animation on the current page, and refreshes the tip texts and button label. The start button
 * either moves to page 1 or opens DeviceSearchActivity and finishes. onDestroy stops the animation
 * and recycles every cached fragment.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;
import java.util.List;

import app.core.AppConfig;
import app.core.AppServices;
import app.service.MsgListener;

public class CameraGuideActivity extends AbsDftActivity implements MsgListener, View.OnClickListener {

	/**
	 * Fragments cached by position as getItem creates them. startAnimation indexes this list by
	 * currentPage, and onDestroy recycles every entry.
	 */
	private List<GuideFragment> pages;
	/**
	 * Its adapter reads imageResIds, so the pager can only be set up after initImages has run.
	 */
	private ViewPager           viewPager;
	/**
	 * Container whose children are ImageViews used as page indicator dots. initImages hides it in
	 * easy mode.
	 */
	private ViewGroup           director;
	private Button              startButton;
	private TextView            closeText;
	/** 是否为简单模式 */
	private boolean             easyMode     	= true;
	/** 普通模式下引导页数量 */
	private int                 normalPageCount = 2;
	/** 简单模式下引导页数量 */
	private int                 easyPageCount   = 1;
	
	/**
	 * Drawable id for each page, filled by initImages. Its size is the adapter's page count: 1 in
	 * easy mode, 2 otherwise.
	 */
	private List<Integer>       imageResIds = null;
	private TextView            tipBig;
	private TextView            tipSmall;
	private TextView            tipSmall2;
	/** 当前页面索引，从0开始 */
	private int                 currentPage = 0;
	
	/** 手指触碰屏幕时的x坐标 */
	private float downX;
	/**
	 * Set from the "guide_animation" extra, which defaults to false. When it is false,
	 * startAnimation returns at once.
	 */
	private boolean animationEnabled = false;
	/**
	 * The drawable animating now, kept so it can be stopped before the next page starts or when
	 * the activity is destroyed.
	 */
	private AnimationDrawable animationDrawable;
	/** 是否处于未绑定设备模式 */
	private boolean isUnbind = false;

	private static final String TAG = "CameraGuideActivity";
	
	/**
	 * Static with a public no-argument constructor. setResId must be called before onCreateView,
	 * because that is the only place resId is applied to the image.
	 */
	public static class GuideFragment extends Fragment {
		
		ImageView imageView;
		int resId;
		
		View rootView = null;
		Bitmap bitmap = null;
		
		public GuideFragment() {
		}
		
		public ImageView getImageView() {
			return imageView;
		}

		public void setResId(int resId) {
			this.resId = resId;
		}

		/**
		 * The bitmap is released only if it is non-null and not yet recycled. This needs
		 * onCreateView to have run first, since imageView is assigned there.
		 */
		public void recycle() {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
			imageView.setBackgroundResource(0);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Inflating with a null parent means no layout params are taken from the pager
			// container.
			rootView = inflater.inflate(R.layout.camera_guide_fragment_layout, null);
			imageView = (ImageView) rootView.findViewById(R.id.welcome_img);
			imageView.setImageResource(resId);
			
			return rootView;
		}

	}
	
	/**
	 * Non-static, so it reads the activity's imageResIds and pages directly.
	 */
	class GuidePagerAdapter extends FragmentPagerAdapter {

		public GuidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			return imageResIds.size();
		}

		@Override
		public synchronized Fragment getItem(int position) {
			VLog.v(TAG, "getItem position = " + position + ", pages.size() = " + pages.size());
			GuideFragment fragment = null;
			// Positions at or beyond the cache size get a new fragment, which is inserted.
			// List.add(index, …) throws unless index equals the current size, so pages must be
			// created in increasing order. For example, with an empty cache, position 0 must be
			// requested before position 1.
			if (position >= pages.size()) {
				fragment = new GuideFragment();
				fragment.setResId(imageResIds.get(position));
				pages.add(position, fragment);
			} else {
				fragment = pages.get(position);
			}
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}
	}
	
	/**
	 * 根据情况更换提示
	 */
	private void updateTips(int position) {
		// In easy mode the text does not depend on position. An unbound device gets
		// product-specific steps, and only three product types change anything. A bound device
		// gets just the big tip. Both cases label the button for connecting to WiFi and return.
		if (easyMode) {
			if (isUnbind) {
				if (AppConfig.productType == AppConfig.ProductType.Custom_jac_app) {
					tipBig.setText(R.string.camera_guide_1);
					tipSmall.setText(R.string.camera_guide_2);
					tipSmall2.setText(R.string.camera_guide_3);
					tipSmall.setVisibility(View.VISIBLE);
					tipSmall2.setVisibility(View.VISIBLE);
				} else if (AppConfig.productType == AppConfig.ProductType.Custom_ami_app) {
					tipBig.setText("1、打开行车记录仪（呼吸灯闪烁表示正常工作状态）");
					tipSmall.setText("2、请在WiFi列表中选择设备WIFI，并输入密码。（默认密码：1234567890）");
					tipSmall2.setVisibility(View.GONE);
					tipSmall.setVisibility(View.VISIBLE);
				} else if (AppConfig.productType == AppConfig.ProductType.Custom_tuhu_app) {
					tipBig.setText("1、打开行车记录仪（呼吸灯闪烁表示正常工作状态）");
					tipSmall.setText("2、在WiFi列表中选择“WiFi_DEMO_DT8”，并输入默认密码：1234567890");
					tipSmall2.setVisibility(View.GONE);
					tipSmall.setVisibility(View.VISIBLE);
				}
			} else {
				tipBig.setText(R.string.camera_guide_0);
			}
			startButton.setText(R.string.camera_guide_connect_wifi);
			return;
		}
		// Normal mode: page 0 labels the button "next" and page 1 labels it for connecting to
		// WiFi. Other positions leave the texts as they are.
		if (position == 0) {
			tipBig.setText(R.string.camera_guide_0);
			tipSmall.setText(R.string.camera_guide_0);
			startButton.setText(R.string.do_next);
		} else if (position == 1) {
			tipBig.setText(R.string.camera_guide_0);
			tipSmall.setText(R.string.camera_guide_0);
			startButton.setText(R.string.camera_guide_connect_wifi);
		}
	}
	
	/**
	 * 初始化引导页资源
	 */
	private void initImages() {

		if (easyMode) {
			// One entry makes the adapter count 1, so the dots are hidden.
			imageResIds = new ArrayList<Integer>(easyPageCount);
			imageResIds.add(R.drawable.guide_img_bg);
			director.setVisibility(View.GONE);
		} else {
			// Two entries that use the same drawable. Instead of hiding the dots, the container is
			// given a transparent background and no padding.
			imageResIds = new ArrayList<Integer>(normalPageCount);
			imageResIds.add(R.drawable.guide_img_bg);
			imageResIds.add(R.drawable.guide_img_bg);
			director.setBackgroundColor(getResources().getColor(
					android.R.color.transparent));
			director.setPadding( 0, 0, 0, 0);
		}
	}
	
	/**
	 * 开始图片动画
	 */
	private void startAnimation() {
		if (!animationEnabled) {
			return;
		}
		
		try {
			//如果动画正在运行，先停止运行
			if (animationDrawable != null && animationDrawable.isRunning()) {
				animationDrawable.stop();
			}
			//当前页面图片
			animationDrawable =(AnimationDrawable) pages.get(currentPage).getImageView().getDrawable();
			VLog.v(TAG, "startAnimation animationDrawable != null : " + (animationDrawable != null));
			if (animationDrawable != null) {
				animationDrawable.setOneShot(false);
				animationDrawable.start();
			}
		} catch (Exception e) {
			VLog.e(TAG, e.toString());
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE); // must set before setContentView
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The extras are read before super.onCreate. Defaults are easy mode, no animation and a
		// bound device.
		easyMode = getIntent().getBooleanExtra("guide_easy_mode", true);
		animationEnabled = getIntent().getBooleanExtra("guide_animation", false);
		isUnbind = getIntent().getBooleanExtra("guide_isunbind", false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_guide_activity_layout);

		director = (ViewGroup) findViewById(R.id.director);
		closeText = (TextView)findViewById(R.id.tv_close);
		closeText.setOnClickListener(this);
		// Registers this screen as the application's current activity.
		VApplication.getApplication().curActivity = this;
		
		// Must run after director is looked up and before setAdapter, because getCount reads
		// imageResIds.
		initImages();
		// Created before the adapter is set, so getItem can fill the list.
		pages = new ArrayList<GuideFragment>(easyMode ? easyPageCount : normalPageCount);
		
		viewPager = (ViewPager) findViewById(R.id.welcome_pager);
		viewPager.setAdapter(new GuidePagerAdapter(getSupportFragmentManager()));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				//切换点位置
				int childCount = director.getChildCount();
				for (int i = 0; i < childCount; i++) {
					((ImageView)director.getChildAt(i)).setBackgroundResource(
							i == position ? R.drawable.intro_india_on : R.drawable.intro_india_off);
				}
				// currentPage must be updated before the next two calls, because both read it.
				currentPage = position;
				startAnimation();
				updateTips(currentPage);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		});
		
		startButton = (Button) findViewById(R.id.start_button);
		startButton.setOnClickListener(this);
		tipBig = (TextView) findViewById(R.id.tv_tip_big);
		tipSmall = (TextView) findViewById(R.id.tv_tip_small);
		tipSmall2 = (TextView) findViewById(R.id.tv_tip_small2);
		// Runs last because it needs startButton and the tip views looked up just above. It shows
		// page 0.
		updateTips(currentPage);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Starts the current page's animation 500 ms after resume, using the shared application
		// handler.
		AppServices.getInstance().handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				startAnimation();
			}
			
		}, 500);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters this activity as an account-service listener.
		AppServices.getInstance().accountService.removeListener(this);
		if (animationDrawable != null && animationDrawable.isRunning()) {
			animationDrawable.stop();
			animationDrawable = null;
		}
		//释放所有Fragment资源
		for (GuideFragment fragment : pages) {
			fragment.recycle();
		}
		System.gc();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// ACTION_DOWN records x. On ACTION_UP, a negative delta is a leftward swipe and goes to
		// page 1; anything else, including zero, goes to page 0. For example, down at 300 and up
		// at 120 gives -180, so the pager moves to page 1. The method returns false when already
		// on the target page.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			//手指第一次触碰屏幕，记下点击的坐标
			downX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			if (event.getX() - downX < 0) {
				//手指从屏幕右边，向左滑动
				if (currentPage == 1) {
					//当前是最后一页面，不滚动
					return false;
				} else {
					viewPager.setCurrentItem(1);
				}
			} else {
				//手指往右边滑动
				if (currentPage == 0) {
					//当前是最前一页面，不滚动
					return false;
				} else {
					viewPager.setCurrentItem(0);
				}
			}
			break;
		}
		return true;
	}

	@Override
	public boolean msgArrival(int msgType, Object msgContent) {
		
		// Handles no message type and always returns false.
		return false;
	}

	@Override
	public void onClick(View view) {

		Intent intent;
		switch (view.getId()) {
		case R.id.start_button:
			// Easy mode goes straight to device search. Normal mode first advances from page 0 to
			// page 1 with a smooth scroll, and only a tap on page 1 opens the search.
			if (easyMode) {
				VLog.v(TAG, "start_button start DeviceSearchActivity");
				intent = new Intent(this, DeviceSearchActivity.class);
				startActivity(intent);
				finish();
			} else {
				if (currentPage == 0) {
					currentPage = 1;
					viewPager.setCurrentItem(1, true);
				} else {
					VLog.v(TAG, "start_button start DeviceSearchActivity");
					intent = new Intent(this, DeviceSearchActivity.class);
					startActivity(intent);
					finish();
				}
			}
			break;

		case R.id.tv_close:
			finish(); break;
		}
	}
}
