package com.draviria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Title bar of the base layouts (R.id.titlebar).
 */
public class TitleLayout extends RelativeLayout {

	/**
	 * Adds no behaviour to RelativeLayout; this constructor is the one used when inflating from
	 * XML.
	 */
	public TitleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
