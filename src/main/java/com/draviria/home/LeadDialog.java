/*
 * A full-screen guide dialog built by createDialog with the LeadDialog style and layout, centred.
 * A static field remembers the newest dialog. Each time the window focus changes, that dialog's OK
 * button is set to dismiss this one.
 */
package com.draviria.home;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.teltelix.kiwi.R;

class LeadDialog extends Dialog {
	private static LeadDialog mLeadDialog = null;
	
	private  Context context = null;

	public LeadDialog(Context context) {
		super(context);
		this.context = context;
		
	}

	public LeadDialog(Context context, int theme) {
		super(context, theme);
	}
	
	 @Override
	 public void onWindowFocusChanged(boolean hasFocus) {
		
		 // Nothing is wired until createDialog has set mLeadDialog; after that the listener is set
		 // again on every focus change.
		 if (mLeadDialog != null) {
			 
			 Button ivOk = (Button) mLeadDialog.findViewById(R.id.btn_ok);
			 ivOk.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						dismiss();
						
					}
					
				});
		 }
	 }

	public static LeadDialog createDialog(Context context){
		mLeadDialog = new LeadDialog(context,R.style.LeadDialog);
		mLeadDialog.setContentView(R.layout.home_lead_picture);
		mLeadDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		
		return mLeadDialog;
	}
	
}
