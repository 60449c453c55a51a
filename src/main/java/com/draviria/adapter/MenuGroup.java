/*
 * Holds one named group of menu items with an id, keeping them in a list that is created on the
 * first add or set.
 */
package com.draviria.adapter;

import android.view.MenuItem;

import com.draviria.view.interfac.IMenuItem;

import java.util.ArrayList;
import java.util.Collection;

public class MenuGroup {

    /**
     * Stays -1 until setId is called.
     */
    private int mId = -1;
    private CharSequence mName;
    private ArrayList<IMenuItem> mMenuItems;

    public MenuGroup() {

    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public CharSequence getName() {
        return mName;
    }

    public void setName(CharSequence mCharName) {
        this.mName = mCharName;
    }

    public void addSubMenu(IMenuItem item) {
        if (mMenuItems == null) {
            mMenuItems = new ArrayList<IMenuItem>();
        }
        mMenuItems.add(item);
    }

    public void remove(int index) {
        // An index past the end is ignored; the list must already exist.
        if (mMenuItems.size() <= index)
            return;
        mMenuItems.remove(index);
    }

    public void remove(MenuItem menu) {
        mMenuItems.remove(menu);
    }

    public ArrayList<IMenuItem> getMenuItems() {
        return mMenuItems;
    }

    /**
     * Replaces the contents; a null collection leaves the group empty, but with its list created.
     */
    public void setMenuItems(Collection<? extends IMenuItem> menus) {
        if (mMenuItems == null) {
            mMenuItems = new ArrayList<IMenuItem>();
        }
        mMenuItems.clear();
        if (menus != null) {
            mMenuItems.addAll(menus);
        }
    }

    /**
     * Zero when no items were ever added or set.
     */
    public int getCount() {
        return mMenuItems == null ? 0 : mMenuItems.size();
    }

    public IMenuItem getMenu(int position) {
        return mMenuItems.get(position);
    }
}
