/*
 * Shows news-feed entries as rows with an icon and a title. Entries are appended through setData
 * or addData and cleared with clear, and each change notifies the list. getView picks a comment or
 * calendar icon for each entry and dims entries already viewed.
 */
package com.draviria.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.newsfeed.KiwiNewsFeed;
import com.draviria.utils.LangUtils;
import com.draviria.utils.ViewUtils;
import com.teltelix.kiwi.R;

import java.util.ArrayList;
import java.util.Collection;

public class NewsFeedAdapter extends BaseAdapter {

    private Context mContext;

    /**
     * Created in the constructor, so it is never null afterwards.
     */
    private ArrayList<KiwiNewsFeed> mData;

    public NewsFeedAdapter(Context context) {
        mContext = context;
        if (mData == null) {
            mData = new ArrayList<KiwiNewsFeed>();
        }
    }

    public void clear() {
        if (mData != null) {
            mData.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Appends rather than replaces; a null or empty collection is ignored without a change notice.
     */
    public void setData(Collection<? extends KiwiNewsFeed> item) {
        if (!LangUtils.isEmpty(item)) {
            if (mData != null) {
                mData.addAll(item);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * A null item is skipped, but the list is still notified.
     */
    public void addData(KiwiNewsFeed item) {
        if (item != null) {
            mData.add(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int size = mData.size();
        return size;
    }

    @Override
    public KiwiNewsFeed getItem(int position) {
        KiwiNewsFeed item = mData.get(position);
        return item;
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
            // Child views are looked up only when a row is inflated; recycled rows reach them
            // through the ViewHolder tag.
            convertView = View.inflate(mContext, R.layout.p_left_child_nf, null);
            holder.img = (ImageView)convertView.findViewById(R.id.nf_img);
            holder.title = (TextView)convertView.findViewById(R.id.nf_title);
            holder.title.setTypeface(ViewUtils.getLightTypeface());
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        KiwiNewsFeed item = getItem(position);
        if (item != null) {
            // Comment entries use the comment icon and all others the calendar icon. Both branches
            // set background, image and text color, so a recycled row never keeps the other kind's
            // look.
            if(item.isCommentNF()){
                holder.img.setBackgroundResource(R.drawable.ic_setting_comment_unread);
                // The Drawable is mutated, so the alpha set on it does not carry over to other
                // rows. The same icon is also set as the background, which stays fully opaque
                // behind it.
                Drawable temp = mContext.getResources().getDrawable(R.drawable.ic_setting_comment_unread).mutate();
                // Viewed entries draw the icon at alpha 122 of 255, just under half, with white50
                // text; unviewed ones use full alpha and white text.
                if(item.isViewed()){
                    temp.setAlpha(122);
                    holder.img.setImageDrawable(temp);
                    holder.title.setTextColor(mContext.getResources().getColor(R.color.white50));
                }else{
                    temp.setAlpha(255);
                    holder.img.setImageDrawable(temp);
                    holder.title.setTextColor(mContext.getResources().getColor(R.color.white));
                }
            }else{
                // Same steps as the comment branch, with the calendar icon.
                holder.img.setBackgroundResource(R.drawable.ic_setting_calendar_unread);
                Drawable temp = mContext.getResources().getDrawable(R.drawable.ic_setting_calendar_unread).mutate();
                if(item.isViewed()){
                    temp.setAlpha(122);
                    holder.img.setImageDrawable(temp);
                    holder.title.setTextColor(mContext.getResources().getColor(R.color.white50));
                }else{
                    temp.setAlpha(255);
                    holder.img.setImageDrawable(temp);
                    holder.title.setTextColor(mContext.getResources().getColor(R.color.white));
                }
            }
            holder.title.setText(item.getNFTitle());
        }
        return convertView;
    }

    public static class ViewHolder {
        private ImageView img;
        private TextView title;
     
    }
}
