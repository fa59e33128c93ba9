/*
 * Lists alarm events of the first known device in a pull-to-refresh list, twenty per page. Opening
 * the screen or pulling goes through refreshData, which checks the network through a RefreshTask;
 * once online, dispatchLoad picks loadAlarms for a pull-down or loadNextPage for a pull-up. The
 * alarms list is shared by the adapter, both loaders and the result of the detail screen. Tapping
 * a row opens JACAlarmDetailActivity, and an event returned under delete_jac_alam is removed from
 * the list. pageCount is recomputed from the list size after each load and decides which page a
 * pull-up asks for.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;

import dialog.DialogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.AppServices;

import alarm.VideoEvent;

import app.device.Device;

public class JACAlarmActivity extends AbsActionbarActivity implements
		PullToRefreshBase.OnRefreshListener<ListView> {
	
	PullToRefreshListView pullRefreshList;   
	private LinearLayout emptyLayout; 
	private BaseAdapter adapter;
	private List<VideoEvent> alarms = new ArrayList<VideoEvent>();
	/**
	 * Number of 20-item pages the list fills, counting a partial page and never below 1; see
	 * computePageCount.
	 */
	private int pageCount = 1;
	
	private DialogUtils loadingDialog;
	
	/**
	 * Maps event types 22, 7, 9 and 23 to labels; any other type falls back to the same label as
	 * type 7.
	 */
	private String getAlarmTypeName(int alarmType){
		String typeName = "行车碰撞";
		
		switch (alarmType) {
		case 22:
			typeName = "记录仪抓拍";
			break;
		case 7:
			typeName = "行车碰撞";
			break;
		case 9:
			typeName = "停车碰撞";
			break;
		case 23:
			typeName = "停车拍照";
			break;
		}		
		return typeName;
	}
	
	private void initData(){
		getSupportActionBar().setTitle("消息列表");
		setTitleCenter(getSupportActionBar(),"消息列表");	
		computePageCount();
		refreshData(true, true);
	}
	
	/**
	 * Acts only when showLoading is true; the dialog made here fills the field, so doPre in
	 * loadAlarms then skips making its own.
	 */
	void showLoading(boolean showLoading){
		if(showLoading){
			loadingDialog = DialogUtils.createLoading(getContext(), getString(R.string.comm_loading));
			loadingDialog.show(20);
		}
	}

	private void refreshData(boolean isPullDown,boolean showLoading){
		VLog.v("JACAlarmActivity", "refreshData isPullDown = " + isPullDown);
		// RefreshTask.compareTo receives the network availability and continues the load from
		// there.
		final RefreshTask task = new RefreshTask(this,showLoading,isPullDown);
		netMgr.checkInternetAsync(task);
		
	}

	/**
	 * Ceiling of size/20 with a minimum of 1: 0 or 5 items give 1, 20 give 1, 21 give 2 and 40
	 * give 2.
	 */
	private void computePageCount(){
		pageCount = alarms.size()/20;
		if(pageCount != 0){
			pageCount += alarms.size()%20 == 0 ? 0 : 1;
		}else{
			pageCount++;
		}
	}
	
	private void loadAlarms(final boolean showLoading) {		
		VTask<Object, List<VideoEvent>> task = new VTask<Object, List<VideoEvent>>() {

			@Override
			protected List<VideoEvent> doBackground(Object data) {
				// Only the first device is queried; with no devices the result is null and doPost
				// leaves the list untouched.
				Device d = AppServices.getInstance().deviceManager.getDevices().size() > 0 ? AppServices.getInstance().deviceManager.getDevices().get(0) : null;
				List<VideoEvent> jaes = null;
				if(d != null){
					// Always requests page 1 with 20 items, so a pull-down replaces the list with
					// the first page.
					jaes = AppServices.getInstance().alarmManager.queryAlarms(AppServices.getInstance().deviceManager.getDevices().get(0),1,20);
				}						
				return jaes;
			}

			@Override
			protected void doPre() {
				super.doPre();
				// Skipped when showLoading already made a dialog, so only one loading dialog is
				// created per load.
				if (showLoading && loadingDialog == null) {
					loadingDialog = DialogUtils.createLoading(getContext(),getString(R.string.comm_loading));
					loadingDialog.show(5);
				}
			}

			@Override
			protected void doPost(List<VideoEvent> result) {
				VLog.v("JACAlarmActivity", "List<JACAlarm>:"+result);
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}

				// Completes the pull animation even when the query returned nothing.
				pullRefreshList.onRefreshComplete();
				if (result != null && result.size()>0) {
					// Sorting uses VideoEvent's natural order; a null or empty result keeps the
					// old list, so a failed refresh does not blank the screen.
					Collections.sort(result);
					alarms.clear();
					alarms.addAll(result);                                                                                                      
					computePageCount();
					adapter.notifyDataSetInvalidated();
				}			
			}
		};
	}
		
	/**
	 * Package-private so RefreshTask and RefreshConnectCallback can continue a refresh once the
	 * network is ready.
	 */
	final void dispatchLoad(boolean isPullDown, boolean showLoading){
		if(isPullDown){
			loadAlarms(showLoading);
		}else{
			loadNextPage();
		}
	}
		
	private void initViews(){
		pullRefreshList = (PullToRefreshListView) findViewById(R.id.jac_alarm_pull_refresh_list);
		pullRefreshList.setVerticalScrollBarEnabled(false);
		// BOTH allows pull-down, which reloads page 1, and pull-up, which loads the next page.
		pullRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
		pullRefreshList.setOnRefreshListener(this);
		
		emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
		pullRefreshList.setEmptyView(emptyLayout);
		
		adapter = new AlarmAdapter();
		pullRefreshList.setAdapter(adapter);
		pullRefreshList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(JACAlarmActivity.this,JACAlarmDetailActivity.class);
				intent.putExtra("jac_alarm_detail", (Serializable) alarms.get(position-1));
				// Request code 0 is what onActivityResult matches to apply a delete from the
				// detail screen.
				startActivityForResult(intent, 0);
				
			}
		});
	}
	
	/**
	 * Reads alarms directly, so each change to the list has to be followed by a notify call on the
	 * UI thread.
	 */
	class AlarmAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return alarms.size();
		}

		@Override
		public Object getItem(int position) {
			return alarms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Each inflated row looks up its four child views once and caches them in its tag for
			// reuse.
			if (convertView == null) {
				convertView = View.inflate(JACAlarmActivity.this,R.layout.item_jac_alarm_msg, null);
				holder = new ViewHolder();
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.iv_item_jac_alarm_msg);
				holder.titleText = (TextView) convertView.findViewById(R.id.tv_jac_item_alarm_title);
				holder.timeText = (TextView) convertView.findViewById(R.id.tv_jac_item_alarm_time);
				holder.serverTimeText = (TextView) convertView.findViewById(R.id.tv_jac_item_alarm_server_time);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			VideoEvent alarm = alarms.get(position);			
			// Glide is bound to the application context, so image loads are not tied to this
			// activity's lifecycle.
			Glide.with(VApplication.getContext()).load(alarm.getThumbnailUrl()).into(holder.thumbnail);
			holder.titleText.setText(getAlarmTypeName(alarm.getEventType()));
			holder.timeText.setText(TimeUtils.getTimePlayBackSeekBar(alarm.getTime(), true));
			holder.serverTimeText.setText(TimeUtils.format(alarm.getServerTime(),"MM/dd  HH:mm",true));				
			return convertView;
		}
	}

	private static class ViewHolder{
		public ImageView thumbnail;
		public TextView titleText;
		public TextView timeText;
		public TextView serverTimeText;
	}

	private void loadNextPage(){		
		VTask<Object, List<VideoEvent>> task = new VTask<Object, List<VideoEvent>>() {

			@Override
			protected List<VideoEvent> doBackground(Object data) {				
				List<VideoEvent> jaes  = null;
				if(AppServices.getInstance().deviceManager.getDevices().size() > 0){
					// Asks for page pageCount+1: with 20 items pageCount is 1 and page 2 is
					// requested; with 25 items pageCount is 2, so page 3 is requested.
					jaes = AppServices.getInstance().alarmManager.queryAlarms(AppServices.getInstance().deviceManager.getDevices().get(0),pageCount+1,20);
				}
				return jaes;
			}

			@Override
			protected void doPost(List<VideoEvent> result) {				
				pullRefreshList.onRefreshComplete();
				if (result != null && result.size()>0) {
					adapter.notifyDataSetInvalidated();
					for(VideoEvent jacAlarm : result){
						// contains uses VideoEvent.equals to skip events already listed when pages
						// overlap.
						if(!alarms.contains(jacAlarm)){
							alarms.add(jacAlarm);
						}
					}
					// Recounted before sorting; only the size matters, so the order of these two
					// steps does not change pageCount.
					computePageCount();
					Collections.sort(alarms);
					adapter.notifyDataSetChanged();
				}		
			}
		};
	} 

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-down reloads the first page without the loading dialog.
		refreshData(true, false);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		refreshData(false, false);
	}

	@Override
	protected boolean isAutoRestoreAPDeviceWifi() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the detail screen started from a row click.
		if(requestCode == 0 && data!=null){
			VideoEvent jal = (VideoEvent) data.getSerializableExtra("delete_jac_alam");
			boolean isDeleteAlamTag = false;
			if(jal != null){
				// remove(Object) matches by VideoEvent.equals; nothing changes and no notify is
				// sent when no event matches.
				isDeleteAlamTag = alarms.remove(jal);
				if(isDeleteAlamTag){
					adapter.notifyDataSetInvalidated();
				}
			}		
			VLog.v("JACAlarmActivity", "delete JACAlarm result =" + isDeleteAlamTag);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jac_alarm);
		// Views come first because initData at once starts a refresh that uses pullRefreshList and
		// the adapter.
		initViews();
		initData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
