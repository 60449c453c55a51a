/*
 * A compound LinearLayout that inflates event_image_button into itself and forwards its setters to
 * one icon ImageView and one title TextView. Both child views are looked up once in the
 * constructor, so the layout must contain the imageView_title and textView_title ids.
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

public class EventImageButton extends LinearLayout{
    
	private ImageView imageView_title = null;
	private TextView textView_title = null;
	
	public EventImageButton(Context context) { 
        // Delegates with null attributes, so code-created instances share the same inflation path.
        this(context, null); 
    } 

    public EventImageButton(Context context, AttributeSet attrs) { 
        super(context, attrs); 
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        // Attaching to this view makes the inflated children its own, which is what lets the
        // findViewById calls below find them.
        mInflater.inflate(R.layout.event_image_button, this, true);
        
        imageView_title = (ImageView) findViewById(R.id.imageView_title);
        textView_title = (TextView) findViewById(R.id.textView_title);
    }

    public void setImageResource(int resid) { 
    	imageView_title.setImageResource(resid);
    } 
    public void setTextViewText(String text) {
    	textView_title.setText(text);
    }
    public void setTextColor(int color) {
    	textView_title.setTextColor(color);
    }
    public void setText(StringBuffer strBuffer) {
    	textView_title.setText(strBuffer);
    }
    public void setTypeface(Typeface typeface) {
    	textView_title.setTypeface(typeface);
    }
}
