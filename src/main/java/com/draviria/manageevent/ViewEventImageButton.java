/*
 * A compound view that inflates view_event_image_button into itself and exposes setters for its
 * title icon and title text.
 */
package com.draviria.manageevent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltelix.kiwi.R;

public class ViewEventImageButton extends LinearLayout {
	private ImageView imageView_title;
	private TextView textView_title;

	public ViewEventImageButton(Context context) {
		this(context, null);
	}

	public ViewEventImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Passing this as the root attaches the inflated children directly, so findViewById below
		// can find them.
		mInflater.inflate(R.layout.view_event_image_button, this);

		imageView_title = (ImageView) findViewById(R.id.imageView_title);
		textView_title = (TextView) findViewById(R.id.textView_title);
	}

	public void setImageResource(int iconResId) {
		imageView_title.setImageResource(iconResId);
	}
	
	public void setTextViewText(String strText){
		textView_title.setText(strText);
	}
	public void setTextColor(int setColor){
		textView_title.setTextColor(setColor);
	}
	/**
	 * Has the same effect as setTextViewText; the StringBuffer overload below does the same for a
	 * StringBuffer.
	 */
	public void setText(String strText){
		textView_title.setText(strText);
	}	
	public void setText(StringBuffer strText){
		textView_title.setText(strText);
	}	
	
}
