/*
 * A checkable list row inflated from a layout that holds a text and a selection image. The checked
 * state lives only in the image's visibility, so isChecked reads the image back instead of a
 * field. setChecked shows or hides the image and sets the background: white when checked and
 * setWhiteBG(true) was called earlier, the item colour in every other case.
 */
package com.draviria.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draviria.utils.ViewUtils;
import com.teltelix.kiwi.R;

public class DefSettCheckedAdapterView extends RelativeLayout implements Checkable {


	private TextView mtxtName;

	private ImageView mImgeSelected;
	
	/**
	 * Read only by setChecked, so it affects the background from the next setChecked call on.
	 */
	private boolean needWhiteBG = false;

	public DefSettCheckedAdapterView(Context context) {
		this(context, null);
	}

	public DefSettCheckedAdapterView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DefSettCheckedAdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}

	private void init() {
		// inflate attaches the layout to this view, so the lookups below search this row's
		// children.
		View view = inflate(getContext(), R.layout.default_setting_item, this);

		mtxtName = (TextView) view.findViewById(R.id.text);
		
		mtxtName.setTypeface(ViewUtils.getLightTypeface());
		
		mImgeSelected = (ImageView) view.findViewById(R.id.select_img);
	}

	public void setText(String name) {
		mtxtName.setText(name);
	}

	public void setChecked(boolean checked) {
		if (checked) {
			if(needWhiteBG){
				this.setBackgroundColor(Color.WHITE);
			}
			else
				this.setBackgroundColor(getResources().getColor(R.color.default_setting_item));
			mImgeSelected.setVisibility(View.VISIBLE);
		} else {
			this.setBackgroundColor(getResources().getColor(R.color.default_setting_item));
			mImgeSelected.setVisibility(View.INVISIBLE);
		}
	}

	public boolean isChecked() {
		// Both INVISIBLE and GONE count as unchecked.
		return mImgeSelected.getVisibility() == View.VISIBLE;
	}

	public void toggle() {
		
	}
	public void setWhiteBG(boolean needWhiteBG){this.needWhiteBG = needWhiteBG;}
}
