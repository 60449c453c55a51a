/*
 * Receives the account key returned under request code 17, whatever the result code, and passes it
 * to the shared login manager's checkOaut; onCreate adds nothing beyond the base activity setup.
 */
package com.draviria.home;

import android.content.Intent;
import android.os.Bundle;

import com.draviria.base.BaseActivity;
import com.draviria.login.ThirdLoginManager;

public class AccountActivity extends BaseActivity {
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 17 && data != null) {				
			String key = data.getStringExtra("account_result_key");
			ThirdLoginManager.getManager().checkOaut(key);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
