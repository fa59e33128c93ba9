/*
 * Compound layout that holds the images of a trip snapshot: map, drive score, speed, elevation and
 * property. Each constructor inflates the layout into this view and caches the child views, and
 * every setter relies on that. Callers pass in bitmaps and read back the inner content layout
 * through getRootViewForBmp.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cam.pelnoren_app.R;

public class TrackSnapshotView extends LinearLayout {

	View rootView = null;
	RelativeLayout contentLayout;
	
	ImageView mapImage = null;
	ImageView driveScoreImage = null;
	ImageView driveSpeedImage = null;
	RelativeLayout elevationLayout = null;
	ImageView elevationImage = null;
	ImageView propertyImage = null;

	public TrackSnapshotView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public TrackSnapshotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public TrackSnapshotView(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		// Passing this as the root attaches the layout to this LinearLayout, and inflate then
		// returns the root, so rootView is this view itself.
		rootView = LayoutInflater.from(context).inflate(R.layout.track_detail_snapshot_layout, this);
		contentLayout = (RelativeLayout)rootView.findViewById(R.id.ll_content);
		mapImage = (ImageView) rootView.findViewById(R.id.iv_track_map_bmp);
		driveScoreImage = (ImageView) rootView.findViewById(R.id.iv_drive_scroe_bmp);
		driveSpeedImage = (ImageView) rootView.findViewById(R.id.iv_drive_speed_bmp);
		elevationLayout = (RelativeLayout) rootView.findViewById(R.id.rl_drive_elevation);
		elevationImage = (ImageView) rootView.findViewById(R.id.iv_drive_elevation_bmp);
		propertyImage = (ImageView) rootView.findViewById(R.id.iv_drive_property_bmp);
	}

	/**
	 * Returns the inner content layout, not this view.
	 */
	public View getRootViewForBmp(){
		return contentLayout;
	}
	
	public void setDriEleBmp(Bitmap bmp){
		elevationImage.setImageBitmap(bmp);
	}
	
	/**
	 * False uses GONE, so the elevation block also gives up its space in the layout.
	 */
	public void setDriEleRlVisible(boolean isvisible){
		int v = isvisible?View.VISIBLE:View.GONE;
		elevationLayout.setVisibility(v);
	}
	
	public void setDriProperBmp(Bitmap bmp){
		propertyImage.setImageBitmap(bmp);
	}
	
	public void setDriScoreBmp(Bitmap bmp){
		driveScoreImage.setImageBitmap(bmp);
	}
	
	public void setDriSpeedBmp(Bitmap bmp){
		driveSpeedImage.setImageBitmap(bmp);
	}
	
	public void setMapBmp(Bitmap bmp){
		// The map image is sized to the bitmap's pixel height before the bitmap is set; the cast
		// requires the image's parent to be a RelativeLayout.
		int h = bmp.getHeight();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mapImage.getLayoutParams();
		lp.height = h;
		mapImage.setLayoutParams(lp);
		mapImage.setImageBitmap(bmp);
	}
}
