/*
 * Shows an array of strings as list rows, one row per entry, each drawn by a
 * DefSettCheckedAdapterView from a shared layout. Callers pass the strings through setData and can
 * switch the row background with setNeedWhiteBG. Both take effect when getView next binds a row.
 */
package com.draviria.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.draviria.view.DefSettCheckedAdapterView;
import com.teltelix.kiwi.R;

/**
 *  用于展示设置选项的Adapter
 *
 */
public class DefaultSettingAdapter extends BaseAdapter {
    private String TAG = DefaultSettingAdapter.class.getSimpleName();
    private Context mContext;
    private String[] mData;
    private boolean needWhiteBg = true;

    public DefaultSettingAdapter(Context context) {
        mContext = context;
    }

    /**
     * 设置内容
     */
    public void setData(String[] item) {
        // A null array is ignored and the previous one is kept, but observers are still notified.
        if (item != null) {
            mData = item;
        }
        notifyDataSetChanged();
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
     * Only stores the flag, so rows already on screen change when they are next bound.
     */
    public void setNeedWhiteBG(boolean white){
        needWhiteBg = white;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.default_setting_adapterview, null);
        }
        DefSettCheckedAdapterView adapterView = (DefSettCheckedAdapterView) convertView.findViewById(R.id.adapter_defsetting_item);
        String text = getItem(position);
        adapterView.setText(text);
        adapterView.setWhiteBG(needWhiteBg);
        return convertView;
    }
}
