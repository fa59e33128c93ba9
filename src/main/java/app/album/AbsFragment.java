/*
 * Provides a base fragment that captures its host activity once and takes the phone and Wi-Fi
 * managers from the app services when its view is created. It also keeps the action bar title and
 * menu in step with the lifecycle. onAttach and onCreateView both pass through attachActivity,
 * which keeps only the first non-null activity. onResume then refreshes the title, asks for a
 * device reconnect when the subclass shows the toolbar, and updates the menu. Weak tools are held
 * in a manager created on first use and released in onDestroy.
 */
package app.album;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.core.AppServices;
import app.device3.PhoneManager;
import app.status.WifiNetworkManager;

import app.weaktool.WeakTool;
import app.weaktool.WeakToolHost;
import app.weaktool.WeakToolManager;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.AbsActionbarActivity;

public abstract class AbsFragment extends Fragment implements WeakToolHost {
	/**
	 * 退出动画开始时弹出回退栈并隐藏容器
	 */
	public static class FragmentCloseExitAnimListener implements Animation.AnimationListener {
		ViewGroup container;
		FragmentManager fragmentManager;

		public FragmentCloseExitAnimListener(FragmentManager fragmentManager, ViewGroup container) {
			this.container = container;
			this.fragmentManager = fragmentManager;
		}

		/**
		 * The work happens when the exit animation starts. The back stack is popped only when it
		 * holds an entry, and the container is then emptied and set GONE. Any exception is logged
		 * and swallowed, so this callback never throws.
		 */
		public void onAnimationStart(Animation animation) {
			try {
				if (fragmentManager.getBackStackEntryCount() > 0)
					fragmentManager.popBackStack();
				container.removeAllViews();
				container.setVisibility(View.GONE);
			} catch (Exception e) {
				VLog.e("FragmentCloseExitAnimListener", e);
			}
		}

		public void onAnimationRepeat(Animation animation) {

		}

		public void onAnimationEnd(Animation animation) {

		}
	};
	
	protected PhoneManager phoneManager;
	/**
	 * Replaced by the concrete subclass's simple name on every attachActivity call, so lifecycle
	 * logs name the real fragment.
	 */
	private String tag="AbsFragment";
	protected WifiNetworkManager wifiNetworkManager;
	protected Activity activity;
	protected InputMethodManager inputMethodManager;
	protected ActionBar actionBar;
	/**
	 * 弱事件机制管理器
	 */
	private WeakToolManager weakToolManager;
	/***
	 * fragment的标题
	 */
	public String title = "";
	/**
	 * Read only by updateActionBarTitle; when false the title is hidden even if getTitle returns
	 * text.
	 */
	private boolean titleVisible = true;
	
	private void refreshState() {
	}

	/**
	 * Has no effect until attachActivity has found an AbsActionbarActivity host. A non-null title
	 * goes through styleActionBar, which switches the plain title off again in favour of its
	 * custom view.
	 */
	private void updateActionBarTitle() {
		if (actionBar == null) {
			return;
		}

		if (getTitle() == null || !titleVisible) {
			actionBar.setDisplayShowTitleEnabled(false);
		} else {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(getTitle());
			styleActionBar(actionBar, getTitle());
		}
	}

	public String getResString(int id) {
		return this.getContext().getString(id);
	}

