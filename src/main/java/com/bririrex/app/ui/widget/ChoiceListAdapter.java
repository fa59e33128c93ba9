/*
 * Shows a single-choice list in which each row has a string, an optional icon and a checkbox image
 * that is filled only for the row at selectedIndex. The text-only constructor inflates one spare
 * row to measure its text and pads every string with spaces so the rows come out about equally
 * wide. The icon constructor skips that padding. getView reuses rows through a ViewHolder stored
 * in the view tag, and setSelectedIndex redraws the list so the filled checkbox moves to the new
 * row.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cam.pelnoren_app.R;

public class ChoiceListAdapter extends BaseAdapter {

	private Context context;
	private int itemLayoutRes;
	private String[] items;
	private Drawable[] icons;
	private int selectedIndex;

	public ChoiceListAdapter(Context context, String[] items, int itemLayoutRes, int selectedIndex) {
		super();
		this.context = context;
		this.itemLayoutRes = itemLayoutRes;
		this.items = items;
		this.selectedIndex = selectedIndex;
		View layout = View.inflate(context,itemLayoutRes,null);
		TextView textView = (TextView) layout.findViewById(R.id.dev_line_text);
		// items is stored by reference, so the padding changes the strings in the caller's array
		// too.
		padItems(items,textView);
	}

	public ChoiceListAdapter(Context context, String[] items, Drawable[] icons, int itemLayoutRes, int selectedIndex) {
		super();
		this.context = context;
		this.itemLayoutRes = itemLayoutRes;
		this.items = items;
		this.selectedIndex = selectedIndex;
		this.icons = icons;
	}
	/**用空格补齐各项，使其显示宽度与最宽的一项一致*/
	private void padItems(String[] items,TextView tv) {
		if(items == null || tv == null) {
			return;
		}
		int maxWidth = 0;
		tv.setText(" ");
		// An UNSPECIFIED spec with size 0 lets the TextView measure its text at natural width,
		// with no wrapping or clipping.
		tv.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int spaceWidth = tv.getMeasuredWidth();

		for(String item : items) {
			tv.setText(item);
			tv.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			if(maxWidth <= tv.getMeasuredWidth()) {
				maxWidth = tv.getMeasuredWidth();
			}
		}

		for(int i = 0 ; i < items.length ; i++) {
			tv.setText(items[i]);
			tv.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int fillSpaceSize = (maxWidth - tv.getMeasuredWidth())/spaceWidth;
			StringBuffer sb = new StringBuffer();
			// This leading space is always added, so even the widest item ends up with one
			// trailing space.
			sb.append(" ");
			for(int j=0;j<fillSpaceSize;j++) {
				sb.append(" ");
			}
			items[i] += sb.toString();
		}

	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when there is no recycled view; otherwise the holder saved in
		// the tag avoids repeated findViewById calls.
		if (convertView == null) {
			convertView = View.inflate(context, itemLayoutRes, null);
			holder = new ViewHolder();
			holder.checkBox = (ImageView) convertView.findViewById(R.id.dev_choice_cb);
			holder.textView = (TextView) convertView.findViewById(R.id.dev_line_text);
			holder.iconView = (ImageView) convertView.findViewById(R.id.dev_image_icon);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.textView.setText(items[position]);
		// The icon is shown only when the array reaches this position and holds a non-null
		// drawable. In every other case it is hidden, so a recycled row never keeps the previous
		// row's icon.
		if (icons != null && icons.length > position && icons[position] != null && holder.iconView != null) {
			holder.iconView.setVisibility(View.VISIBLE);
			holder.iconView.setImageDrawable(icons[position]);
		}else if (holder.iconView != null) {
			holder.iconView.setVisibility(View.GONE);
		}
		// Both branches set an image, so a recycled row never keeps a stale checked state.
		if (position == selectedIndex) {
			holder.checkBox.setImageDrawable(context.getResources().getDrawable(R.drawable.comm_img_checkbox_full));
		}else {
			holder.checkBox.setImageDrawable(context.getResources().getDrawable(R.drawable.comm_img_checkbox_empty_gray));
		}
		return convertView;
	}

	static class ViewHolder{
		ImageView checkBox;
		TextView textView;
		ImageView iconView;

	}
}
