/*
 * Shows a full-screen, swipeable pager of images and lets the user pick up to selectMaxNum of
 * them, then returns the chosen paths to the caller. initData builds allResList from intent path
 * arrays, from saved state, or, for sourceType 2, from the shared ResCache, and rebuilds
 * selectedList by matching each incoming path against allResList. ImagePagerAdapter decodes each
 * page at screen size and retries at half size after an OutOfMemoryError, and page changes update
 * currentRes, the counter and the info views. A tap toggles the bars, which hide again after a
 * delay. finishWithResult writes the result and, for sourceType 2, writes the selection back into
 * ResCache. The calls in onCreate must stay in order because each step reads fields that an
 * earlier step sets.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.bz.paiyouq.model.ResObj;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.widget.photoviewer.PhotoView;
import com.bririrex.app.ui.widget.photoviewer.PhotoViewPager;

import app.cache.ResCache;
import app.cache.ResCache.CacheEntry;
import app.core.AppConfig;
import app.core.AppServices;
import app.welneria.ScreenUtils;
import app.welneria.SdkBootstrap;
import app.welneria.ToastUtils;
import app.config2.AppConstants;
import app.locale.LocaleFeatures;
import app.ui3.WeakOwnerHandler;
import dialog.DialogFactory;
import dialog.InfoEditDialog;
import gps.LocationInfo;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.videolan.libvlc.Util;

/**
 * Serves as the pager's touch-region provider, which reports which edges of the current photo a
 * touch lies in. Also serves as the single click listener for every button, tag and title view.
 */
public class ImagePagerSelectActivity extends AbsMediaPageActivity implements PhotoViewPager.OnInterceptTouchListener, View.OnClickListener {
	/**
	 * The page object last passed to setPrimaryItem. Its tag is that page's PhotoView, which
	 * getTouchRegion reads and whose zoom is reset when another page takes over.
	 */
	private View					currentView		= null;
	private View					rootView;
	private PhotoViewPager			pager;
	/**
	 * Milliseconds from showing the UI until hideRunnable hides it again.
	 */
	private long					autoHideDelay	= 4000;
	/** UI是否已经隐藏了 */
	private boolean					uiHidden		= false;
	/** 底部菜单 */
	private View					ctrlMenu;
	private ImageView				filterEditLine;
	private View					fileEditBtnLayout;
	private ImageView				shareLocationLine;
	private View					fileLocationBtnLayout;
	private ImageView				locationMenuIcon;
	private TextView				imageDescView;
	private TextView				titleText;
	private TextView				selectCompleteText;
	/** 分页 */
	private ImagePagerAdapter		pagerAdapter;
	/** 上一次的系统ui可见性标志 */
	private int						lastSystemUiFlags	= -1;

	private ResCache				resManager;
	/**
	 * Read from the "stem_from" extra. Decides which controls are shown, the result code on
	 * cancel, and whether ResCache is read and written (value 2).
	 */
	private int						sourceType			= 0;
	/** 选择数目限制 */
	private int						selectMaxNum		= 1;
	private int						startPosition;
	/**
	 * MessageFormat pattern that receives the selected count as {0} and the limit as {1}.
	 */
	private String					completeFormat;
	private boolean					selectInterEditPage	= false;
	private boolean					selectVideoCover	= false;
	/** 选择器 */
	private View					selectTagLayout;
	private ImageView				selectTagImage;
	/**
	 * Positions whose bitmap could not be decoded. onPageSelected checks it to warn the user.
	 */
	private HashSet<Integer>		failedIndexes;
	/** 宿主所有的资源 */
	private ArrayList<ResObj>		allResList;
	/** 附加的选择项 */
	private ArrayList<ResObj>		selectedList;
	/** 当前的资源 */
	private ResObj					currentRes;
	/** 信息显示 */
	private View					locationLayout;
	private ImageView				locationImage;
	private TextView				locationInfoText;
	private TextView				dateText;
	private DisplayMetrics			screenMetrics;
	private SimpleDateFormat		dateFormat;
	private ActionBar				actionBar			= null;
	/** 描述编辑框 */
	private InfoEditDialog			descDialog;

