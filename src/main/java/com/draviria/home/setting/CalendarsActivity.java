/*
 * Settings screen that links or unlinks a single Google Calendar account and shows its email on
 * the account button. A tap either confirms removal of the first connection or opens
 * BindGoogleHelper's account picker. A picked account comes back through onActivityResult, then by
 * the ThirdLoginManager listener (onFinish) or the helper (setGoogleAccount). Both lead to a
 * chain: sync with the connection, then a general sync, then startSyncGoogle, which waits for a
 * sync-google notification before showing the email. A progress dialog is shown when the work
 * starts and dismissed at each end of the chain, including failures.
 */
package com.draviria.home.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.draviria.base.BaseActivity;
import com.draviria.login.ThirdLoginManager;
import com.draviria.manager.KiwiManager;
import com.draviria.setting.KiwiConnection;
import com.draviria.utils.BindGoogleHelper;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.view.PlendarBuilder;
import com.teltelix.kiwi.R;

import java.util.HashMap;

public class CalendarsActivity extends BaseActivity implements
		KiwiManager.RetrieveListener, BindGoogleHelper.OnSetGoogleAccount {

	private TextView mAdd_account;
	private TextView mGoogle_Calendar;
	private BindGoogleHelper mBindGoogleHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	protected void onResume() {
		// Recreated and re-registered on every resume; onDestroy clears the ThirdLoginManager
		// listener so callbacks stop reaching this screen.
		mBindGoogleHelper = new BindGoogleHelper(this, this);
		ThirdLoginManager.getManager().setListener(this);
		ThirdLoginManager.getManager().setIsHomeActivity(false);
		super.onResume();
	}

	public void init() {
		setContentView(R.layout.calendars);
		setLeft(getString(R.string.calendars));
		mAdd_account = (TextView) findViewById(R.id.add_account);
		mGoogle_Calendar = (TextView) findViewById(R.id.google_calendar);
		mAdd_account.setTypeface(ViewUtils.getLightTypeface());
		mGoogle_Calendar.setTypeface(ViewUtils.getMediumTypeface());
		// Only the first Google connection is shown or acted on; with none, the button keeps its
		// layout text.
		if (KiwiManager.settingManager.googleCalendars() != null
				&& KiwiManager.settingManager.googleCalendars().size() > 0) {
			KiwiConnection con = KiwiManager.settingManager.googleCalendars().get(0);
			mAdd_account.setText(con.getEmail());
		}
		mAdd_account.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checked again at tap time because linking or unlinking can change the list after
				// init.
				if (KiwiManager.settingManager.googleCalendars() != null
						&& KiwiManager.settingManager.googleCalendars().size() > 0) {
					showRemoveDialog();
				} else {
					mBindGoogleHelper.showGoogleAccountDialog();
				}
			}
		});
	}
	
	public void showRemoveDialog() {
		PlendarBuilder builder = new PlendarBuilder(this);
		builder.setTitle(R.string.confirm);
		builder.setMessage(R.string.remove_google_account_alert);
		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.setPositiveButton(R.string.disconnect,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						showPd();
						KiwiManager.settingManager.removeConnection(
								KiwiManager.settingManager.googleCalendars()
										.get(0), new KiwiManager.KiwiResultListener() {
									@Override
									public void onFinish(boolean success) {
										LogUtils.w("remove connection %s", success);
										if (success) {
											// UI work is posted to the handler rather than done on
											// the callback's thread; clearing "close_google_bind"
											// undoes the value setGoogleAccount saves after a
											// link.
											ViewUtils.runInHandlerThread(new Runnable() {
												@Override
												public void run() {
													mAdd_account.setText(R.string.add_account);
													mAdd_account.invalidate();
													IOUtils.removePreferenceValue("close_google_bind");
													KiwiManager.startSyncJob();
													dismissPd();
												}
											});
										} else {
											dismissPd();
											ViewUtils.showToast(
													"Disconnect failed!",
													Toast.LENGTH_SHORT);
										}
									}

								});
					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 17 carries the chosen email under "account_result_key" to
		// ThirdLoginManager.checkOaut; request 3333 carries the account under "authAccount", and a
		// missing or empty name or a non-OK result dismisses progress.
		if (requestCode == 17) {
			// 选择google帐号
			if (resultCode == RESULT_OK) {
				if (data != null) {
					String selectedEmail = data
							.getStringExtra("account_result_key");
					showPd();
					ThirdLoginManager.getManager()
							.checkOaut(selectedEmail);
				}
			}
		} else if (requestCode == 3333) {
			if (resultCode == RESULT_OK) {
			    String accountName = data.getStringExtra("authAccount");
			    if(accountName != null && !accountName.equals("")) {
			    	mBindGoogleHelper.getCheckBindAccountAyncTask(accountName);
			    }else{
					dismissPd();
				}
			} else {
				dismissPd();
			}
		}
	}

	@Override
	public void setGoogleAccount(final int conn_id) {
		KiwiManager.settingManager.syncDataWithTarget("google", conn_id,
				new KiwiManager.KiwiSyncListener() {

					@Override
					public void onFinish(boolean success, String content) {
						// A failed sync with the new connection ends the chain here and shows a
						// toast.
						if (!success) {
							dismissPd();
							ViewUtils.showToast(
									"Sync failed!",
									Toast.LENGTH_SHORT);
						} else {
							KiwiManager.settingManager
									.syncDataWithCallback(new KiwiManager.KiwiSyncListener() {

										@Override
										public void onFinish(boolean success,
												String content) {
											// The follow-up sync's success flag is not checked:
											// the Google sync wait and the "close" preference
											// happen either way.
											startSyncGoogle();
											IOUtils.savePreferenceValue("close_google_bind", "close");
										}
									});
						}
					}

				});
	}

	@Override
	public void onFinish(HashMap<String, Object> message) {
		if (message != null) {
			Boolean ret = (Boolean) message.get("ret");
			// A missing "ret" key counts as failure. "value" must hold the connection id as
			// an Integer.
			if (ret != null && ret) {
				// Example: {"ret": true, "value": 7} leads to setGoogleAccount(7), while {"ret":
				// false} only dismisses progress.
				int conn_id = (Integer) message.get("value");
				setGoogleAccount(conn_id);
			} else {
				dismissPd();
			}
		}
	}

	private void startSyncGoogle() {
		// One-shot listener: it ignores other notify types and removes itself on the first
		// sync-google notification, then updates the button and dismisses progress on the handler.
		KiwiManager.addNotifyListener(new KiwiManager.KiwiDataNotifyListener() {

			@Override
			public void notify(KiwiManager.KiwiDataNotifyType notifyType, Object... values) {
				LogUtils.d("sync google %s", notifyType);
				if (notifyType == KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeSyncGoogle) {
					KiwiManager.removeNotifyListener(this);
					ViewUtils.runInHandlerThread(new Runnable() {

						@Override
						public void run() {
							LogUtils.d("sync google finish webactivity");
							if (LangUtils.isNotEmpty(KiwiManager.settingManager.googleCalendars())) {
								mAdd_account.setText(KiwiManager.settingManager.googleCalendars().get(0).getEmail());
							}
							dismissPd();
						}
					});
				}
			}
		});
		// The check is only started when a sync manager exists; the listener above is registered
		// either way.
		if(KiwiManager.syncManager != null)
			KiwiManager.syncManager.startCheckSyncGoogle();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ThirdLoginManager.getManager().setListener(null);
		dismissPd();
	}
}
