/*
 * A compound view holding two text views, a property view and a setter view, which callers pick by
 * an int type. In setText and getText, type 1 selects the property view. setText sends every other
 * type to the setter view, while getText reads the setter view only for type 2.
 */
package com.draviria.manageevent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltelix.kiwi.R;

public class EventMoreTypeBtn extends LinearLayout{
    
	private TextView tvProperty;
	private TextView tvSetter;
	
	/**
	 * Holds the text from the most recent getText(1) or getText(2), and stays null until one of
	 * those calls.
	 */
	private String lastText;
	
	public EventMoreTypeBtn(Context context) { 
        this(context, null); 
    } 

    public EventMoreTypeBtn(Context context, AttributeSet attrs) { 
        super(context, attrs); 
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        mInflater.inflate(R.layout.p_more_type_btn, this, true);
        
        tvProperty = (TextView) findViewById(R.id.textView_type_property);
        tvSetter = (TextView) findViewById(R.id.textView_type_setter);
    }

    /**
     * Both views receive the same text, whatever their current roles.
     */
    public void setTextViewText(String text) {
    	tvProperty.setText(text);
    	tvSetter.setText(text);
    }
    /**
     * Only type 2 gives the setter view a fixed half-transparent black (alpha 127 of 255) while
     * the property view still gets the given color. Any other type colors both views the same.
     */
    public void setTextColor(int color, int type) {
    	tvProperty.setTextColor(color);
    	if (type == 2) {
    		tvSetter.setTextColor(Color.argb(127, 0, 0, 0));
    	} else {
    		tvSetter.setTextColor(color);
    	}
    }
    /**
     * Type 1 writes the property view; any other value, for example 0 or 2, writes the setter
     * view.
     */
    public void setText(String strBuffer, int type) {
    	if (type == 1) {
	    	tvProperty.setText(strBuffer);
    	} else {
    		tvSetter.setText(strBuffer);
    	}
    }
    public void setText(StringBuffer strBuffer, int type) {
    	if (type == 1) {
	    	tvProperty.setText(strBuffer);
    	} else {
    		tvSetter.setText(strBuffer);
    	}
    }
    // Returns the last read text when type is neither 1 nor 2
    public String getText(int type) {
    	if (type == 1) {
    		lastText = tvProperty.getText().toString();
    	} else if (type == 2) {
    		lastText = tvSetter.getText().toString();
    	}
    	return lastText;
    }
    public void setTypeface(Typeface typeface) {
    	tvProperty.setTypeface(typeface);
    	tvSetter.setTypeface(typeface);
    }
}
