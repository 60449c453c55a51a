/*
 * Builds a loading dialog in code rather than from a layout file: createDialog puts a spinner
 * above an empty white message label in a vertical, centred layout on a translucent, title-less
 * theme. setMessage then fills the label.
 */
package com.draviria.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Loading dialog: a spinner with a message under it, centred on a dimmed window.
 */
public class CustomProgressDialog extends Dialog {

	private TextView mMessage;

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context,
				android.R.style.Theme_Translucent_NoTitleBar);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		// The ARGB value is black at about half opacity, which dims whatever lies behind the
		// dialog.
		layout.setBackgroundColor(0x80000000);
		layout.addView(new ProgressBar(context));
		dialog.mMessage = new TextView(context);
		dialog.mMessage.setTextColor(Color.WHITE);
		dialog.mMessage.setGravity(Gravity.CENTER);
		layout.addView(dialog.mMessage);
		dialog.setContentView(layout);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
	}

	/**
	 * Needs a dialog made by createDialog, since only that method sets mMessage.
	 */
	public void setMessage(String message) {
		mMessage.setText(message);
	}
}
