/*
 * A BaseAdapter over an ArrayList of KiwiContact that shows each guest's avatar and name in a
 * view_event_guests_list_item row. clear, setData and addData change the list and then call
 * notifyDataSetChanged so the attached view redraws. getView reuses recycled rows through a
 * ViewHolder stored in the view's tag.
 */
package com.draviria.manageevent;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draviria.contact.KiwiContact;
import com.draviria.view.LazyRingView;
import com.teltelix.kiwi.R;

import java.util.ArrayList;
import java.util.Collection;

public class ViewEventGuestsGridViewAdapter extends BaseAdapter {

  private Context mContext;
  private ArrayList<KiwiContact> mData;

  public ViewEventGuestsGridViewAdapter(Context context) {
    mContext = context;

    // mData has no initializer, so this branch runs on every construction and the list is never
    // null afterwards.
    if (mData == null) {
      mData = new ArrayList<KiwiContact>();
    }
  }

  public void clear() {
    if (mData != null) {
      mData.clear();
    }
    notifyDataSetChanged();
  }

  /**
   * Replaces the contents, not the list object. A null collection leaves the data unchanged and
   * sends no notification.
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

  /**
   * A null contact is skipped, but observers are still notified.
   */
  public void addData(KiwiContact contact) {
    if (contact != null) {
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
    // The id is the position, so it does not stay fixed for a contact when the list changes.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    // A new row is inflated only when no recycled view is offered, and its child lookups are
    // cached in the tag for reuse.
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = View.inflate(mContext, R.layout.view_event_guests_list_item, null);
      holder.imageViewGuestLogo = (LazyRingView) convertView.findViewById(R.id.iv_guest_logo);
      // The avatar view is told to scale its bitmap before any image key is set.
      holder.imageViewGuestLogo.needScaleBitmap(true);
      holder.textViewGuestName = (TextView) convertView.findViewById(R.id.tv_guest_name);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    final KiwiContact item = getItem(position);
    holder.imageViewGuestLogo.setImageKey(item.getAvatar());
    holder.textViewGuestName.setText(item.getName());

    return convertView;
  }

  public static class ViewHolder {
    public LazyRingView imageViewGuestLogo;
    public TextView textViewGuestName;
  }
}
