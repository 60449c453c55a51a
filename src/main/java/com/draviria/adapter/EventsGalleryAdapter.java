/*
 * Builds one page per ListItem for a gallery-style list, and each page shows a weather summary and
 * a nested list of that item's events. Items are appended through addData and read by position in
 * getView. getView inflates a page once, caches its views in a ViewHolder and rebinds them when
 * the page is reused. The nested list's height comes from the value given to setGalleryHeight, so
 * that value must be set before the first page is built. Tapping an event opens ViewEventActivity
 * with the event's id and recurrence id.
 */
package com.draviria.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draviria.manageevent.ViewEventActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.setting.KiwiConnection;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.SysUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.view.FixHeightListView;
import com.draviria.weather.KiwiWeather;
import com.teltelix.kiwi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

public class EventsGalleryAdapter extends BaseAdapter {
    private String TAG = EventsGalleryAdapter.class.getSimpleName();
    /**
     * The context is held weakly, so get() may return null once the owning screen is gone.
     * Inflating a page and jumping to an event both need it to still be alive.
     */
    private WeakReference<Context> reference;
    private ArrayList<ListItem> arrayList;
    private final int LISTVIEW_DISPLAY_COUNT = 5;
    public int[] wea_ids = new int[]{R.drawable.ic_weather_small_0, R.drawable.ic_weather_small_1, R.drawable.ic_weather_small_2,
            R.drawable.ic_weather_small_3, R.drawable.ic_weather_small_4, R.drawable.ic_weather_small_5, R.drawable.ic_weather_small_6,
            R.drawable.ic_weather_small_7, R.drawable.ic_weather_small_8, R.drawable.ic_weather_small_9, R.drawable.ic_weather_small_10,
            R.drawable.ic_weather_small_11, R.drawable.ic_weather_small_12};

    public EventsGalleryAdapter(Context context) {
        arrayList = new ArrayList<ListItem>();
        reference = new WeakReference<Context>(context);
    }

    /**
     * Empties the list without notifying observers, so the view refreshes only on the next addData
     * or notifyDataSetChanged.
     */
    public void clear() {
        if (arrayList != null)
            arrayList.clear();
    }

    public void addData(Collection<? extends ListItem> data) {
        if (data != null) {
            arrayList.addAll(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public ListItem getItem(int position) {
        // Out-of-range positions, negative or past the end, give null, and getView then leaves the
        // page's content unbound.
        return position >= 0 && position < getCount() ? arrayList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Sizes a list to fit its first five rows. Each row is built fresh and measured with a zero
     * spec, which is unspecified, and its height is added to the total. One divider is then added
     * for each gap between all of the adapter's rows. For example, five rows of 40 px, a 2 px
     * divider and eight rows in the adapter give 200 + 2 × 7 = 214.
     */
    public void setListViewHeight(FixHeightListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;
            for (int i = 0; i < LISTVIEW_DISPLAY_COUNT; i++) {
                View listItem = listAdapter.getView(i, null, listView);
                // 计算子项View 的宽高
                listItem.measure(0, 0);
                // 统计所有子项的总高度
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // listView.getDividerHeight()获取子项间分隔符占用的高度
            // params.height最后得到整个ListView完整显示需要的高度
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
        }

    }

    private int galleryh;

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(reference.get(), R.layout.event_gallery_item, null);
            holder = new ViewHolder();
            holder.degree = (TextView) convertView.findViewById(R.id.weather_degree);
            holder.weatherImg = (ImageView) convertView.findViewById(R.id.weather_img);
            holder.bind_fb = (FrameLayout) convertView.findViewById(R.id.bind_facebook);
            holder.bind_google = (FrameLayout) convertView.findViewById(R.id.bind_google);
            holder.eventList = (ListView) convertView.findViewById(R.id.event_list);
            holder.weather_layout = (LinearLayout) convertView.findViewById(R.id.weather_layout);
            holder.empty = (ImageView) convertView.findViewById(R.id.empty);

            // The close button on the Facebook banner is wired only when no Facebook calendars
            // exist, and only when the page is first inflated.
            ArrayList<KiwiConnection> fb = KiwiManager.settingManager.facebookCalendars();
            if (fb == null || fb.size() == 0) {
                holder.bind_fb.findViewById(R.id.bind_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View parent = (View) v.getParent();
                        if (parent != null)
                            parent.setVisibility(View.GONE);
                    }
                });
            }
            ViewGroup.LayoutParams params = holder.weather_layout.getLayoutParams();
            params.width = SysUtils.WIDTH - ViewUtils.rp(50);
            holder.weather_layout.setLayoutParams(params);

            ViewGroup.LayoutParams listParams = holder.eventList.getLayoutParams();
            // The nested list gets the gallery height minus the event_gallery_list_top dimension.
            // This is read once, when the page is inflated, so later setGalleryHeight calls do not
            // resize recycled pages.
            int height = galleryh - (int) reference.get().getResources().getDimension(R.dimen.event_gallery_list_top);
            listParams.height = height;
            holder.eventList.setLayoutParams(listParams);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ListItem item = getItem(position);
        if (item != null) {
            KiwiWeather kiwiWeather_item = item.getWeather();
            // 右上角天气气温和情况
            if (kiwiWeather_item != null) {
                holder.degree.setText(kiwiWeather_item.getTempDes());
                // The weather type indexes wea_ids directly, so it must lie between 0 and 12.
                holder.weatherImg.setImageResource(wea_ids[kiwiWeather_item.getType()]);
            }
            // The empty view shows in place of the nested list when the item's adapter has no
            // rows.
            holder.eventList.setEmptyView(holder.empty);
            holder.eventList.setAdapter(item.getAdapter());
            holder.eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // This position is the tapped row in the nested list, not the gallery page,
                    // and item is the ListItem captured for this binding.
                    String uid = item.getAdapter().getItem(position).getUid2445();
                    String recurrenceID = item.getAdapter().getItem(position).getRecurrenceID();
                    Bundle bundle = new Bundle();
                    bundle.putString("event_id", uid);
                    bundle.putString("recurrenceID", recurrenceID);
                    // The context is cast to Activity, so the adapter must be built with an
                    // Activity.
                    JumpCenter.Jump2Activity((Activity) reference.get(), ViewEventActivity.class, -1, bundle);
                }
            });
        }
        return convertView;
    }

    public void setGalleryHeight(int height) {
        galleryh = height;
    }

    public static class ViewHolder {
        private TextView degree;
        private ImageView weatherImg, empty;
        private FrameLayout bind_fb, bind_google;
        private LinearLayout weather_layout;
        private ListView eventList;
    }
}
