/*
 * A compound view that inflates p_more_category_btn into itself and exposes a property icon, a
 * flag icon and a property label. The int type argument picks the target: 1 means the property
 * icon or label.
 */
package com.draviria.manageevent;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltelix.kiwi.R;

public class PMoreCategoryBtn extends LinearLayout {
	private ImageView ivProperty,ivFlag;
	private TextView tvProperty;
	private String text;

	public PMoreCategoryBtn(Context context) {
		this(context, null);
	}

	public PMoreCategoryBtn(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mInflater.inflate(R.layout.p_more_category_btn, this);

		ivProperty = (ImageView) findViewById(R.id.imageView_category_property);
		tvProperty = (TextView) findViewById(R.id.textView_category_property);
		ivFlag = (ImageView) findViewById(R.id.imageView_category_flag);
	}

	/**
	 * Type 1 sets the property icon; any other value sets the flag icon.
	 */
	public void setImageResource(int iconResId,int type) {
		if (type == 1) {
			ivProperty.setImageResource(iconResId);	
		} else {
			ivFlag.setImageResource(iconResId);
		}
		
		
	}
	
	public void setTextViewText(String strText){
		tvProperty.setText(strText);
	}
	/**
	 * type is ignored; only the property label is recolored.
	 */
	public void setTextColor(int setColor,int type){
		tvProperty.setTextColor(setColor);
				
	}
	public void setText(String strText,int type){
		if (type == 1) {
			tvProperty.setText(strText);
		}		
	}	
	public void setText(StringBuffer strText,int type){
		if (type == 1) {
			tvProperty.setText(strText);
		}		
	}	
	/**
	 * For a type other than 1, this returns whatever an earlier type-1 call cached, or null if
	 * there has been none.
	 */
	public String getText(int type){
		if (type == 1) {
			text = tvProperty.getText().toString();
		}
		return text;
	
	}

	public void setTypeface(Typeface typeface) {
		tvProperty.setTypeface(typeface);
		
	}

}
