/*
 * An EditText set in the light typeface by each constructor, which tells a registered listener
 * when Back is pressed before the input method handles it.
 */
package com.draviria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.draviria.utils.ViewUtils;

public class OtherContactsEditText extends EditText {

	public OtherContactsEditText(Context context) {
		super(context);
		setTypeface(ViewUtils.getLightTypeface());
	}

	public OtherContactsEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(ViewUtils.getLightTypeface());
	}

	public OtherContactsEditText(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(ViewUtils.getLightTypeface());
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mListener != null) {
				mListener.onKeyPreImeListener();
			}

			break;
		}
		return false;
	}

	/**
	 * Replaces any earlier listener; null stops the notifications.
	 */
	public void setOnKeyPreImeListener(KeyPreImeListener listener) {
		mListener = listener;
	}

	private KeyPreImeListener mListener;

	public interface KeyPreImeListener {
		void onKeyPreImeListener();
	}
}
