package com.draviria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import com.teltelix.kiwi.R;

/**
 * Notification toggle icon. The type picks the icon pair (1 email, 0 popup) and the checked state
 * picks the selected or plain icon of that pair. The position is the list row it belongs to.
 */
public class CheckableImageView extends ImageView implements Checkable {

	private boolean mChecked = false;

	private int mPosition;

	private int mType;

	public CheckableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This also swaps the icon, so call setType first. A later setType leaves the icon unchanged
	 * until the next setChecked.
	 */
	public void setChecked(boolean checked) {
		mChecked = checked;
		// Any type other than 1 gets the popup icons.
		if (mType == 1) {
			setImageResource(checked ? R.drawable.ic_mail_selected : R.drawable.ic_mail);
		} else {
			setImageResource(checked ? R.drawable.ic_phone_selected : R.drawable.ic_phone);
		}
	}

	public boolean isChecked() {
		return mChecked;
	}

	public void toggle() {
		setChecked(!mChecked);
	}

	/**
	 * Only stored; nothing in this class reads it.
	 */
	public void setPosition(int position) {
		mPosition = position;
	}

	public int getPosition() {
		return mPosition;
	}

	/** 1 email, 0 popup. */
	public void setType(int type) {
		mType = type;
	}
}
