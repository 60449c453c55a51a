/*
 * Shows a list of labels, each row a colored ring with an optional name, in one of several layouts
 * picked by label_type. For the event-create type, the list also holds one bold header row per
 * group. setLabelSize records how many labels each group has, and caculateTitleIndex turns those
 * counts into header positions. getEventCreateItem then maps every other list position back to an
 * index in mData. getView switches recycled views between header and label rows, because all rows
 * share one view type, and labels are appended through setData or addData and changed in place
 * through editItem.
 */
package com.draviria.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draviria.event.KiwiLabel;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.view.RingView;
import com.teltelix.kiwi.R;

import java.util.ArrayList;
import java.util.Collection;

public class LabelAdapter extends BaseAdapter {

    private Context mContext;

    private ArrayList<KiwiLabel> mData;
    
    /**
     * Number of labels in each group, in group order; null or empty means no header rows.
     */
    private ArrayList<Integer> labelSize;
    
    /**
     * List positions that hold a group header, derived from labelSize; stays null until labelSize
     * is set non-empty.
     */
    private ArrayList<Integer> titleIndex;
    
    private final static int LABEL_TYPE_DEFAULT = 2;
    
    private final static int LABEL_TYPE_SELECT = 3;
    
    private final static int LABEL_TYPE_NOTITLE = 6;
    
    private final static int LABEL_TYPE_EVENTCREATE = 8;
    
    private final static int LABEL_TYPE_CALENDAR_STATUS = 32;
    
    private boolean isSetCa = false;
    
    /**
     * Selects the row layout and the binding in getView; changing it with setType does not
     * re-inflate views that already exist.
     */
    private int label_type = LABEL_TYPE_SELECT;

    public LabelAdapter(Context context) {
        mContext = context;
        if (mData == null) {
            mData = new ArrayList<KiwiLabel>();
        }
    }
    
    /**
     * Needed before rows are shown in event-create mode, since getEventCreateItem reads titleIndex
     * and labelSize with no null checks.
     */
    public void setLabelSize(ArrayList<Integer> labelSize){
        this.labelSize = labelSize;
        caculateTitleIndex();
    }

    /**
     * Appends rather than replaces; a null or empty collection leaves the list untouched and sends
     * no change notice.
     */
    public void setData(Collection<? extends KiwiLabel> item) {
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
     * A null item is skipped, but the list is still notified.
     */
    public void addData(KiwiLabel item) {
        if (item != null) {
            mData.add(item);
        }
        notifyDataSetChanged();
    }

    /**
     * The index is into mData, not a list position, so in event-create mode it does not count
     * header rows; an out-of-range index is ignored with no notice.
     */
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
        // One extra row per group is counted for its header whenever labelSize is non-empty,
        // whatever label_type is.
        int size = mData.size() ;
        return size +(LangUtils.isNotEmpty(labelSize) ? labelSize.size() : 0);
    }

    @Override
    public KiwiLabel getItem(int position) {
        // In event-create mode positions include headers, so they are mapped into mData, and a
        // header position yields null.
        return label_type == LABEL_TYPE_EVENTCREATE ? getEventCreateItem(position) : mData.get(position);
    }
    