	/**
	 * 更新用于显示标题的视图
	 *
	 */
	public void styleActionBar(ActionBar bar, String title){
		// The mask equals the flags, so both custom view and title display are switched on; the
		// final call below turns the plain title off, leaving only the centred TextView.
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE,
				ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
		// Needs the stored activity, so attachActivity must have run first; the size is a pixel
		// dimension, hence COMPLEX_UNIT_PX.
		TextView tv = new TextView(activity);
		tv.setText(title);
		tv.setTextColor(getResources().getColor(R.color.white_full));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.font_size_20));
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		tv.setLayoutParams(params);
		tv.setGravity(Gravity.CENTER);
		bar.setCustomView(tv, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.CENTER));
		bar.setDisplayShowTitleEnabled(false);
		
	}
	
	/**
	 * 特定fragment可以重写如何处理event
	 *
	 * @param event
	 */
	public void onEvent(Object event) {
	}

	/**
	 * A null task is ignored; any other is queued on the application-wide UI handler, not on a
	 * handler owned by this fragment.
	 */
	public void postToUi(Runnable task) {
		if (task != null) {
			VApplication.getApplication().globalUiHanlder.post(task);
		}
	}
	
	/**
	 * 添加弱事件工具对象
	 * 
	 * @param weakTool
	 */
	@Override
	public void addWeakTool(WeakTool weakTool) {
		// Created on the first add only, which is why removeWeakTool and onDestroy check for null.
		if (weakToolManager == null) {
			weakToolManager = new WeakToolManager();
		}
		weakToolManager.addWeakTool(weakTool);
	}

	public void goBack() {
		if (activity instanceof AbsActionbarActivity) {
			((AbsActionbarActivity) activity).backAction();
		}
	}

	public abstract String getTitle();
	
	public void onMessage(Object message) {
	}

	public boolean interceptsBack() {
		return false;
	}

	public final Resources getAppResources() {
		return getContext().getResources();
	}
	
	protected abstract boolean shouldShowToolbar();
	
	@Override
	public final Context getContext() {
		// Falls back to the application context until an activity is captured, so getResString and
		// getAppResources still have a context.
		return activity!=null?activity:VApplication.getContext();
	}

	/** 更新actionbar菜单 */
	public void updateMenu(){
		if (activity instanceof AbsActionbarActivity) {
			((AbsActionbarActivity) activity).updateActionBarMenu();
		}
	}

	private void attachActivity(Activity dActivity) {
		tag = getClass().getSimpleName();
		// The tag is refreshed before this check, but a second call, such as the one from
		// onCreateView after onAttach, returns here without replacing the activity or refetching
		// services.
		if (dActivity == null || activity!=null) {
			return;
		}
		activity = dActivity;
		refreshState();
		inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (activity instanceof AbsActionbarActivity) {
			// Stays null for any other host type, and title updates are then skipped.
			actionBar = ((AbsActionbarActivity) activity).getSupportActionBar();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		attachActivity(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Requires AppServices.phoneManager to be non-null. Returns null; subclasses supply the
		// view.
		attachActivity(getActivity());
		phoneManager = AppServices.getInstance().phoneManager;
		wifiNetworkManager = phoneManager.statManager;
        setHasOptionsMenu(true);
		return null;
	}

	@Override
	public void onDestroy() {
		refreshState();
		VLog.d(tag, "onDestroy()");
		if (weakToolManager != null) {
			weakToolManager.release(true);
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		updateMenu();
	}

	@Override
	public void onResume() {
		refreshState();
		VLog.d(tag, "onResume()");
		// !!!<note> 刷新actionbar上title和图片显示; 勿删 !!!
		updateActionBarTitle();
		super.onResume();
        // Reconnects only for fragments that show the toolbar, and only once onCreateView has set
        // wifiNetworkManager.
        if (shouldShowToolbar() && wifiNetworkManager != null) {
			wifiNetworkManager.reconnectDevice();
		}
		// Runs after the reconnect check; onPause also calls updateMenu, so the host menu follows
		// each resume and pause.
		updateMenu();
	}
	
	@Override
	public void onStop() {
		refreshState();
		VLog.d(tag, "onStop()");
		super.onStop();
	}
	
	/**
	 * 删除弱事件工具对象
	 * 
	 * @param weakTool
	 */
	@Override
	public void removeWeakTool(WeakTool weakTool) {
		if (weakToolManager != null) {
			weakToolManager.removeWeakTool(weakTool);
		}
	}
}
