/*
 * Backs a list of event guests. setData replaces the held contacts and clear empties them, and
 * each notifies the list so that getView redraws. getView inflates a row only when no recycled
 * view is given, caches that row's child views in a ViewHolder tag, and then fills in the avatar,
 * name and address. Tapping a row's delete icon passes that row's position to the
 * DeleteGuestInterface given at construction; the adapter itself removes nothing.
 */
package com.draviria.manageevent;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draviria.contact.KiwiContact;
import com.draviria.view.LazyRingView;
import com.teltelix.kiwi.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EventGuestsAdapter extends BaseAdapter{
    private Context mContext;
    private List<KiwiContact> mData;
    EventGuestCreateAdapter.DeleteGuestInterface mDeleteGuestInterface = null;
	/**
	 * The list starts empty, so getCount returns 0 until setData supplies contacts.
	 */
	public EventGuestsAdapter(Context context, EventGuestCreateAdapter.DeleteGuestInterface delI) {
		mContext = context;
		mDeleteGuestInterface = delI;
        if (mData == null) {
        	mData = new ArrayList<KiwiContact>();
        }
	}
	
    public void clear() {
    	if(mData != null) {
    		mData.clear();
    	}
        notifyDataSetChanged();
    }

    /**
     * A null collection is ignored without any notification, so the current rows stay. Otherwise
     * the list's contents are replaced by copying the elements in, and later changes to the
     * caller's collection do not reach the adapter.
     */
    public void setData(Collection<? extends KiwiContact> item) {
    	if(item != null) {
    		if(mData != null) {
    			mData.clear();
    			mData.addAll(item);
    		}
            
            notifyDataSetChanged();
    	}
    }
    
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids follow row order rather than the contact.
		return position;
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated without a parent; the view is then reused through convertView and its
            // ViewHolder tag.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.event_guest_list_item, null);

            viewHolder.imageViewGuest = (LazyRingView) convertView.findViewById(R.id.imgView_guest);
            viewHolder.imageViewGuest.needScaleBitmap(true);
            viewHolder.title = (TextView) convertView.findViewById(R.id.tv_guest_name);
            viewHolder.email = (TextView) convertView.findViewById(R.id.textView_email);
            viewHolder.imageViewDel = (ImageView) convertView.findViewById(R.id.imgView_del);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        // Alternate row background colors
        RelativeLayout rl_layout = (RelativeLayout) convertView.findViewById(R.id.layout_event_guest_list_item);
        // Positions 0, 2, 4 get the tinted color and odd positions get white. The color is set on
        // every bind because a recycled row keeps the color from its last position.
        if (position % 2 == 0) {
        	rl_layout.setBackgroundColor(Color.parseColor("#f2f8f7"));
        } else {
        	rl_layout.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        viewHolder.imageViewGuest.setImageKey(mData.get(position).getAvatar());
        viewHolder.title.setText(mData.get(position).getName());
        
        final String email = mData.get(position).getAddress();
        // Only an address containing "@" is shown as is. Any other address shows the fixed label
        // "Facebook Friend".
        if(email.contains("@")){
        	viewHolder.email.setText(email);
        }else{
        	viewHolder.email.setText("Facebook Friend");
        }

        // The listener is replaced on every bind so that a recycled row reports its current
        // position rather than the one it was first built for.
        viewHolder.imageViewDel.setOnClickListener(new View.OnClickListener() {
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
}
