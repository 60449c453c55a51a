/*
 * Shows one guest's name, address and avatar from a KiwiContact passed under "guest_info", and
 * lets the user email the guest when it has an email address. onCreate finds the views, reads the
 * extras, then fills the UI in that order, since updateUI relies on the fields initData sets. An
 * address without "@" is replaced by "Facebook Friend", and updateUI later checks that same string
 * to hide the mail icon and the send action.
 */
package com.draviria.manageevent;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draviria.base.BaseActivity;
import com.draviria.contact.KiwiContact;
import com.draviria.manager.KiwiManager;
import com.draviria.pic.PalendarPicHandler;
import com.draviria.utils.ViewUtils;
import com.teltelix.kiwi.R;

import java.util.HashMap;

public class GuestsInfoActivity extends BaseActivity {
	private RoundImageView imageView;
	private RoundImageView imageViewEmail;
	private TextView textView;
	private TextView textViewEmail;
	
	private String logoPicKey;
	private String nameString;
	private String emailString;
	private KiwiContact mKiwiContact;
	
	private LinearLayout mLayoutSendEmail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guests_info);
		
		init();
		initData();
		updateUI();
		setLeft(getString(R.string.guest_info_activity_name));
		
	}
	
	private void init() {
		imageView = (RoundImageView) findViewById(R.id.imageView_guest_img);
		imageViewEmail = (RoundImageView) findViewById(R.id.imageView_guest_info);
		textView = (TextView) findViewById(R.id.txtView_guest_name);
		textViewEmail = (TextView) findViewById(R.id.textView1);
		mLayoutSendEmail = (LinearLayout) findViewById(R.id.layout_send_email);
	}
	
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mKiwiContact = (KiwiContact) bundle.getSerializable("guest_info");
			if (mKiwiContact != null) {
				nameString = mKiwiContact.getName();
				emailString = mKiwiContact.getAddress();
				
				 // Only the text shown is replaced; mKiwiContact keeps the real address.
				 if (!emailString.contains("@"))
	            {
	                emailString = "Facebook Friend";
	            }
				logoPicKey = mKiwiContact.getAvatar();
			}
		}
		
	}
	
	private void updateUI() {
		// Loads the avatar by its key. When "ret" is false or the bitmap is null, the default
		// guest image is shown instead.
		PalendarPicHandler.loadPic(logoPicKey, new KiwiManager.RetrieveListener() {
			@Override
			public void onFinish(final HashMap<String, Object> dict) {
				// The callback may arrive off the main thread, so the bitmap is set through
				// ViewUtils.runInHandlerThread. The failure branch sets the image the same way.
				boolean ret = (Boolean) dict.get("ret");
				if (ret) {
					final Bitmap newBitmap = (Bitmap)dict.get("value");
					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {
							if (newBitmap != null)
							{
								imageView.setImageBitmap(newBitmap);
							}
							else
							{
								imageView.setImageResource(R.drawable.ic_guest_default);
							}
						}
					});
					
				} else {
					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {
							imageView.setImageResource(R.drawable.ic_guest_default);
						}
					});
				}
			}
		});
				
				// Only email guests get the mail icon and a tap handler; others lose the icon and
				// the row is centered.
				if (!emailString.equals("Facebook Friend")) {
					
					imageViewEmail.setImageResource(R.drawable.ic_mail_selected);
					
					mLayoutSendEmail.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The "message/rfc822" type narrows the chooser to mail apps, with the
							// guest as the only recipient and a blank subject and body.
							Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("message/rfc822");
							i.putExtra(Intent.EXTRA_EMAIL, new String[] { emailString });
							i.putExtra(Intent.EXTRA_SUBJECT, " ");
							i.putExtra(Intent.EXTRA_TEXT, " ");
							try {
								startActivity(Intent.createChooser(i, "Send mail..."));
							} catch (ActivityNotFoundException ex) {
								ViewUtils
										.showToast("There are no email clients installed.",
												0);
							}
						}
					});
				} else {
					imageViewEmail.setVisibility(View.GONE);
					mLayoutSendEmail.setGravity(Gravity.CENTER_HORIZONTAL);
				}
		        textView.setText(nameString);
		        textViewEmail.setText(emailString);
	}
	
	
	
}
