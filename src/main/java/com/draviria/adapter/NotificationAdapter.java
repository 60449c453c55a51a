/*
 * Lists notification settings, one row per string in mData, each with an email toggle and a phone
 * toggle. Each row's choice is kept twice: as a PPYNotificationType in mType and as a bitmask in
 * type_value. On every bind, type_init rebuilds the mask from mType and the toggles are checked
 * from it. A click changes the mask, and setPPYType then writes the matching type back into mType,
 * which getType exposes. The hosting Context must implement updateListener, which is told of every
 * click.
 */
package com.draviria.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draviria.manager.KiwiSettingsManager;
import com.draviria.manager.KiwiSettingsManager.PPYNotificationType;
import com.draviria.utils.ViewUtils;
import com.draviria.view.CheckableImageView;
import com.teltelix.kiwi.R;

public class NotificationAdapter extends BaseAdapter {

    private Context mContext;

    /**
     * Row labels; while null the list is empty and getItem returns an empty string.
     */
    private String[] mData;

    /**
     * One notification type per row, index-aligned with mData, so it needs at least as many
     * entries as there are rows.
     */
    private KiwiSettingsManager.PPYNotificationType[] mType;

    /**
     * Holds a per-row bitmask: email is 1 and popup is 2, so both is 3. It is resized to the
     * number of rows whenever data is set.
     */
    private int[] type_value = new int[3];

    private String TAG = NotificationAdapter.class.getSimpleName();

    public NotificationAdapter(Context context) {
        mContext = context;
    }

    /**
     * A null array keeps the previous rows and masks but still notifies; otherwise every mask
     * starts at 0 until its row is bound.
     */
    public void setData(String[] item) {
        if (item != null) {
            mData = item;
            type_value = new int[item.length];
        }
        notifyDataSetChanged();
    }

    /**
     * Does not notify the list, so rows on screen change only when they are rebound.
     */
    public void setType(PPYNotificationType[] type) {
        mType = type;
    }

    public PPYNotificationType[] getType() {
        return mType;
    }

    @Override
    public int getCount() {
        return mData != null ? mData.length : 0;
    }

    @Override
    public String getItem(int position) {
        return mData != null ? mData[position] : "";
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * With no types set, the mask keeps its current value. Email gives 1, popup 2 and both 3, and
     * any other type, None included, gives 0.
     */
    public void type_init(int position) {
        if (mType == null || mType.length == 0)
            return;
        PPYNotificationType temp = mType[position];
        if (temp == PPYNotificationType.PPYNotificationTypeEmail) {
            type_value[position] = 1;
        } else if (temp == PPYNotificationType.PPYNotificationTypePopup) {
            type_value[position] = 2;
        } else if (temp == PPYNotificationType.PPYNotificationTypeBoth) {
            type_value[position] = 3;
        } else {
            type_value[position] = 0;
        }
    }

    /**
     * Inverse of type_init: 0, 1, 2 and 3 map to None, Email, Popup and Both, and the result is
     * stored in mType[position]; any other mask stores null. Needs mType to be set.
     */
    public PPYNotificationType setPPYType(int position) {
        PPYNotificationType type = null;
        if (type_value[position] == 0) {
            type = PPYNotificationType.PPYNotificationTypeNone;
        } else if (type_value[position] == 1) {
            type = PPYNotificationType.PPYNotificationTypeEmail;
        } else if (type_value[position] == 2) {
            type = PPYNotificationType.PPYNotificationTypePopup;
        } else if (type_value[position] == 3) {
            type = PPYNotificationType.PPYNotificationTypeBoth;
        }
        mType[position] = type;
        return type;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.notification_item, null);
            holder = new ViewHolder();
            holder.mNotifiTextView = (TextView)convertView.findViewById(R.id.notification_txt);
            holder.mNotifiTextView.setTypeface(ViewUtils.getLightTypeface());
            holder.mNotifi_email = (CheckableImageView)convertView.findViewById(R.id.notification_email);
            // Type is set only when the view is inflated; position is set on every bind so a
            // recycled row's clicks change the slot of the row it now shows.
            holder.mNotifi_email.setType(1);
            holder.mNotifi_phone = (CheckableImageView)convertView.findViewById(R.id.notification_phone);
            holder.mNotifi_phone.setType(0);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        holder.mNotifi_email.setPosition(position);
        holder.mNotifi_phone.setPosition(position);
        // Even rows get the item_green background and odd rows white, set on each bind because
        // rows are recycled.
        if (position % 2 == 0)
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.item_green));
        else
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.white));

        String item = getItem(position);
        holder.mNotifiTextView.setText(item);
        // Re-deriving the mask from mType here keeps the toggles in step with earlier clicks,
        // since setPPYType wrote them back into mType.
        type_init(position);
        if (type_value[position] == 3) {// both send
            holder.mNotifi_email.setChecked(true);
            holder.mNotifi_phone.setChecked(true);
        } else if (type_value[position] == 1) {// email
            holder.mNotifi_email.setChecked(true);
            holder.mNotifi_phone.setChecked(false);
        } else if (type_value[position] == 2) {// phone
            holder.mNotifi_email.setChecked(false);
            holder.mNotifi_phone.setChecked(true);
        } else {// none
            holder.mNotifi_email.setChecked(false);
            holder.mNotifi_phone.setChecked(false);
        }

        // Listeners are replaced on each bind, and the row index comes from the clicked view's
        // stored position rather than from the captured position.
        holder.mNotifi_email.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((updateListener)mContext).onUpdateListener();
                // The listener is told before the toggle and the mask change. Email adds or
                // removes 1, so checking it on a row at 2 gives 3, which setPPYType records as
                // Both.
                CheckableImageView temp = (CheckableImageView)v;
                temp.toggle();
                if (temp.isChecked()) {
                    type_value[temp.getPosition()]++;
                } else {
                    type_value[temp.getPosition()]--;
                }
                setPPYType(temp.getPosition());
            }
        });
        holder.mNotifi_phone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((updateListener)mContext).onUpdateListener();
                CheckableImageView temp = (CheckableImageView)v;
                temp.toggle();
                if (temp.isChecked()) {
                    // Phone adds or removes 2, so unchecking it on a row at 3 leaves 1, which is
                    // recorded as Email.
                    type_value[temp.getPosition()] = type_value[temp.getPosition()] + 2;
                } else {
                    type_value[temp.getPosition()] = type_value[temp.getPosition()] - 2;
                }
                setPPYType(temp.getPosition());
            }
        });

        return convertView;
    }

    /**
     * Caches the row's text and its two toggles, found once when the row is inflated.
     */
    public static class ViewHolder {

        private TextView mNotifiTextView;

        private CheckableImageView mNotifi_email;

        private CheckableImageView mNotifi_phone;

    }

    /**
     * The Context passed to the constructor must implement this; the click handlers cast it with
     * no check.
     */
    public interface updateListener {
        public void onUpdateListener();
    }
}
