/*
 * Supplies a fixed run of 5000 pager pages, each an EventsGalleryItemFragment built for the
 * ListItem stored under its position in the map set by setData. Every fragment receives the
 * gallery height and this adapter as its NotifyDataChange, so a fragment can ask the pager to
 * refresh all pages.
 */
package com.draviria.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.draviria.home.EventsGalleryItemFragment;
import com.draviria.view.FixHeightListView;
import com.draviria.view.interfac.NotifyDataChange;

import java.util.HashMap;

public class EventsGalleryAdapter2 extends FragmentStatePagerAdapter implements NotifyDataChange {
    public interface UpdateEventsGalleryItemFragment {
        void updateEventsGalleryItemFragment();
    }

    public static final int MAX_EVENTS_SCROLL_COUNT = 5000;//支持滑动的最大事件卡片数量
    private HashMap<Integer, ListItem> arrayList;
    private final int LISTVIEW_DISPLAY_COUNT = 5;

    public EventsGalleryAdapter2(FragmentManager fm) {
        super(fm);
    }

    public void clear() {
    }

    /**
     * The caller's map is kept, not copied, so later changes to it are seen on the next refresh.
     * setData must run before the pager requests any page.
     */
    public void setData(HashMap<Integer, ListItem> data) {
        if (data != null) {
            if (arrayList != data){
                arrayList = data;
            }

            notifyDataSetChanged();
        }
    }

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

    public void setGalleryHeight(int height) {
        galleryh = height;
    }

    @Override
    public Fragment getItem(int position) {
        EventsGalleryItemFragment f = new EventsGalleryItemFragment();
        // A position with no map entry gives the fragment a null ListItem, and the height passed
        // is whatever setGalleryHeight last stored.
        f.setListItem(arrayList.get(position));
        f.setmGalleryh(galleryh);
        f.setNotifyDataChange(this);

        return f;
    }

    @Override
    public int getCount() {
        return MAX_EVENTS_SCROLL_COUNT;
    }

    /**
     * Positions 0 to 4999 read the map, and any other position gives null.
     */
    public ListItem getCurrentListItem(int position) {
        return position >= 0 && position < getCount() ? arrayList.get(position) : null;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }
}