    /**
     * Copies color index, color and name from label onto the stored label that the row shows;
     * position is a list position and is resolved through getItem.
     */
    public void editItem(int position,KiwiLabel label){
        getItem(position).setColorIndex(label.getColorIndex());
        getItem(position).setColor(label.getColor());
        getItem(position).setName(label.getName());
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getItemViewType(int position) {
        // BaseAdapter reports a single view type, so headers and label rows are recycled together,
        // which is why getView converts views between the two.
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder ;
        if (convertView == null) {
            holder = new ViewHolder();
            // Type 1 has no named constant and inflates the manage-label row with ring and name.
            if (label_type == 1) {
                convertView = View.inflate(mContext, R.layout.manage_label_list_item, null);
                holder.ring = (RingView)convertView.findViewById(R.id.label_ring);
                holder.name = (TextView)convertView.findViewById(R.id.label_name);
                holder.name.setTypeface(ViewUtils.getLightTypeface());
            } else if (label_type == LABEL_TYPE_SELECT) {
                convertView = View.inflate(mContext, R.layout.p_left_label_list_item, null);
                holder.ring = (RingView)convertView.findViewById(R.id.label_ring);
                holder.name = (TextView)convertView.findViewById(R.id.label_name);
                holder.name.setTypeface(ViewUtils.getLightTypeface());
            }else if(label_type == LABEL_TYPE_DEFAULT){
                // The default type shows only the ring; no name view is looked up, so the binding
                // below skips setText for it.
                convertView = View.inflate(mContext, R.layout.manage_labels_add_item, null);
                holder.ring = (RingView)convertView.findViewById(R.id.label_ring);
            }
            else if (label_type == LABEL_TYPE_NOTITLE||label_type == LABEL_TYPE_EVENTCREATE) {
                // A header built here gets no tag; only label rows carry a ViewHolder.
                if (label_type == LABEL_TYPE_EVENTCREATE && checkIsTitle(position)) {
                    return titleView(position);
                }
                convertView = View.inflate(mContext, R.layout.p_left_label_list_item, null);
                holder.ring = (RingView)convertView.findViewById(R.id.label_ring);
                holder.name = (TextView)convertView.findViewById(R.id.label_name);
                holder.name.setTypeface(ViewUtils.getLightTypeface());
                holder.name.setTextColor(mContext.getResources().getColor(R.color.black));
            } else if (label_type == LABEL_TYPE_CALENDAR_STATUS) {
                convertView = View.inflate(mContext, R.layout.set_ca_list_item, null);
                holder.ring = (RingView)convertView.findViewById(R.id.label_ring);
                holder.name = (TextView)convertView.findViewById(R.id.label_name);
                holder.img = (ImageView)convertView.findViewById(R.id.label_img);
                holder.name.setTypeface(ViewUtils.getLightTypeface());
            }
            // This runs for every new label row. A label_type matching no branch leaves convertView null
            // here and throws.
            convertView.setTag(holder);
        } else {
            // While reusing a view, a recycled label row at a title position is turned into a
            // header, and a recycled header at a label position is turned back into a label row.
            if(label_type==LABEL_TYPE_EVENTCREATE){
                if (checkIsTitle(position)) {
                    // A recycled label row (a RelativeLayout) is replaced with a bold TextView
                    // header.
                    if(convertView instanceof RelativeLayout){
                        return titleView(position);
                    }
                }else{
                    if(convertView instanceof TextView){
                        convertView = View.inflate(mContext, R.layout.p_left_label_list_item, null);
                        holder = new ViewHolder();
                        holder.ring = (RingView)convertView.findViewById(R.id.label_ring);
                        holder.name = (TextView)convertView.findViewById(R.id.label_name);
                        holder.name.setTypeface(ViewUtils.getLightTypeface());
                        holder.name.setTextColor(mContext.getResources().getColor(R.color.black));
                        convertView.setTag(holder);
                    }
                }
            }
            holder = (ViewHolder)convertView.getTag();
        }
        // At a header position getItem returns null, so nothing is bound and the view is returned
        // as it is.
        KiwiLabel item = getItem(position);
        if (item != null) {
            holder.ring.setColor(item.getColor());
            if(label_type != LABEL_TYPE_DEFAULT)
                holder.name.setText(item.getName());
            // In select mode a visible label shows a filled ring and a hidden one an outlined
            // ring; setBack only changes rows whose layout supplied img.
            if (label_type == LABEL_TYPE_SELECT) {
                if (item.isVisible()) {
                    holder.ring.setStyle(Paint.Style.FILL);
                    holder.setBack(true);
                } else {
                    holder.ring.setStyle(Paint.Style.STROKE);
                    holder.setBack(false);
                }
            }
            if(label_type == LABEL_TYPE_CALENDAR_STATUS){
                if (item.isVisible()) {
                    holder.img.setBackgroundResource(R.drawable.ic_attend_chosen);
                } else {
                    holder.img.setBackgroundResource(R.drawable.ic_attend);
                }
            }
        }
        return convertView;
    }
    
    /** A bold group header: position 0 is the first group's title, every later one the second. */
    private TextView titleView(int position){
        TextView child = new TextView(mContext);
        child.setPadding(0, ViewUtils.rp(8), 0, ViewUtils.rp(8));
        child.setTypeface(Typeface.DEFAULT_BOLD);
        child.setTextSize(18.0f);
        child.setText(position == 0 ? "KIWI Calendars" : "GOOGLE Calendars");
        return child;
    }

    /**
     * False when titleIndex is null or empty, so types without groups never produce headers.
     */
    private boolean checkIsTitle(int position){
        return LangUtils.isEmpty(titleIndex) ? false : titleIndex.contains(position);
    }
    
    /**
     * Each header sits after all labels of earlier groups plus the earlier headers. With labelSize
     * [3, 2], group 0 adds 0 and the count becomes 3, then group 1 adds 3 + 1 = 4, giving
     * titleIndex [0, 4]. An empty labelSize keeps the previous titleIndex.
     */
    private void caculateTitleIndex(){
        if(LangUtils.isEmpty(labelSize))
            return;
        titleIndex = new ArrayList<Integer>();
        int caculatedCount = 0;
        for(int i = 0 ; i < labelSize.size(); i++){
            int value = labelSize.get(i);
            titleIndex.add(caculatedCount+i);
            caculatedCount +=value;
        }
        LogUtils.d("caculate title result %s", titleIndex);
    }
    
    /**
     * Walks the groups, each spanning its header plus value labels. A position strictly inside a
     * group's span is shifted back by one header for each group so far. With labelSize [3, 2],
     * position 2 maps to mData index 1 and position 5 to 5 - 1 - 1 = 3. Header positions, and
     * positions past the last group such as 7, return null.
     */
    private KiwiLabel getEventCreateItem(int position){
        if(!titleIndex.contains(position)){
            int count =0;
            for(int i = 0 ; i < labelSize.size();i++){
                int value = labelSize.get(i);
                if(position> count && position < count+value+1){
                    return mData.get(position-i-1);
                }
                count +=value+1;
            }
        }
        return null;
    }

    /**
     * Caches a row's child views; which fields are set depends on the layout inflated for
     * label_type.
     */
    public static class ViewHolder {
        private RingView ring;
        private TextView name;
        private ImageView img;
        
        /**
         * img is only looked up for the calendar-status layout, so for other types this returns
         * without change.
         */
        public void setBack(boolean chosen) {
            if (img == null)
                return;
            if (chosen)
                img.setBackgroundResource(R.drawable.ic_attend_chosen);
            else
                img.setBackgroundResource(R.drawable.ic_attend);
        }
    }
}