	private Animation				showAnimation;
	private Animation				hideAnimation;
	/**
	 * handleMessage does nothing. Within this class the handler only carries hideRunnable, and
	 * onDestroy cancels all of it.
	 */
	public WeakOwnerHandler<ImagePagerSelectActivity> handler			= new WeakOwnerHandler<ImagePagerSelectActivity>(this) {

																			@Override
																			public void handleMessage(Message msg) {
																			}
																		};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_pager_select_activity_layout);
		this.initFields();
		this.initData(savedInstanceState);
		this.updateActionBarMenu();
		this.initViews();
		refreshCounter();
		hideMenuButtons();
		hideInfoViews();
		refreshInfo();
		initAnimations();
	}

	/**
	 * Reads the intent extras first and lets saved state override them. The lists are copied from
	 * path arrays only when they were not restored.
	 */
	private void initData(Bundle savedInstanceState) {
		Bundle bundle = getIntent().getExtras();
		ArrayList<ResObj> externalList = null;
		String[] allArray = null, selectArray = null;
		if (bundle != null) {
			sourceType = bundle.getInt("stem_from", 0);
			selectMaxNum = bundle.getInt("select_max_num", selectMaxNum);
			startPosition = bundle.getInt("start_position", 0);
			allArray = bundle.getStringArray("all_res_list");
			selectArray = bundle.getStringArray("external_select_list");
			selectInterEditPage = bundle.getBoolean("select_inter_editpage", false);
			selectVideoCover = bundle.getBoolean("select_video_cover", false);
		}
		// After a restore, allResList comes back as parcelables, so the path-copy branch below is
		// skipped.
		if (savedInstanceState != null) {
			sourceType = savedInstanceState.getInt("stem_from", 0);
			allResList = savedInstanceState.getParcelableArrayList("all_res_list");
			selectMaxNum = savedInstanceState.getInt("select_max_num", selectMaxNum);
			externalList = savedInstanceState.getParcelableArrayList("external_select_list");
			startPosition = savedInstanceState.getInt("start_position", 0);
			selectInterEditPage = bundle.getBoolean("select_inter_editpage", false);
		}

		if (allResList == null) {
			allResList = new ArrayList<ResObj>();
			if (allArray != null && allArray.length > 0) {
				// 拷贝对象
				allResList.addAll(createResList(allArray));
			} else if (sourceType == 2) {
				// 从缓存获取
				allResList.addAll(resManager.resources);
			}
		}
		if (externalList == null) {
			externalList = new ArrayList<ResObj>();
			ArrayList<ResObj> selectedTempList;
			if (selectArray != null && selectArray.length > 0) {
				selectedTempList = createResList(selectArray);
				externalList.addAll(selectedTempList);
			} else if (sourceType == 2) {
				selectedTempList = resManager.getResources();
				externalList.addAll(selectedTempList);
			}
		}

		// Each selection is looked up by path, so selectedList holds the same objects as
		// allResList. Example: external ["/a","/x"] against all ["/a","/b"] gives [/a], because
		// "/x" finds null and addSelected ignores it.
		selectedList = new ArrayList<ResObj>();
		for (int i = 0; i < externalList.size(); i++) {
			ResObj temp = externalList.get(i);
			addSelected(findResByPath(temp.localPath));
		}

		// With no images, currentRes stays null. refreshDesc and refreshSelectState allow for
		// that.
		if (allResList.isEmpty()) {
			return;
		}
		// Clamps an out-of-range start. Example: start 7 with 5 images becomes 4.
		if (startPosition >= allResList.size()) {
			startPosition = allResList.size() - 1;
		}
		currentRes = allResList.get(startPosition);
		if (selectVideoCover) {
			String coverPath = allResList.get(0).localPath;
		}
	}

	/** 根据一个路径创建一个资源对象 */
	private ResObj createRes(String path) {
		// Returns null instead of an object with an empty path, so callers can skip the entry.
		if (path == null || path.isEmpty())
			return null;
		ResObj res = new ResObj();
		res.type = 1;
		res.localPath = path;
		return res;
	}

	/** 根据路径创建一组资源对象 */
	private ArrayList<ResObj> createResList(String[] paths) {
		ArrayList<ResObj> list = new ArrayList<ResObj>();
		if (paths == null || paths.length == 0)
			return list;
		ResObj res;
		for (String temp : paths) {
			res = createRes(temp);
			if (res != null)
				list.add(res);
		}
		return list;
	}

	private void cancelAutoHide() {
		this.handler.removeCallbacks(hideRunnable);
	}

	@Override
	protected boolean isAutoRestoreAPDeviceWifi() {
		return false;
	}

	/**
	 * When the UI is visible, this passes true and hides it. When it is hidden, it shows the UI
	 * and starts the auto-hide timer.
	 */
	public void toggleUi() {
		this.setUiVisible(!this.uiHidden, true);
	}

	private void enterEditPage() {
	}

	private void confirmCoverSelect() {
	}

	/**
	 * Example: with a limit of 3 and 3 already chosen, tapping an unchosen image only shows the
	 * limit toast. With a limit of 1, the clear leaves the size at 0, so the new image is added.
	 */
	private void toggleSelect() {
		if (selectedList.contains(currentRes)) {
			removeSelected(currentRes);
		} else {
			// 单选模式，就清空以前选择的
			if (selectMaxNum == 1) {
				clearSelected();
			}
			if (selectedList.size() >= selectMaxNum) {
				ToastUtils.showLong(MessageFormat.format(getString(R.string.share_select_limit_image),
				        selectMaxNum));
				return;
			}
			addSelected(currentRes);
		}
	}

	private void addSelected(ResObj obj) {
		if (obj == null)
			return;
		selectedList.add(obj);
	}

	/**
	 * Removes the last element equal to obj. If none matches, remove(null) changes nothing,
	 * because addSelected never stores null.
	 */
	private void removeSelected(ResObj obj) {
		if (obj == null)
			return;
		ResObj realObj = null;
		for (ResObj temp : selectedList) {
			if (obj.equals(temp)) {
				realObj = temp;
			}
		}
		selectedList.remove(realObj);
	}

	/**
	 * Linear scan that returns the first image with an equal path, or null.
	 */
	private ResObj findResByPath(String path) {
		if (path == null || path.isEmpty())
			return null;
		for (ResObj temp : allResList) {
			if (path.equals(temp.localPath))
				return temp;
		}
		return null;
	}

	private void clearSelected() {
		selectedList.clear();
	}

	/**
	 * Puts the selected paths on the launching Intent and sets the result, but does not finish;
	 * each caller does that. On cancel, sourceType 0 or 5 yields RESULT_FIRST_USER and other types
	 * yield RESULT_CANCELED.
	 */
	private void finishWithResult(boolean resultOk) {
		Intent intent = this.getIntent();
		intent.putExtra("select_result_list", this.getSelectedPaths());

		int resultCode;
		if (resultOk) {
			resultCode = RESULT_OK;
		} else {
			resultCode = (this.sourceType == 0 || this.sourceType == 5) ? RESULT_FIRST_USER : RESULT_CANCELED;
		}
		this.setResult(resultCode, intent);

		// Replaces the cache's selection with this one. When not filtering, resources keep only
		// the selected images, in allResList order. Example: all [a,b,c] with selection [c,a]
		// stores resources [a,c] and selected [c,a].
		if (this.sourceType == 2 && resultOk) {
			this.resManager.resources.clear();
			this.resManager.selected.clear();
			this.resManager.selected.addAll(this.selectedList);
			if (this.resManager.filtering) {
				this.resManager.resources.addAll(this.allResList);
			} else {
				for (ResObj res : this.allResList) {
					if (selectedList.contains(res))
						this.resManager.resources.add(res);
				}
			}
		}
	}

	/**
	 * Paths come out in selection order, not page order.
	 */
	private String[] getSelectedPaths() {
		String[] paths = new String[selectedList.size()];
		for (int i = 0; i < selectedList.size(); i++) {
			paths[i] = selectedList.get(i).localPath;
		}
		return paths;
	}

	//按照来源类型隐藏相关按钮
	private void hideMenuButtons() {
		// Types 0, 1 and 4 drop the whole bottom menu. Types 3 and 5 drop only the location and
		// edit buttons and their dividers.
		switch (sourceType) {
		case 0:
		case 1:
		case 4:
			//设置菜单隐藏
			ctrlMenu.setVisibility(View.GONE);
			break;
		case 3:
		case 5:
			//隐藏部分菜单按钮
			fileLocationBtnLayout.setVisibility(View.GONE);
			shareLocationLine.setVisibility(View.GONE);
			fileEditBtnLayout.setVisibility(View.GONE);
			filterEditLine.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	//按照来源类型隐藏相关View
	private void hideInfoViews() {
		// Must follow initViews, which looks these views up.
		switch (sourceType) {
		case 0:
		case 5:
			locationLayout.setVisibility(View.GONE);
			imageDescView.setVisibility(View.GONE);
			break;
		case 1:
			selectTagLayout.setVisibility(View.GONE);
			break;
		case 3:
		case 4:
			//隐藏详情
			detailInfoLayout.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * bottomMenuHeight is read here because initAnimations later builds its translations from it.
	 */
	private void initFields() {
		resManager = ResCache.getInstance();
		screenMetrics = ScreenUtils.getDisplayMetrics(this);
		bottomMenuHeight = getResources().getDimensionPixelSize(R.dimen.buttom_menu_height);
		completeFormat = getString(R.string.share_select_complete);
		dateFormat = new SimpleDateFormat(AppConstants.getFullFormat(), Locale.getDefault());
		failedIndexes = new HashSet<Integer>();
		isAutoGrivate = true;
	}

	private void initViews() {
		rootView = findViewById(R.id.root);
		ctrlMenu = findViewById(R.id.img_ctrl_menu);
		ctrlMenu.setVisibility(View.VISIBLE);
		filterEditLine = (ImageView) findViewById(R.id.filter_edit_line_img);
		fileEditBtnLayout = findViewById(R.id.file_edit_btn_lay);
		shareLocationLine = (ImageView) findViewById(R.id.share_location_line_img);
		fileLocationBtnLayout = findViewById(R.id.file_location_btn_lay);
		locationMenuIcon = (ImageView) findViewById(R.id.location_menu_iv);
		findViewById(R.id.file_edit_btn_lay).setOnClickListener(this);
		findViewById(R.id.file_location_btn_lay).setOnClickListener(this);
		findViewById(R.id.file_filter_btn_lay).setOnClickListener(this);
		
		// Registers the listener only when immersive mode is available, the same check
		// setUiVisible uses before hiding the system bars.
		if (Util.isICSOrLater() && ScreenUtils.isImmersiveSupported()) {
			VLog.v("ImagePagerSelectActivity", "set setOnSystemUiVisibilityChangeListener.");
			this.rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// Repeated callbacks with the same flags are ignored. When the system bars
					// reappear while the UI is hidden, the hide timer restarts, and hideRunnable
					// then hides them again.
					if (lastSystemUiFlags == visibility)
						return;
					if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
						if (uiHidden) {
							cancelAutoHide();
							scheduleAutoHide();
						}
					}
					lastSystemUiFlags = visibility;
				}
			});
		}

		// 隐藏滤镜功能
		if (!SystemUtils.supportsOpenGLES2(this) || !LocaleFeatures.isLocaleSupported(null)) {
			findViewById(R.id.file_filter_btn_lay).setVisibility(View.GONE);
			findViewById(R.id.share_location_line_img).setVisibility(View.GONE);
		}

		detailInfoLayout = findViewById(R.id.detail_info_ly);
		// Kept so the animation listeners can set the panel's bottom margin once each slide ends.
		detailLayoutParams = (RelativeLayout.LayoutParams) detailInfoLayout.getLayoutParams();
		locationLayout = findViewById(R.id.location_ly);
		locationImage = (ImageView) findViewById(R.id.location_img);
		locationInfoText = (TextView) findViewById(R.id.location_info_text);
		dateText = (TextView) findViewById(R.id.date_info_text);
		selectTagLayout = findViewById(R.id.select_tag_ly);
		selectTagImage = (ImageView) findViewById(R.id.select_tag_img);
		imageDescView = (TextView) findViewById(R.id.image_desc_edit);
		imageDescView.setMovementMethod(ScrollingMovementMethod.getInstance());
		// 分页
		pager = (PhotoViewPager) findViewById(R.id.pager);
		this.pagerAdapter = new ImagePagerAdapter();
		pager.setAdapter(this.pagerAdapter);
		pager.setOnPageChangeListener(pageChangeListener);
		pager.setOnInterceptTouchListener(this);
		// Set after the adapter is attached, so the pager opens on startPosition.
		pager.setCurrentItem(startPosition);

		selectTagLayout.setOnClickListener(this);
		locationInfoText.setOnClickListener(this);
		locationImage.setOnClickListener(this);

		if (!LocaleFeatures.isAlwaysEnabled(null)) {
			fileLocationBtnLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes any pending hide first, so at most one is queued and each call restarts the full
	 * delay.
	 */
	private void scheduleAutoHide() {
		handler.removeCallbacks(hideRunnable);
		handler.postDelayed(hideRunnable, autoHideDelay);
	}

	private Runnable		hideRunnable		= new Runnable() {
													@Override
													public void run() {
														// true means hide.
														setUiVisible(true, true);
													}
												};

	@SuppressWarnings("deprecation")
	protected void setUiVisible(boolean hidden, boolean cycle) {
		if (this.rootView == null)
			return;
		this.uiHidden = hidden;
		if (hidden) {
			actionBar.hide();
			if (Util.isICSOrLater() && ScreenUtils.isImmersiveSupported()) {
				ScreenUtils.setSystemUiHidden(this, pager, true, true);
			}
			// Fades the menu out only if it is showing, so a menu that hideMenuButtons removed is
			// never animated.
			if (ctrlMenu.getVisibility() != View.GONE) {
				ctrlMenu.setVisibility(View.GONE);
				Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_bottom);
				ctrlMenu.setAnimation(fadeOut);
			}
			// Nothing stays queued while the UI is already hidden.
			cancelAutoHide();
			// For types 0, 1 and 4 the detail panel is not slid.
			if (sourceType == 0 
					|| sourceType == 1
					|| sourceType == 4){
				return;
			}
			// Slides the panel down by the menu height. Its listener then sets the bottom margin
			// to 0.
			detailInfoLayout.startAnimation(hideAnimation);
		} else {
			if (Util.isICSOrLater() && ScreenUtils.isImmersiveSupported()) {
				ScreenUtils.setSystemUiHidden(this, pager, false, true);
			}
			actionBar.show();
			// When cycle is true, the UI hides itself again after autoHideDelay.
			if (cycle)
				scheduleAutoHide();
			// Returning here keeps the menu hidden for the types where hideMenuButtons removed it.
			if (sourceType == 0 
					|| sourceType == 1
					|| sourceType == 4){
				return;
			}
			ctrlMenu.setVisibility(View.VISIBLE);
			Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_bottom);
			ctrlMenu.setAnimation(fadeIn);
			// Slides the panel up by the menu height. Its listener then sets that height as the
			// bottom margin, so the panel sits above the menu.
			detailInfoLayout.startAnimation(showAnimation);
		}
	}

	/**
	 * One page per entry in allResList. Pages are built and torn down as the pager moves, and each
	 * bitmap is recycled when its page is destroyed.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private LayoutInflater	inflater;

		ImagePagerAdapter() {
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return allResList == null ? 0 : allResList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getItemPosition(Object object) {
			// Forces notifyDataSetChanged to rebuild every page. onActivityResult relies on this
			// after a filter edit changes a path.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			Object tag = view.getTag();
			if (tag != null && tag instanceof PhotoView) {
				PhotoView p = (PhotoView) tag;
				if (p.getPhoto() != null && !p.getPhoto().isRecycled()) {
					p.getPhoto().recycle();
				}
				p.release();
			}
			((ViewPager) container).removeView(view);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View imageLayout = inflater.inflate(R.layout.image_listitem_pager_image, container, false);
			PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);
			
			imageView.setMaxInitialScale(1.0f);
			imageView.setZoomable(true);
			imageView.setOnClickListener(toggleClickListener);

			Bitmap loadedImage = null;
			try {
				loadedImage = ImgUtils.getImageThumbnail(allResList.get(position).localPath, screenMetrics.widthPixels,
				        screenMetrics.heightPixels, false);
				if (loadedImage == null) {
					failedIndexes.add(position);
					VLog.i("ImagePagerSelectActivity", "load image faild:" + allResList.get(position).localPath);
				}else {
					// Unmarks a page that decodes now, so it no longer triggers the warning toast.
					failedIndexes.remove(position);
					imageView.setPhoto(loadedImage);
				}
			} catch (OutOfMemoryError e) {
				VLog.e("ImagePagerSelectActivity", e);
				if (loadedImage != null) {
					loadedImage.recycle();
				}
				SdkBootstrap.cacheManager.clearMemory();
				System.gc();
				try {
					loadedImage = ImgUtils.getImageThumbnail(allResList.get(position).localPath,
					        screenMetrics.widthPixels / 2, screenMetrics.heightPixels / 2, false);
					imageView.setPhoto(loadedImage);
					if (loadedImage == null) {
						failedIndexes.add(position);
						VLog.i("ImagePagerSelectActivity", "load image faild:" + allResList.get(position).localPath);
					} else {
						failedIndexes.remove(position);
					}
				} catch (OutOfMemoryError e2) {
					failedIndexes.add(position);
					VLog.e("ImagePagerSelectActivity", e2);
				}
			}

			// destroyItem, setPrimaryItem, getTouchRegion and onDestroy all reach the PhotoView
			// through this tag.
			imageLayout.setTag(imageView);
			((ViewPager) container).addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void setPrimaryItem(View container, int position, Object object) {
			// When the page changes, resets the zoom of the page recorded by the previous call before
			// recording the new one, so a page swiped away from is unzoomed when it comes back.
			if (currentView != null && currentView != object && currentView.getTag() != null
					&& currentView.getTag() instanceof PhotoView) {
				((PhotoView) currentView.getTag()).resetZoom();
			}
			currentView = (View) object;
		}

		@Override
		public void startUpdate(View container) {
		}

	}

	private View.OnClickListener		toggleClickListener	= new View.OnClickListener() {
															@Override
															public void onClick(View v) {
																// A tap on the photo shows or hides the bars.
																toggleUi();																
															}
														};

	private ViewPager.OnPageChangeListener	pageChangeListener	= new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Warns when this page's image failed to decode.
			if (failedIndexes.contains(position)) {
				ToastUtils.showShort(R.string.album_con_deleted_file);
			}
			// currentRes must be updated before the refresh calls, which all read it.
			currentRes = allResList.get(position);
			refreshCounter();
			refreshInfo();
		}

	};

	@Override
	public void onBackPressed() {
		// For sourceType 3, Back counts as a confirmed result. super then finishes the activity.
		finishWithResult(this.sourceType == 3);
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up follows the same result rule as Back.
			if (this.sourceType == 3) {
				finishWithResult(true);
			} else {
				finishWithResult(false);
			}
			finish();
			return true;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("start_position", pager.getCurrentItem());
		outState.putParcelableArrayList("all_res_list", allResList);
		outState.putParcelableArrayList("external_select_list", selectedList);
		outState.putInt("stem_from", sourceType);
		outState.putInt("select_max_num", selectMaxNum);
		outState.putBoolean("select_inter_editpage", false);
	}

	/**
	 * Example: on index 2 of 10 the title reads "3/10". Type 3 shows only the cover label and
	 * leaves the title empty. Types 1 and 4 hide the completion text.
	 */
	protected void refreshCounter() {
		String title = "";
		String completeText = "";
		switch (sourceType) {
		case 0:
		case 2:
		case 5:
			title = (this.pager.getCurrentItem() + 1) + "/" + allResList.size();
			completeText = MessageFormat.format(completeFormat, selectedList.size(), selectMaxNum);
			break;
		case 1:
		case 4:
			title = (this.pager.getCurrentItem() + 1) + "/" + allResList.size();
			selectCompleteText.setVisibility(View.GONE);
			break;
		case 3:
			completeText = getString(R.string.share_edit_travels_cover);
			break;

		default:
			break;
		}
		titleText.setText(title);
		selectCompleteText.setText(completeText);
	}

	@Override
	public PhotoViewPager.TouchRegion getTouchRegion(float x, float y) {
		boolean left = false;
		boolean right = false;
		if (this.currentView != null) {
			left = ((PhotoView) this.currentView.getTag()).inLeftRegion(x, y);
			right = ((PhotoView) this.currentView.getTag()).inRightRegion(x, y);
		}
		if (left) {
			if (right) {
				return PhotoViewPager.TouchRegion.BOTH;
			} else {
				return PhotoViewPager.TouchRegion.LEFT;
			}
		} else if (right) {
			return PhotoViewPager.TouchRegion.RIGHT;
		} else {
			return PhotoViewPager.TouchRegion.NONE;
		}
	}

	@Override
	public void updateActionBarMenu() {
		super.updateActionBarMenu();
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setDisplayShowCustomEnabled(true);
		View customView = getLayoutInflater().inflate(R.layout.image_pager_activity_custom_layout, null);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

		actionBar.setCustomView(customView, layoutParams);
		ViewParent parentView = customView.getParent();
		if  (parentView instanceof Toolbar){
			Toolbar toolbarView = (Toolbar)parentView;
			toolbarView.setPadding(0, 0, 0, 0);
			toolbarView.setContentInsetsAbsolute(0, 0);
		}

		titleText = (TextView) customView.findViewById(R.id.title_text);
		selectCompleteText = (TextView) customView.findViewById(R.id.select_complete_text);
		selectCompleteText.setOnClickListener(this);
		titleText.setOnClickListener(this);

		// Applies the theme background only for one product type and only when auto refresh is on.
		if (AppServices.getInstance().resourceUpdater.autoRefresh && AppConfig.productType == AppConfig.ProductType.DDPai) {
			actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.theme_menu_color));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// animationDone becomes true only after a panel slide finishes, so the first resume leaves
		// the initial UI alone.
		if (animationDone) {
			setUiVisible(false, true);
		}
	}

	private void refreshInfo() {
		refreshDesc();
		refreshLocation();
		refreshSelectState();
	}

	/**刷新对话框描述显示*/
	private void refreshDesc(){
		// A null currentRes shows empty text.
		imageDescView.setText(currentRes == null ? "" : currentRes.des);
	}

	/** 刷新地址信息 */
	private void refreshLocation() {
		// Only sourceType 2 has cache entries. The location button is disabled only when the entry
		// has an address and is checked.
		if (sourceType == 2) {
			CacheEntry cacheEntry = resManager.findEntry(currentRes);
			if (cacheEntry == null) {
				locationInfoText.setText(R.string.location_choose_no_location_info);
				dateText.setText("");
				fileLocationBtnLayout.setEnabled(true);
				locationMenuIcon.setBackgroundResource(R.drawable.location_menu_able);
			} else {
				// 拍摄时间
				dateText.setText(dateFormat.format(cacheEntry.timestamp));
				if (cacheEntry.loader != null && cacheEntry.loader.hasAddress()) {
					locationInfoText.setText(cacheEntry.loader.getStreetAddress());
					if(cacheEntry.checked) {
						fileLocationBtnLayout.setEnabled(false);
						locationMenuIcon.setBackgroundResource(R.drawable.location_menu_disable);
					} else {
						fileLocationBtnLayout.setEnabled(true);
						locationMenuIcon.setBackgroundResource(R.drawable.location_menu_able);
					}
				} else {
					locationInfoText.setText(R.string.location_choose_no_location_info);
					fileLocationBtnLayout.setEnabled(true);
					locationMenuIcon.setBackgroundResource(R.drawable.location_menu_able);
				}
			}
		}
	}
	
	private void openImageFilter() {
		if (currentRes == null) {
			return;
		}
		// Request code 2 is handled in onActivityResult, which stores the edited image's path.
		Intent intent = new Intent(this, ImgFilterActivity.class);
		intent.putExtra("img_url", currentRes.localPath);
		intent.putExtra("enter_doshare_key", false);
		startActivityForResult(intent, 2);
	}

	private void openLocation(){
	}

	private void refreshSelectState() {
		// The null check keeps contains from being asked about a missing image.
		if (currentRes != null && selectedList.contains(currentRes)) {
			selectTagImage.setBackgroundResource(R.drawable.share_select_bg);
		} else {
			selectTagImage.setBackgroundResource(R.drawable.share_un_select_bg);
		}
	}

	private void initAnimations() {
		// Moves the panel down by the menu height over 300 ms. A TranslateAnimation does not move
		// the real layout, so on end the margin is set to match and the animation is cleared.
		hideAnimation = new TranslateAnimation(0, 0, 0, bottomMenuHeight);
		hideAnimation.setDuration(300);
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				detailLayoutParams.setMargins(0, 0, 0, 0);
				detailInfoLayout.setLayoutParams(detailLayoutParams);
				detailInfoLayout.clearAnimation();
				animationDone = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});

		// Mirror of hideAnimation: moves the panel up and then restores the bottom margin.
		showAnimation = new TranslateAnimation(0, 0, 0, -bottomMenuHeight);
		showAnimation.setDuration(300);
		showAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				detailLayoutParams.setMargins(0, 0, 0, bottomMenuHeight);
				detailInfoLayout.setLayoutParams(detailLayoutParams);
				detailInfoLayout.clearAnimation();
				animationDone = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.file_edit_btn_lay) { //编辑描述
			showDescDialog();
		} else if(view.getId() == R.id.file_location_btn_lay) {
			openLocation();
		} else if(view.getId() == R.id.file_filter_btn_lay) { //图片滤镜
			openImageFilter();
		} else if (view.getId() == R.id.select_complete_text) {
			// For sourceType 3 the completion text confirms the cover instead.
			if (sourceType == 3) {
				confirmCoverSelect();
				return;
			}
			// When the edit page follows, at least one image must be chosen.
			if (selectedList.size() <= 0 && selectInterEditPage) {
				ToastUtils.showLong(R.string.share_select_some_image);
				return;
			}
			finishWithResult(true);
			if (selectInterEditPage) {
				enterEditPage();
			}
			finish();
		} else if (view.getId() == R.id.title_text) {
			if (this.sourceType == 3) {
				finishWithResult(true);
			} else {
				finishWithResult(false);
			}
			finish();
		} else if (view.getId() == R.id.select_tag_ly) {
			// Flips the current image's selection, then updates the tag image and the count.
			toggleSelect();
			refreshSelectState();
			refreshCounter();
		} else if (view.getId() == R.id.location_info_text) {

		} else if (view.getId() == R.id.location_img) {

		}
	}

	/**
	 * 显示描述对话框
	 */
	private void showDescDialog() {
		if (currentRes == null)
			return;
		if(descDialog == null) {
			String oldContent = currentRes.des ;
			descDialog = DialogFactory.createEditDialog(this, oldContent);
			descDialog.cancelable = true;
			descDialog.setConfirmListener(new View.OnClickListener() {
				@Override
				public void onClick(View p1) {
					currentRes.des = descDialog.getText();
					descDialog.dismiss();
					refreshDesc();
				}
			});			
		} else {
			descDialog.setContent(currentRes.des);
		}
		descDialog.show();
		if(descDialog.getEditText() != null) {
			descDialog.getEditText().requestFocus();
			// Focuses the field and opens the soft keyboard so the user can type at once.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(descDialog.getEditText(), 0);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1://选择地理位置
			if (resultCode == RESULT_CANCELED) return;
			
			String addrs = data.getStringExtra("dataAddrs");
			double lat = data.getDoubleExtra("dataLat", 0);
			double lnt = data.getDoubleExtra("dataLnt", 0);
			int gpsType = data.getIntExtra("gpsType", 0);

			LocationInfo resLoaderInfo;
			if (addrs != null && !addrs.isEmpty())
				resLoaderInfo = new LocationInfo(addrs);
			else
				resLoaderInfo = new LocationInfo();
			resLoaderInfo.lat = lat;
			resLoaderInfo.lng = lnt;
			resLoaderInfo.gpsType = gpsType;

			refreshLocation();
			break;
		case 2://滤镜编辑
			if (resultCode == RESULT_CANCELED)
				return;
			// The filter screen returns the saved image's path. Empty or missing paths are
			// ignored.
			String imagePath = data.getStringExtra("save_url_key");
			if (imagePath == null || imagePath.isEmpty())
				return;
			// Looks up the cache entry while currentRes still has its old path, then registers the
			// entry's loader under the new path.
			CacheEntry entry = resManager.findEntry(currentRes);
			currentRes.localPath = imagePath;
			if (entry != null)
				resManager.putLoader(imagePath, entry.loader);
			// POSITION_NONE makes this rebuild the pages, so the edited image is decoded again.
			pagerAdapter.notifyDataSetChanged();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.pager != null) {
			this.pager.destroyDrawingCache();
			for (int i = 0, count = this.pager.getChildCount(); i < count; i++) {
				Object tag = this.pager.getChildAt(i).getTag();
				if (tag != null && tag instanceof PhotoView) {
					PhotoView p = (PhotoView) tag;
					if (p.getPhoto() != null && !p.getPhoto().isRecycled()) {
						p.getPhoto().recycle();
					}
					p.release();
				}
			}
			this.pager.removeAllViews();
			this.pager = null;
		}
		rootView = null;
		handler.cancelAll();
	}

	/**
	 * Set by either panel animation's end listener. onResume reads it.
	 */
	private boolean	animationDone	= false;

	private View detailInfoLayout ;
	private RelativeLayout.LayoutParams detailLayoutParams ;
	/**
	 * Pixel height of the bottom menu. It is both the panel's slide distance and its bottom margin
	 * when shown.
	 */
	private int bottomMenuHeight ;
}
