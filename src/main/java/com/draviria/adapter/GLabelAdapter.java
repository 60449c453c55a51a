/*
 * Shows Google calendars as label rows, each with a color ring and, in most layouts, a name. The
 * row layout and how visibility is drawn depend on label_type, which defaults to 3 and is changed
 * through setType. Calendars build up through setData and addData and are dropped with remove or
 * clearData, and these changes notify the list. Each GoogleCalendar is read as a KiwiLabel for its
 * color, name and visibility.
 */
package com.draviria.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.event.KiwiLabel;
import com.draviria.google.calendar.GoogleCalendar;
import com.draviria.utils.Constant;
import com.draviria.utils.LangUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.view.RingView;
import com.teltelix.kiwi.R;

import java.util.ArrayList;
import java.util.Collection;

public class GLabelAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<GoogleCalendar> mData;
    private int label_type = 3;
    private boolean isSetCa = false;

    public GLabelAdapter(Context context) {
        mContext = context;
        if (mData == null) {
            mData = new ArrayList<GoogleCalendar>();
        }
    }

    public void setData(Collection<? extends GoogleCalendar> item) {
        // Empty or null input is skipped without notifying. Otherwise the calendars are appended
        // after any already held rather than replacing them.
        if (!LangUtils.isEmpty(item)) {
            if (mData != null) {
                mData.addAll(item);
            }
            notifyDataSetChanged();
        }
    }

    public void clearData() {
        mData.clear();
        notifyDataSetChanged();
    }

    /**
     * A null item is not added, but observers are still notified.
     */
    public void addData(GoogleCalendar item) {
        if (item != null) {
            mData.add(item);
        }
        notifyDataSetChanged();
    }

    public void remove(int index) {
        if (index >= 0 && index < mData.size()) {
            mData.remove(index);
            notifyDataSetChanged();
        }
    }

    public void setType(int type) {
        label_type = type;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public GoogleCalendar getItem(int position) {
        return mData.get(position);
    }

    /**
     * Only the name is copied from the label onto the stored calendar, so its color and visibility
     * stay as they were.
     */
    public void editItem(int position, KiwiLabel label) {
        getItem(position).setName(label.getName());
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // The layout is picked only when a row is first inflated, so setType should run before
            // the list draws any row. Recycled rows keep the layout and views they were built
            // with.
            if (label_type  == 1) {
                convertView = View.inflate(mContext, R.layout.manage_label_list_item, null);
                holder.ring = (RingView) convertView.findViewById(R.id.label_ring);
                holder.name = (TextView) convertView.findViewById(R.id.label_name);
                holder.name.setTypeface(ViewUtils.getLightTypeface());
            } else if (label_type  == 3) {
                convertView = View.inflate(mContext, R.layout.p_left_label_list_item, null);
                holder.ring = (RingView) convertView.findViewById(R.id.label_ring);
                holder.name = (TextView) convertView.findViewById(R.id.label_name);
                holder.name.setTypeface(ViewUtils.getLightTypeface());
            } else if (label_type  == 2) {
                // Type 2 rows have no name view, which is why the name is not set for that type
                // below.
                convertView = View.inflate(mContext, R.layout.manage_labels_add_item, null);
                holder.ring = (RingView) convertView.findViewById(R.id.label_ring);
            } else if (label_type  == 6) {
                convertView = View.inflate(mContext, R.layout.p_left_label_list_item, null);
                holder.ring = (RingView) convertView.findViewById(R.id.label_ring);
                holder.name = (TextView) convertView.findViewById(R.id.label_name);
                holder.name.setTypeface(ViewUtils.getLightTypeface());
                // Type 6 uses the same layout as type 3 but forces black names and skips the
                // visibility styling applied to type 3.
                holder.name.setTextColor(mContext.getResources().getColor(R.color.black));
            } else if(label_type == Constant.SETTING_LABEL_CALENDAR){
                convertView = View.inflate(mContext, R.layout.set_ca_list_item, null);
                holder.ring = (RingView) convertView.findViewById(R.id.label_ring);
                holder.name = (TextView) convertView.findViewById(R.id.label_name);
                holder.img = (ImageView)convertView.findViewById(R.id.label_img);
                holder.name.setTypeface(ViewUtils.getLightTypeface());

            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        KiwiLabel item = getItem(position);
        if (item != null) {
            holder.ring.setColor(item.getColor());
            if (label_type  != 2)
                holder.name.setText(item.getName());
            // In type 3 a visible calendar draws a filled ring and a hidden one draws an outlined
            // ring.
            if (label_type  == 3) {
                if (item.isVisible()) {
                    holder.ring.setStyle(Paint.Style.FILL);
                    holder.setBack(true);
                } else {
                    holder.ring.setStyle(Paint.Style.STROKE);
                    holder.setBack(false);
                }
            }
            // In the settings calendar layout, visibility is shown by the check image instead of
            // by the ring style.
            if (label_type == Constant.SETTING_LABEL_CALENDAR){
                if (item.isVisible()) {
                    holder.img.setBackgroundResource(R.drawable.ic_attend_chosen);
                } else {
                    holder.img.setBackgroundResource(R.drawable.ic_attend);
                }
            }
        }
        return convertView;
    }

    public static class ViewHolder {
        private RingView ring;
        private ImageView img;
        private TextView name;

        /**
         * Does nothing when the row has no image view, and only the settings calendar layout
         * assigns one.
         */
        public void setBack(boolean visible) {
            if (img == null) {
                return;
            }
            if (visible) {
                img.setBackgroundResource(R.drawable.ic_attend_chosen);
            } else {
                img.setBackgroundResource(R.drawable.ic_attend);
            }
        }

    }
}
