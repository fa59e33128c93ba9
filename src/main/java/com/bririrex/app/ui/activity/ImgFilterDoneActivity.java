/*
 * Shown once an image has been saved: it reads the saved path from the save_img_url extra. It lets
 * the user share that path as an image file URI or go back to MainActivity. Connection state
 * changes reported by InternetNeedActivity are ignored here.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.cam.pelnoren_app.R;

import app.media.ImageItem;

import app.welneria.ShareUtils;

public class ImgFilterDoneActivity extends InternetNeedActivity implements View.OnClickListener{
	private TextView btnShare;
	private TextView btnBackAlbum;
	private String imgUrl;

	@Override
	protected boolean isAutoRestoreAPDeviceWifi() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_activity_filter_done_layout);
		getSupportActionBar().setTitle("美化图片");
		// getStringExtra gives null if the extra is absent; the value is used only when Share is
		// pressed.
		imgUrl = getIntent().getStringExtra("save_img_url");
		btnShare = (TextView) findViewById(R.id.btn_share);
		btnBackAlbum = (TextView) findViewById(R.id.btn_back_album);
		setupListener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void setupListener() {
		btnShare.setOnClickListener(this);
		btnBackAlbum.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_share) {
			ShareUtils.getInstance().showShareDialog(this,false,"", Uri.parse(ImageItem.toFileUri(imgUrl)), ShareUtils.TYPE_IMAGE);
		}else if(v.getId() == R.id.btn_back_album) {
			Intent intent = new Intent(this,MainActivity.class);
			// CLEAR_TOP reuses a MainActivity already in the back stack and drops the activities
			// above it, including this one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("jac_is_show_album", 1);
			intent.putExtra("jac_show_album_index", 1);
			startActivity(intent);
		}
	}

	@Override
	protected void onConnectionStateChanged(boolean isConnect) {
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			// Breaks rather than returning, so the super implementation still runs after finish().
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
