/*
 * Contact screen with two tappable text items: one opens this app's page in an app store through a
 * market URI, and the other starts feedback through ViewUtils.sendFeedback.
 */
package com.draviria.home.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draviria.base.BaseActivity;
import com.draviria.utils.ViewUtils;
import com.teltelix.kiwi.R;

public class ContactUsActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_us);
		setLeft(getString(R.string.contact_us));

		TextView like_kiwi = (TextView) findViewById(R.id.like_kiwi);
		like_kiwi.setTypeface(ViewUtils.getLightTypeface());
		TextView feedback = (TextView) findViewById(R.id.feedback);
		feedback.setTypeface(ViewUtils.getLightTypeface());

		like_kiwi.setOnClickListener(this);
		feedback.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.like_kiwi:
			// The app's own package name makes the link point at this app's listing, whatever
			// build it is.
			String packname = getPackageName();
			// The market scheme opens this app's store page. If nothing can handle the URI,
			// startActivity throws ActivityNotFoundException, which is caught and ignored here.
			Uri uri = Uri.parse("market://details?id=" + packname);// 找Pkg为packname的包名
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
			}
			break;
		case R.id.feedback:
			// Feedback handling lives entirely in ViewUtils; this screen only passes itself as the
			// context.
			ViewUtils.sendFeedback(this);
			break;
		}
	}
}
