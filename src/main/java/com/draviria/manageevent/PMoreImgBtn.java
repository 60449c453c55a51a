/*
 * A compound view that inflates p_more_img_btn into itself, with a property icon, a RingView flag,
 * a property label and a setter label. The int type argument picks the target: 1 means the
 * property label or icon; for setText, any other value means the setter label; for getText, only 2
 * does.
 */
package com.draviria.manageevent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draviria.view.RingView;
import com.teltelix.kiwi.R;

public class PMoreImgBtn extends LinearLayout {
	private ImageView ivProperty;
	private RingView ivFlag;
	private TextView tvProperty,tvSetter;
	private String text;

	public PMoreImgBtn(Context context) {
		this(context, null);
	}

	public PMoreImgBtn(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mInflater.inflate(R.layout.p_more_img_btn, this);

		ivProperty = (ImageView) findViewById(R.id.imageView_property);
		tvProperty = (TextView) findViewById(R.id.textView_property);
		ivFlag = (RingView) findViewById(R.id.imageView_flag);
		tvSetter = (TextView)findViewById(R.id.textView_setter);
	}

	public void setImageResource(int iconResId,int type) {
		if (type == 1) {
			ivProperty.setImageResource(iconResId);
			
		} 
	}
	
	/**
	 * Writes the same text to both labels.
	 */
	public void setTextViewText(String strText){
		tvProperty.setText(strText);	
		tvSetter.setText(strText);
	}
	/**
	 * With type 2 the setter label becomes black at alpha 127, about half opacity, while the
	 * property label takes setColor.
	 */
	public void setTextColor(int setColor,int type){
		tvProperty.setTextColor(setColor);
		if(type == 2){
			tvSetter.setTextColor(Color.argb(127, 0, 0, 0));
		}else{
			tvSetter.setTextColor(setColor);
		}
		
	}
	/**
	 * Type 1 writes the property label; any other value writes the setter label.
	 */
	public void setText(String strText,int type){
		if (type == 1) {
			tvProperty.setText(strText);
		}else{
			tvSetter.setText(strText);
			
		}
		
	}	
	public void setText(StringBuffer strText,int type){
		if (type == 1) {
			tvProperty.setText(strText);
		}else{
			tvSetter.setText(strText);
		}
		
	}	
	/**
	 * For a type other than 1 or 2, this returns the value cached by an earlier call, or null.
	 */
	public String getText(int type){
		if (type == 1) {
			text = tvProperty.getText().toString();
		}else if (type == 2){
			text = tvSetter.getText().toString();
		}
		return text;
	
	}
	/**
	 * Passes the value straight to the RingView flag.
	 */
	public void setColor(int action) {
		ivFlag.setColor(action);
		
	}

	public void setTypeface(Typeface customLight) {
		tvProperty.setTypeface(customLight);
		tvSetter.setTypeface(customLight);
		
	}

}
