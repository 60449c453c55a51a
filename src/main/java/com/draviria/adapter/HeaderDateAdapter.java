/*
 * Feeds a list with 5000 date cells, each a DateWidgetDayCell given its position as its index and
 * given the shared click listener.
 */
package com.draviria.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.draviria.view.DateWidgetDayCell;

/**
 *  时间小块上方的时间展示
 */
public class HeaderDateAdapter extends BaseAdapter {

	private Context mContext;
	private int cellW;
	private int cellH;

	public HeaderDateAdapter(Context context) {
		mContext = context;
	}

	/**
	 * The cell size is used only when a cell is created, so it must be set before the first
	 * getView, and reused cells keep their original size.
	 */
	public void setCellSize(int width, int height) {
		cellW = width;
		cellH = height;
	}

	@Override
	public int getCount() {
		return 5000;
	}

	@Override
	public DateWidgetDayCell getItem(int position) {
		// No item object is stored, and cells are identified by their index alone.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private DateWidgetDayCell.OnItemClick mClickListener;

	public void setClickListener(DateWidgetDayCell.OnItemClick l) {
		this.mClickListener = l;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DateWidgetDayCell dayCell;
		if (convertView == null) {
			dayCell = new DateWidgetDayCell(mContext, cellW, cellH, true);
		} else {
			dayCell = (DateWidgetDayCell)convertView;
		}
		dayCell.setItemClick(mClickListener);
		dayCell.setIndex(position);
		return dayCell;
	}

}
