/*
 * Feeds a gallery of recommended items. setData swaps in a list owned by the caller and clear
 * drops it, and each then calls notifyDataSetChanged so the widget queries getCount and getView
 * again. getView inflates a row once per recycled view, sizes it from the screen width and caches
 * its children in a ViewHolder. Later calls only rebind the title, background picture, type icon
 * and first friend's avatar and text. The Context is held through a WeakReference.
 */
package com.draviria.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draviria.contact.KiwiContact;
import com.draviria.recommend.KiwiRecommendItem;
import com.draviria.recommend.KiwiSuggestEvent;
import com.draviria.utils.SysUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.view.LazyImageView;
import com.draviria.view.LazyRingView;
import com.teltelix.kiwi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RecommandGalleryAdapter extends BaseAdapter {

	private String TAG = RecommandGalleryAdapter.class.getSimpleName();

	private ArrayList<KiwiRecommendItem> arrayList;

	private int item_height;
	
	private WeakReference<Context> reference;

	public RecommandGalleryAdapter(Context context) {
		super();
		reference = new WeakReference<Context>(context);
	}
	public void clear() {
		if (arrayList != null) {
			arrayList = null;
		}
		notifyDataSetChanged();
	}

	/**
	 * A null argument keeps the current list instead of emptying it, but the refresh is still
	 * signalled; use clear to empty the gallery. The list is kept by reference, so changes the
	 * caller makes to it show on the next refresh.
	 */
	public void setData(ArrayList<KiwiRecommendItem> data) {
		if (data != null) {
			arrayList = data;
		}
		notifyDataSetChanged();
	}

	public void setGalleryItemHeight(int height) {
		item_height = height;
	}

	public int getCount() {
		return arrayList == null ? 0 : arrayList.size();
	}

	/**
	 * Returns null when no list is set or when position is past the end. In the second case it
	 * also signals a data change, so the widget reads getCount again.
	 */
	public KiwiRecommendItem getItem(int position) {
		KiwiRecommendItem event = null;
		if (arrayList != null) {
			if (position >= arrayList.size()) {
				notifyDataSetChanged();
			} else {
				event = arrayList.get(position);
			}
		}
		return event;
	}

	/**
	 * Marks the item's suggest event as liked in place, then refreshes the rows.
	 */
	public void setItemLike(int position) {
		KiwiRecommendItem event = getItem(position);
		event.suggestEvent().setLike(true);
		notifyDataSetChanged();
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(reference.get(), R.layout.recommand_event_gallery_item, null);
			ViewHolder holder = new ViewHolder();
			holder.recommand_item = (FrameLayout)convertView.findViewById(R.id.recommand_item);
			holder.event_bg = (LazyImageView) convertView.findViewById(R.id.event_bg);
			holder.title = (TextView) convertView.findViewById(R.id.event_title);
			holder.icon = (ImageView) convertView.findViewById(R.id.recom_icon);
			holder.friend_ph = (LazyRingView) convertView.findViewById(R.id.friend_ph);
			holder.friend_name = (TextView) convertView.findViewById(R.id.friend_name);
			holder.line = convertView.findViewById(R.id.line);
			holder.recommand_info = (LinearLayout) convertView.findViewById(R.id.recommand_info);
			
			holder.title.setTypeface(ViewUtils.getLightTypeface());
			holder.friend_name.setTypeface(ViewUtils.getLightTypeface());
			
			// a third of the screen width plus a small margin
			int width = SysUtils.WIDTH /3 + ViewUtils.rp (5);
			// A WIDTH of 1080, for example, gives 1080 / 3 = 360 before the rp(5) term is added.
			// The same width is applied to the picture here and to the info strip next, so the two
			// line up.
			ViewGroup.LayoutParams params = holder.event_bg.getLayoutParams();
			params.width = width;
			holder.event_bg.setLayoutParams(params);
			ViewGroup.LayoutParams params1 = holder.recommand_info.getLayoutParams();
			params1.width = params.width;
			holder.recommand_info.setLayoutParams(params1);
			
			// The avatar ring takes its size from the intrinsic size of the ic_recommand_photo
			// drawable. Its radius is half that width less 2, which leaves room for the border of
			// 2 set during binding, so a 60-pixel drawable gives a radius of 28.
			ViewGroup.LayoutParams params3 = holder.friend_ph.getLayoutParams();
			params3.width = reference.get().getResources().getDrawable(R.drawable.ic_recommand_photo).getIntrinsicWidth();
			params3.height = reference.get().getResources().getDrawable(R.drawable.ic_recommand_photo).getIntrinsicHeight();
			holder.friend_ph.needScaleBitmap(true);
			holder.friend_ph.setRadius(params3.width / 2 - 2);
			
			convertView.setTag(holder);
		}
		// From here on the row is rebound on every call, new or recycled. Each branch below
		// therefore sets visibility both ways, to clear what an earlier item left.
		ViewHolder holder = (ViewHolder) convertView.getTag();

		KiwiRecommendItem item = getItem(position);
		
		if (item != null) {
			holder.title.setText(item.getName());
			KiwiSuggestEvent event = item.suggestEvent();
			if (event != null) {
				holder.event_bg.setImageKey(event.getPicture());
				// Rtype 24 shows the movie icon, 25 shows the music icon, and any other value
				// hides the icon.
				if (event.getRtype() == 24) {
					holder.icon.setVisibility(View.VISIBLE);
					holder.icon.setImageResource(R.drawable.ic_movie);
				} else if(event.getRtype() == 25) {
					holder.icon.setVisibility(View.VISIBLE);
					holder.icon.setImageResource(R.drawable.ic_music);
				} else {
					holder.icon.setVisibility(View.GONE);
				}
				ArrayList<KiwiContact> list = event.getFriends();
				
				// Only the first friend in the list is shown. With a null or empty list, the
				// avatar, the text and the divider line are all hidden.
				if (list != null && list.size() > 0) {
					holder.friend_name.setVisibility(View.VISIBLE);
					holder.friend_ph.setVisibility(View.VISIBLE);
					holder.line.setVisibility(View.VISIBLE);
					KiwiContact contact = list.get(0);
					
					String picture_url = contact.getAvatar();

					holder.friend_ph.setBorder(2);
					holder.friend_ph.setImageKey(picture_url);

					holder.friend_name.setText(event.recommendReasonDescriptionBodyInternal());
					
				} else {
					holder.friend_name.setVisibility(View.GONE);
					holder.friend_ph.setVisibility(View.GONE);
					holder.line.setVisibility(View.GONE);

				}
			}
		}

		return convertView;
	}

	/**
	 * Holds a row's child views and is stored as the convertView tag, so recycled rows skip
	 * findViewById.
	 */
	public static class ViewHolder {
		private FrameLayout recommand_item;
		private LazyImageView event_bg;
		private TextView title;

		private ImageView icon;
		private LazyRingView friend_ph;
		private TextView friend_name;
		private LinearLayout recommand_info;
		private View line;
	}

}
