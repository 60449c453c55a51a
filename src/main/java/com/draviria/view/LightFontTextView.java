/*
 * TextView that applies the light typeface from ViewUtils in every constructor, so labels inflated
 * from XML and labels built in code use the same font.
 */
package com.draviria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.draviria.utils.ViewUtils;

public class LightFontTextView extends TextView {

	public LightFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setType(context);
	}

	public LightFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setType(context);
	}

	public LightFontTextView(Context context) {
		super(context);
		setType(context);
	}

	private void setType(Context context) {
	    this.setTypeface(ViewUtils.getLightTypeface());
	}
}
