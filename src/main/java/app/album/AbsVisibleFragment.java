/*
 * Adds a visibility flag that is applied to a bound content view, plus a flag recording that
 * onCreateView has run.
 */
package app.album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

public abstract class AbsVisibleFragment extends AbsFragment {
	protected boolean visible = true;
	private View contentView;
	private boolean viewCreated = false;

	/**
	 * Binding reapplies the stored flag, so setVisible can be called before or after the view
	 * exists.
	 */
	protected void bindContentView(View contentView) {
		this.contentView = contentView;
		setVisible(visible);
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
		if(contentView!= null){
			contentView.setVisibility(visible?View.VISIBLE:View.GONE);
		}
	}
	public abstract void onVisibilityChanged(boolean visible);
	
	public View getCustomView() {
		return null;
	}
	public int getCustomViewHeight() {
		return 0;
	}
	
	/**
	 * 菜单被切换时
	 * 
	 * @param menu
	 * @param visible
	 */
	public void onMenuChanged(Menu menu, boolean visible){
	}

	public boolean isViewCreated() {
		return viewCreated;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// Set once the base onCreateView has returned, whatever it returned.
		viewCreated = true;
		return v;
	}
}
