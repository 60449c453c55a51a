/*
 * Supplies a fixed list of ten event categories to a list view. init builds one map per category
 * with a title and a drawable. getView inflates a row or reuses one, keeping its views in a
 * ViewHolder tag, then sets the title from the map and picks the row's image by position. The
 * order of categories in init must therefore match the position-to-colour chain in getView.
 */
package com.draviria.manageevent;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.utils.ViewUtils;
import com.teltelix.kiwi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventCategoryAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    /**
     * Rows in display order; each map has a "title" string and an "img" drawable id, but getView
     * reads only the title.
     */
    private List<Map<String, Object>> mData;

    private Typeface typefaceLight;

    public EventCategoryAdapter(Context context) {

        this.mInflater = LayoutInflater.from(context);
        init();
    }

    /**
     * Every category gets the same circle drawable; the colour that tells categories apart is
     * chosen in getView.
     */
    private void init() {

        typefaceLight = ViewUtils.getLightTypeface();

        mData = new ArrayList<Map<String, Object>>();

        Map<String, Object> map0 = new HashMap<String, Object>();
        Map<String, Object> map1 = new HashMap<String, Object>();
        Map<String, Object> map2 = new HashMap<String, Object>();
        Map<String, Object> map3 = new HashMap<String, Object>();
        Map<String, Object> map4 = new HashMap<String, Object>();
        Map<String, Object> map5 = new HashMap<String, Object>();
        Map<String, Object> map6 = new HashMap<String, Object>();
        Map<String, Object> map7 = new HashMap<String, Object>();
        Map<String, Object> map8 = new HashMap<String, Object>();
        Map<String, Object> map9 = new HashMap<String, Object>();

        map0.put("title", "Biz & Tech");
        map0.put("img", R.drawable.ic_circle);
        mData.add(map0);

        map1.put("title", "Music");
        map1.put("img", R.drawable.ic_circle);
        mData.add(map1);

        map2.put("title", "Food & Wine");
        map2.put("img", R.drawable.ic_circle);
        mData.add(map2);

        map3.put("title", "Movies");
        map3.put("img", R.drawable.ic_circle);
        mData.add(map3);

        map4.put("title", "Outdoors");
        map4.put("img", R.drawable.ic_circle);
        mData.add(map4);

        map5.put("title", "Sport");
        map5.put("img", R.drawable.ic_circle);
        mData.add(map5);

        map6.put("title", "Arts");
        map6.put("img", R.drawable.ic_circle);
        mData.add(map6);

        map7.put("title", "Nightlife");
        map7.put("img", R.drawable.ic_circle);
        mData.add(map7);

        map8.put("title", "Social");
        map8.put("img", R.drawable.ic_circle);
        mData.add(map8);

        map9.put("title", "Lectures");
        map9.put("img", R.drawable.ic_circle);
        mData.add(map9);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // Ten after construction, since no other code in this class changes mData.
        return mData.size();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        // Returns no item, and getItemId below returns 0 for every row, so a click handler has
        // only the position to identify a category.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled row already carries its holder and typeface, so the typeface is set only when
        // a row is first inflated.
        if (convertView == null) {

            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.event_category_list_item, null);
            holder.img = (ImageView) convertView.findViewById(R.id.imageView_category);
            holder.title = (TextView) convertView.findViewById(R.id.tv_category_title);
            holder.title.setTypeface(typefaceLight);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The position selects a colour resource as the image: position 0 is Biz & Tech and 9 is
        // Lectures, matching the order in init.
        if (position == 0) {
            holder.img.setImageResource(R.color.eCategoryBizTech);
        } else if (position == 1) {
            holder.img.setImageResource(R.color.eCategoryMusic);
        } else if (position == 2) {
            holder.img.setImageResource(R.color.eCategoryFoodWine);
        } else if (position == 3) {
            holder.img.setImageResource(R.color.eCategoryMovie);
        } else if (position == 4) {
            holder.img.setImageResource(R.color.eCategoryOutdoor);
        } else if (position == 5) {
            holder.img.setImageResource(R.color.eCategorySport);
        } else if (position == 6) {
            holder.img.setImageResource(R.color.eCategoryArt);
        } else if (position == 7) {
            holder.img.setImageResource(R.color.eCategoryNightlife);
        } else if (position == 8) {
            holder.img.setImageResource(R.color.eCategorySocial);
        } else if (position == 9) {
            holder.img.setImageResource(R.color.eCategoryLecture);
        }

        // The title comes from the map at the same position, which keeps text and colour in step.
        holder.title.setText(mData.get(position).get("title").toString());

        return convertView;
    }

    /**
     * After this the inflater is gone, so call it only once the list no longer needs new rows.
     */
    public void exit() {
        mInflater = null;
    }

    public final class ViewHolder {

        public ImageView img;

        public TextView title;

    }
}
