package com.draviria.adapter;

import android.content.Context;

import com.draviria.weather.KiwiWeather;

import java.util.Date;

/**
 * Holds one day's date, its weather and its event adapter. The context is not kept.
 */
public class ListItem {
    private Date mCurrentDay = null;
    private KiwiWeather weather;
    private EventsListAdapter mAdapter ;
    
    public ListItem(Context context){

    }
    /**
     * @return the mCurrentDay
     */
    public Date getCurrentDay() {
        return mCurrentDay;
    }

    /**
     * @param mCurrentDay the mCurrentDay to set
     */
    public void setCurrentDay(Date mCurrentDay) {
        this.mCurrentDay = mCurrentDay;
    }
    /**
     * @return the weather
     */
    public KiwiWeather getWeather() {
        return weather;
    }
    /**
     * @param weather the weather to set
     */
    public void setWeather(KiwiWeather weather) {
        this.weather = weather;
    }
    /**
     * @return the mAdapter
     */
    public EventsListAdapter getAdapter() {
        return mAdapter;
    }
    /**
     * @param mAdapter the mAdapter to set
     */
    public void setAdapter(EventsListAdapter mAdapter) {
        this.mAdapter = mAdapter;
    }
    @Override
    public String toString(){
       // This throws if setAdapter was never called, since mAdapter starts null.
       return super.toString()+"-------"+"{"+mAdapter.getCount()+"}";
    }
}
