/*
 * Backs a guest ListView with an adapter-owned list of KiwiContact objects that callers refill
 * through setData, addData or clear, and each of these calls notifyDataSetChanged. getView reuses
 * rows through a ViewHolder kept in the view tag, tints alternate rows, and shows the address only
 * when it looks like an email. A delete icon appears according to the Google-event flags; tapping
 * it passes the row position to the DeleteGuestInterface, which is expected to change the data and
 * call setData again.
 */
package com.draviria.manageevent;

import android.content.Context;
import android.graphics.Color;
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

public class GuestsListAttendOrNotAdapter extends BaseAdapter {
	
	/**
	 * Owned by the adapter; setData copies the caller's elements into this list rather than
	 * keeping the caller's collection.
	 */
	private ArrayList<KiwiContact> mData;
	private Context mContext;
	/**
	 * Receives the tapped row position, which indexes mData as it stood when that row was bound.
	 */
	EventGuestCreateAdapter.DeleteGuestInterface mDeleteGuestInterface = null;
	private boolean mIsGoogleEvent = false;
	private boolean mIsGoogleEventCreator = false;
	
	public GuestsListAttendOrNotAdapter(Context context, EventGuestCreateAdapter.DeleteGuestInterface deleteGuestInterface, boolean isGoogle, boolean isCreator)
	{
		mContext = context;
		mDeleteGuestInterface = deleteGuestInterface;
		// Guarantees a non-null list, so getCount, getItem and addData can use mData without
		// checks.
		if(null == mData)
		{
			mData = new ArrayList<KiwiContact>();;
		}

		mIsGoogleEvent = isGoogle;
		mIsGoogleEventCreator = isCreator;
	}
	
	public static class ViewHolder {
		 public LazyRingView imageViewGuest;
		 public TextView title;
		 public TextView email;
		 public ImageView imageViewDel;
	 }
	
	/**
	 * Only the Google flag can change after construction; rows already drawn keep their old delete
	 * visibility until they are rebound.
	 */
	public void setGoogleEvent(boolean isGoogle) {
		mIsGoogleEvent = isGoogle;
	}
	
	public void clear()
    {
        if (mData != null)
        {
            mData.clear();
        }
        notifyDataSetChanged();
    }
	
	 public void setData(Collection<? extends KiwiContact> item)
	    {
	        // A null collection is ignored entirely: old rows stay and no refresh is sent.
	        if (item != null)
	        {
	            if (mData != null)
	            {
	                mData.clear();
	                mData.addAll(item);
	            }
	            notifyDataSetChanged();
	        }
	    }

	 public void addData(KiwiContact contact)
	    {
	        // A null contact is skipped, but the list is still refreshed.
	        if (contact != null)
	        {
	            mData.add(contact);
	        }
	        notifyDataSetChanged();
	    }
	 
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public KiwiContact getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift whenever rows are added or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		
		 // Inflating and the findViewById lookups happen once per row view; recycled views take
		 // their cached holder from the tag.
		 if (convertView == null)
		 {
			 holder = new ViewHolder();
			 
			 convertView = View.inflate(mContext, R.layout.guests_list_attend_or_not_item, null);
			 holder.imageViewGuest = (LazyRingView) convertView.findViewById(R.id.imgView_guest);
			 holder.imageViewGuest.needScaleBitmap(true);
			 holder.title = (TextView)convertView.findViewById(R.id.tv_guest_name);
			 holder.email = (TextView) convertView.findViewById(R.id.textView_email);
			 holder.imageViewDel = (ImageView) convertView.findViewById(R.id.imgView_del);
			 
			 convertView.setTag(holder);
		 }
		 else
		 {
			 holder = (ViewHolder) convertView.getTag();
		 }
		 
		 RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.guests_list_attend_or_not_item_layout);
		 // Even positions get the tinted background and odd ones white, e.g. row 0 tinted, row 1
		 // white, row 2 tinted.
		 if(position%2==0){
			 layout.setBackgroundColor(Color.parseColor("#f2f8f7"));
		 }else {
			 layout.setBackgroundColor(Color.parseColor("#ffffff"));
		 }
		 
		 KiwiContact item = getItem(position);
		 
		 holder.imageViewGuest.setImageKey(item.getAvatar());
		 holder.title.setText(item.getName());
		 
		 String address = item.getAddress();
		 
		 // Assumes getAddress is non-null; any address without "@" is labelled as a Facebook
		 // friend instead of being shown.
		 if (address.contains("@")) {
			 holder.email.setText(address);
		 }else {
			 holder.email.setText("Facebook Friend");
		 }
		 
		 // Delete is offered for non-self guests either when the event is not a Google event and
		 // the guest is an invitee, or when it is a Google event and the viewer created it; e.g. a
		 // Google event viewed by a non-creator hides it on every row.
		 if((!mIsGoogleEvent && item.isInvitee()  && !item.isSelf()) || (mIsGoogleEvent && mIsGoogleEventCreator && !item.isSelf()))
		 {
			 // The listener is set again on each bind so that a recycled row reports its current
			 // position, not the one it was first inflated for.
			 holder.imageViewDel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDeleteGuestInterface.onDeleteGuestInterface(position);
				}
			});
			
			 holder.imageViewDel.setVisibility(View.VISIBLE);	
		 }
		 else
		 {
			 holder.imageViewDel.setVisibility(View.GONE);
		 }
		
		 return convertView;
	}

}
