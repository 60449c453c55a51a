/*
 * EditText that applies the light typeface from ViewUtils in every constructor, so fields inflated
 * from XML and fields built in code use the same font.
 */
package com.draviria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.draviria.utils.ViewUtils;

public class LightFontEditText extends EditText {

	public LightFontEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setType(context);
	}

	public LightFontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setType(context);
	}

	public LightFontEditText(Context context) {
		super(context);
		setType(context);
	}

	private void setType(Context context) {
	    this.setTypeface(ViewUtils.getLightTypeface());
	}
}
