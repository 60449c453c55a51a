/*
 * Lists the guests chosen for a new event. Callers replace or extend the KiwiContact list with
 * setData, addData or clear, and each refreshes the view. getView binds one contact per row with
 * an alternating background, a name, an address line and a delete icon. The delete icon only
 * reports its row position to the DeleteGuestInterface given at construction; the adapter does not
 * remove the guest, so the owner must change the data through setData or clear.
 */
package com.draviria.manageevent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draviria.contact.KiwiContact;
import com.draviria.utils.ViewUtils;
import com.draviria.view.LazyRingView;
import com.teltelix.kiwi.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EventGuestCreateAdapter extends BaseAdapter {

    private Context mContext;

    private List<KiwiContact> mData;

    private Typeface typefaceLight;

    DeleteGuestInterface mDeleteGuestInterface = null;

    public EventGuestCreateAdapter(Context context,
    DeleteGuestInterface delGuest) {

        this.mContext = context;
        this.mDeleteGuestInterface = delGuest;
        // The list is created here and never replaced, so it exists for the adapter's whole life.
        if (mData == null) {
            mData = new ArrayList<KiwiContact>();
        }
    }

    /**
     * Removes all objects from this List
     */
    public void clear() {
        if (mData != null) {
            mData.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * @post A copy of all items have been added at the end of this List
     * @param item
     */
    public void addData(Collection<? extends KiwiContact> item) {
        // A null collection is ignored and no refresh happens; addData appends, while setData
        // below empties the list first.
        if (item != null) {
            if (mData != null) {
                mData.addAll(item);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * @post All the items have been set in this List
     * @param item
     */
    public void setData(Collection<? extends KiwiContact> item) {
        if (item != null) {
            if (mData != null) {
                mData.clear();
                mData.addAll(item);
            }
            notifyDataSetChanged();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return mData.size();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift when a guest before that row is removed.
        return position;
    }

    /**
     * @pre mData != null
     * @pre position >= 0 && position < mData
     * @return View
     */
    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        typefaceLight = ViewUtils.getLightTypeface();
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.event_guest_create_list_item, null);
            holder.imageViewGuest = (LazyRingView) convertView
                    .findViewById(R.id.imgView_guest);
            holder.imageViewGuest.needScaleBitmap(true);

            holder.title = (TextView) convertView.findViewById(R.id.tv_guest_name);
            holder.email = (TextView) convertView.findViewById(R.id.textView_email);

            holder.imageViewDel = (ImageView) convertView.findViewById(R.id.imgView_del);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RelativeLayout rl = (RelativeLayout) convertView
                .findViewById(R.id.layout_event_guest_list_item);

        // Even rows get a light tint and odd rows white, so rows 0 and 2 are tinted.
        if (position % 2 == 0) {
            rl.setBackgroundColor(Color.parseColor("#f0f9f7"));
        } else {
            rl.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        holder.imageViewGuest.setImageKey(mData.get(position).getAvatar());
        
        holder.title.setTypeface(typefaceLight);
        holder.email.setTypeface(typefaceLight);

        holder.title.setText(mData.get(position).getName());
        String email = mData.get(position).getAddress();
        // An address without @ is shown as the label Facebook Friend instead of the address
        // itself.
        if (email.contains("@")) {
            holder.email.setText(mData.get(position).getAddress());
        } else {
            holder.email.setText("Facebook Friend");
        }

        // A new listener is set on every bind, so a recycled row reports its current position, not
        // the one it was first built for.
        holder.imageViewDel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDeleteGuestInterface.onDeleteGuestInterface(position);
            }
        });

        return convertView;
    }

    public final class ViewHolder {

        public LazyRingView imageViewGuest;

        public TextView title;

        public TextView email;

        public ImageView imageViewDel;

    }

    /**
     * Callback for the delete icon; it receives the position the row had when it was last bound.
     */
    public interface DeleteGuestInterface {
        /**
         * Delete guest.
         */
        void onDeleteGuestInterface(int position);
    }
}
