package com.draviria.manageevent;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draviria.utils.ViewUtils;

/**
 * Rows of the repeat dialog, in the order EventCreationActivity maps positions to rules: 0 Never,
 * 1 Daily, 2 Weekly, 3 Every Weekday, 4 Monthly, 5 Yearly. The titles match the event's repeat
 * summaries. The current choice is highlighted in the colour the dialog gives a clicked row.
 */
public class EventRepeatAdapter extends BaseAdapter {

    /**
     * The order is the position-to-rule mapping. Reordering or inserting a title changes which
     * rule a row selects.
     */
    private static final String[] TITLES = {"Never", "Daily", "Weekly", "Every Weekday", "Monthly", "Yearly"};

    private Context context;

    /**
     * Stays 0 (Never) until setCurrentItem is called.
     */
    private int currentItem;

    public EventRepeatAdapter(Context context) {
        this.context = context;
    }

    public void setCurrentItem(int currentItem) {
        this.currentItem = currentItem;
    }

    public String getItemTitle(int position) {
        // A position outside 0..5 throws ArrayIndexOutOfBoundsException.
        return TITLES[position];
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public Object getItem(int position) {
        return TITLES[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each row is a ViewGroup holding the title, because the dialog colours the clicked row as a
     * ViewGroup.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        TextView title;
        if (convertView == null) {
            row = new LinearLayout(context);
            title = new TextView(context);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setTextColor(Color.BLACK);
            title.setTypeface(ViewUtils.getLightTypeface());
            int pad = (int) (14 * context.getResources().getDisplayMetrics().density);
            title.setPadding(pad, pad, pad, pad);
            row.addView(title);
        } else {
            // Recycled rows always have the shape built above: a LinearLayout whose child 0 is the
            // title.
            row = (LinearLayout) convertView;
            title = (TextView) row.getChildAt(0);
        }
        title.setText(TITLES[position]);
        // Set on every call, so a recycled row never keeps the highlight of the row it showed
        // before.
        row.setBackgroundColor(position == currentItem ? 0xFF79CDA6 : Color.TRANSPARENT);
        return row;
    }
}
