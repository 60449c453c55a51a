/*
 * Supplies the rows of an action-sheet list. getCount and getView both read the shared items list.
 * getView builds a centred, padded TextView only when no recycled view is passed in, then sets
 * each row's text and colour from its ButtonAlertInfo.
 */
package com.draviria.manageevent;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draviria.utils.ViewUtils;
import com.draviria.view.ButtonAlertInfo;

import java.util.List;

/**
 * Rows of an action sheet: each ButtonAlertInfo shows its text, centred, in its own colour.
 */
public class AlertAdapter extends BaseAdapter {

	private Context context;

	private List<ButtonAlertInfo> items;

	public AlertAdapter(Context context, List<ButtonAlertInfo> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so the list never asks for an item from it.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text;
		if (convertView == null) {
			text = new TextView(context);
			text.setGravity(Gravity.CENTER);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			text.setTypeface(ViewUtils.getLightTypeface());
			// 14 dp turned into pixels, e.g. density 2.0 gives 28 px on every side.
			int pad = (int) (14 * context.getResources().getDisplayMetrics().density);
			text.setPadding(pad, pad, pad, pad);
		} else {
			text = (TextView) convertView;
		}
		ButtonAlertInfo item = items.get(position);
		text.setText(item.getText());
		text.setTextColor(item.getStyle());
		return text;
	}
}
