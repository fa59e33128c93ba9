/*
 * Shows the album as mode views stacked in a frame layout, one visible at a time, with a two-tab
 * header view that switches modes. onCreateView builds the container, collects its children as
 * mode views and hands each the activity and saved state. The mode views' onResume is held back
 * until the fragment first becomes visible. After that, resume, pause and save are forwarded to
 * them, and each visibility change or resume posts a delayed re-show of the current mode.
 */
package app.album;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.core.AppConfig;
import app.ui3.WeakOwnerHandler;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.handlerview.AbsHandlerView;
import com.bririrex.app.ui.handlerview.AlbumPhotosModeView;

import java.util.ArrayList;

public class AlbumFragment extends AbsVisibleFragment implements
		View.OnClickListener {
	private TextView photoTextView;
	private TextView mapTextView;
	private View customView;
	/**
	 * Index into modeViews; showMode resets any value past the end to 0.
	 */
	private int currentMode = 0;
	/**
	 * Stays true until the first onVisibilityChanged(true); while true, pause, resume and save are
	 * not forwarded to the mode views.
	 */
	private boolean firstLoad = true;
	private int selectedTab = 0;

	private WeakOwnerHandler<AlbumFragment> uiHandler = new WeakOwnerHandler<AlbumFragment>(this) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
		};
	};

	private FrameLayout modesContainer;
	/**
	 * 相册的各个模式视图
	 */
	private ArrayList<AbsHandlerView> modeViews = new ArrayList<AbsHandlerView>();
	
	/**
	 * Checks visible when it runs, so a refresh queued before the fragment was hidden does
	 * nothing.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			VLog.v("AlbumFragment", "refreshUiRunnable updateAlbumMode");
			if (visible) {
				// 重新显示mode，可以处理删除照片或视频后刷新界面的场景
				showMode(currentMode);
			}
		}
	};
	
	/**
	 * Example: with a single mode view, showMode(1) from the second tab sets currentMode to 0 and
	 * shows that view again. The shown view also has its overlay hidden, and every other view is
	 * set GONE.
	 */
	public void showMode(int mode) {
		currentMode = mode;
		AbsHandlerView modeView = null;
		int size = modeViews.size();
		// A mode with no view of its own falls back to mode 0.
		if (currentMode >= size) {
			currentMode = 0;
		}

		for (int i = 0; i < size; i++) {
			modeView = modeViews.get(i);
			if (currentMode == i) {
				modeView.setVisibility(View.VISIBLE);
				modeView.hideOverlay();
			} else {
				modeView.setVisibility(View.GONE);
			}
		}

		(( AbsActionbarActivity)activity).onMsg(16908801,null);
	}
	@Override
	protected boolean shouldShowToolbar() {
		return false;
	}

	@Override
	public String getTitle() {
		return title;
	}
	
	@Override
	public void onVisibilityChanged(boolean visible) {
		if(visible && firstLoad){
			firstLoad = false;
			for (AbsHandlerView view : modeViews) {
				view.onResume();
			}
		}
		
		if(visible){
			uiHandler.removeCallbacks(refreshRunnable);
			// Removing first keeps at most one pending refresh, so several visibility changes
			// within 300 ms lead to one showMode call.
			uiHandler.postDelayed(refreshRunnable, 300);
		}
	}
	
	@Override
    public View getCustomView() {
		return AppConfig.chineseEnv && !AppConfig.isOfflineImage()?customView:null;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		title = getResString(R.string.main_fragment_album);

		modesContainer = (FrameLayout) inflater.inflate(R.layout.album_fragment_modes_layout, null);
		// The flag is applied by bindContentView, so the container starts GONE until
		// setVisible(true) is called.
		setVisible(false);
		bindContentView(modesContainer);
		
		// 普通模式
		AlbumPhotosModeView photosModeView = new AlbumPhotosModeView(activity);
		// Index 0 makes this view the first child, and so mode 0.
		modesContainer.addView(photosModeView, 0);
		customView = inflater.inflate(R.layout.album_custom_layout, null);
		photoTextView=(TextView)customView.findViewById(R.id.custom_photo_text);
		mapTextView=(TextView)customView.findViewById(R.id.custom_map_text);
		photoTextView.setOnClickListener(this);
		mapTextView.setOnClickListener(this);
		
		int count = modesContainer.getChildCount();
		AbsHandlerView modeView = null;
		for (int i = 0; i < count; i++) {
			// Every child is cast, so any view the layout itself contains must be an
			// AbsHandlerView.
			modeView = (AbsHandlerView) modesContainer.getChildAt(i);
			modeViews.add(modeView);
			modeView.setContainer((AbsActionbarActivity)activity, this, savedInstanceState);
		}
		return modesContainer;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		for (AbsHandlerView view : modeViews) {
			view.refresh();
		}
		uiHandler.cancelAll();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		for (AbsHandlerView view : modeViews) {
			view.loadData();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(!firstLoad){
			for (AbsHandlerView view : modeViews) {
				view.onPause();
			}
		}
	}
	
	@Override
	public void onResume() {
		VLog.v("AlbumFragment", "onResume");
		super.onResume();
		// Before first visibility nothing is forwarded. After it, each resume forwards onResume
		// and schedules the same delayed refresh as a visibility change.
		if(!firstLoad){
			for (AbsHandlerView view : modeViews) {
				view.onResume();
			}
			uiHandler.removeCallbacks(refreshRunnable);
			uiHandler.postDelayed(refreshRunnable, 300);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(!firstLoad){
			for (AbsHandlerView view : modeViews) {
				view.restoreState(outState);
			}
		}
	}
	
	public void notifyActionBarChanged(boolean firstVisible) {
		((AbsActionbarActivity)activity).onMsg(16908801, null);
	}

	@Override
	public void onClick(View view) {
		if(view.getId()==R.id.custom_photo_text){
			// Clicking the tab that is already selected returns before showMode. A new selection
			// swaps background and text colour between the two tabs, then shows the mode whose
			// index equals the tab.
			if(selectedTab==0){
				return;
			}
			selectedTab=0;
			photoTextView.setBackgroundDrawable(null);
			photoTextView.setBackgroundResource(R.drawable.onroad_actionbar_custom_left_pre);
			photoTextView.setTextColor(activity.getResources().getColor(R.color.comm_text_color_white));
			mapTextView.setBackgroundDrawable(null);
			mapTextView.setTextColor(activity.getResources().getColor(R.color.gray_ffc9c4));
		}else if(view.getId()==R.id.custom_map_text){
			if(selectedTab==1){
				return;
			}
			selectedTab=1;
			photoTextView.setBackgroundDrawable(null);
			photoTextView.setTextColor(activity.getResources().getColor(R.color.gray_ffc9c4));
			mapTextView.setBackgroundDrawable(null);
			mapTextView.setBackgroundResource(R.drawable.onroad_actionbar_custom_left_pre);
			mapTextView.setTextColor(activity.getResources().getColor(R.color.comm_text_color_white));
		}else{
			return;
		}
		showMode(selectedTab);
	}
}
