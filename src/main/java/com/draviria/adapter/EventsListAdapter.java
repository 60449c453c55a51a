/*
 * Lists calendar events as rows, each showing a start time or an all-day label, the title and a
 * label color bar. Rows are inflated once, cached in a ViewHolder and restyled on every bind.
 * Events that have already ended turn gray, and events the user declined get their title struck
 * through.
 */
package com.draviria.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draviria.contact.KiwiContact;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiLabel;
import com.draviria.utils.LangUtils;
import com.draviria.utils.ViewUtils;
import com.teltelix.kiwi.R;

import java.util.ArrayList;
import java.util.Date;

public class EventsListAdapter extends BaseAdapter {
    private String TAG = EventsListAdapter.class.getSimpleName();
    private Context mContext;
    private ArrayList<KiwiEvent> mData;

    public EventsListAdapter(Context context) {
        mContext = context;
    }

    public void clear() {
        notifyDataSetChanged();
    }

    /**
     * The list passed in is kept as is, so remove also deletes from the caller's list.
     */
    public void setData(ArrayList<KiwiEvent> item) {
        mData = item;
        notifyDataSetChanged();
    }

    /**
     * An out-of-range index, or no data, is ignored without notifying.
     */
    public void remove(int index) {
        if (mData != null && index >= 0 && index < mData.size()) {
            mData.remove(index);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public KiwiEvent getItem(int position) {
        return mData != null ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.event_item, null);
            holder.time = (TextView) convertView.findViewById(R.id.event_time);
            holder.events = (TextView) convertView.findViewById(R.id.events);
            holder.label = convertView.findViewById(R.id.label_color);
            // Typefaces are set only when a row is inflated, since recycled rows keep them.
            holder.time.setTypeface(ViewUtils.getLightTypeface());
            holder.events.setTypeface(ViewUtils.getLightTypeface());
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        KiwiEvent item = getItem(position);
        if (item != null) {
            if (item.isAllDay()) {
                holder.time.setText(mContext.getString(R.string.all_day));
            } else {
                holder.time.setText("" + LangUtils.formatStartDate(item.getDtStart()));
            }
            holder.events.setText(item.getDisplayTitle());
            KiwiLabel label = item.getLabel();
            if (label != null) {
                holder.label.setBackgroundColor(label.getColor());
            }

            // For an all-day event the end is first moved to the end of its day, and any end
            // before now then grays the row.
            Date endDate = item.getDtEnd();
            if (item.isAllDay())
                endDate = LangUtils.cc_dateByMovingToEndOfDay(endDate, false);
            // Both colors are set on every bind because a recycled row would otherwise keep the
            // previous event's gray or black.
            if (endDate.compareTo(new Date()) < 0) {
                holder.time.setTextColor(mContext.getResources().getColor(R.color.gray));
                holder.events.setTextColor(mContext.getResources().getColor(R.color.gray));
            } else {
                holder.time.setTextColor(mContext.getResources().getColor(R.color.black));
                holder.events.setTextColor(mContext.getResources().getColor(R.color.black));
            }

            // setFlags replaces the paint flags with the strike-through flag alone, while the
            // other branch clears only strike-through. One of them runs on each bind, so a
            // recycled row never keeps another event's state.
            if (item.getAttendStatus() == KiwiContact.KiwiContactAttendStatus.KiwiContactAttendStatusNo) {
                holder.events.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.events.getPaint().setStrikeThruText(false);
            }
        }
        return convertView;
    }

    public static class ViewHolder {
        private TextView time, events;
        private View label;
    }
}
