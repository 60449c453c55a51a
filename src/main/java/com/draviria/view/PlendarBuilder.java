/*
 * An AlertDialog.Builder whose setMessage overloads show the message in a TextView taken from a
 * custom layout and set in the light typeface. That TextView becomes the dialog's custom view
 * instead of the standard message.
 */
package com.draviria.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draviria.utils.ViewUtils;
import com.teltelix.kiwi.R;

public class PlendarBuilder extends AlertDialog.Builder {

	private Context context;

	public PlendarBuilder(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public AlertDialog.Builder setMessage(CharSequence message) {
		LinearLayout topLinearLayout = (LinearLayout) View.inflate(context,
				R.layout.dialog_view, null);
		TextView contentView = (TextView) topLinearLayout
				.findViewById(R.id.content);
		// The TextView is detached from its inflated parent because a view that still has a parent
		// cannot be added to the dialog; the rest of that layout is discarded.
		topLinearLayout.removeView(contentView);
		contentView.setTypeface(ViewUtils.getLightTypeface());
		contentView.setText(message);
		// The message takes the custom view slot, so it replaces an earlier setView and is
		// replaced by a later one.
		setView(contentView);
		return this;
	}

	@Override
	public AlertDialog.Builder setMessage(int message) {
		LinearLayout topLinearLayout = (LinearLayout) View.inflate(context,
				R.layout.dialog_view, null);
		TextView contentView = (TextView) topLinearLayout
				.findViewById(R.id.content);
		topLinearLayout.removeView(contentView);
		contentView.setTypeface(ViewUtils.getLightTypeface());
		// Same as the CharSequence overload, with the text loaded from a string resource id.
		contentView.setText(message);
		setView(contentView);
		return this;
	}

}
