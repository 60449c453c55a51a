package com.draviria.manageevent;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.draviria.adapter.LabelAdapter;
import com.draviria.base.BaseActivity;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiLabel;
import com.draviria.event.KiwiReminder;
import com.draviria.event.KiwiReminder.ReminderType;
import com.draviria.google.calendar.GoogleCalendar;
import com.draviria.google.calendar.GoogleUtils;
import com.draviria.manager.KiwiManager;
import com.draviria.setting.KiwiConnection;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.SysUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.view.ButtonAlert;
import com.draviria.view.ButtonAlert.OnAlertSelectId;
import com.draviria.view.ButtonAlertInfo;
import com.draviria.view.interfac.IPhotoListener;
import com.teltelix.kiwi.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Creates a new event or shows an existing one for editing */
public class EventCreationActivity extends BaseActivity implements IPhotoListener, KiwiManager.KiwiDataNotifyListener {

	private int lastItem = 0;// For the recording to repeat
	private EventRepeatAdapter mRepeatadapter;
	private KiwiEvent mKiwiEvent;
	private View viewLocation;
	private EditText mLocation;
	private String strForLocation;
	private boolean locationIsFound;
	private GoogleMap mMap;
	private double latitude;
	private double longitude;
	private StringBuilder strReminder;
	private KiwiLabel label;
	private StringBuffer strLabel;
	private LabelAdapter mLabelAdapter;;
	private ArrayList<KiwiLabel> mKiwiLabelList;
	private ArrayList<GoogleCalendar> mKiwiGooleLabelList;
	private ArrayList<KiwiReminder> reminders;
	private int createOrViewEvent;
	private int intForLabel;
	private StringBuffer strRepeat;
	private String repeatSummary;
	private int mWay; // day of the week, 0 = Sunday
	private volatile boolean repeatIsChanged;
	private volatile boolean reminderIsChanged;
	private volatile boolean labelIsChanged;
	private volatile boolean guestsListIsChanged;
	private boolean mIsGoogleEvent;
	private boolean isRepeat;
	private PMoreImgBtn mBtnRepeat;
	private PMoreImgBtn mBtnLabel;
	private PMoreImgBtn mBtnReminders;


	/** Repetition mode pops up select box */
	private void showRepeatDialog() {
		// Menu custom
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		int screenWidth = SysUtils.WIDTH;
		if (screenWidth > 0)
		{
			dlg.getWindow().setLayout(screenWidth, LayoutParams.WRAP_CONTENT);
		}
		Window window = dlg.getWindow();
		// Set the Content View
		window.setContentView(R.layout.event_repeat);
		window.setGravity(Gravity.BOTTOM);

		ListView list = (ListView) window.findViewById(R.id.lv_repeat);

		mRepeatadapter = new EventRepeatAdapter(EventCreationActivity.this);
		mRepeatadapter.setCurrentItem(lastItem);
		list.setAdapter(mRepeatadapter);
		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Only a different row marks the repeat as changed, but every click still rewrites
				// repeatSummary and the button text.
				if (position != lastItem) {
					repeatIsChanged = true;
					lastItem = position;
				}

				((ViewGroup) parent.getChildAt(position)).setBackgroundColor(0xFF79CDA6);
				strRepeat.append(mRepeatadapter.getItemTitle(position));

				if (position == 0) { // none
					isRepeat = false;
				}else if (position == 1) { // daily
					isRepeat = true;
					if(mIsGoogleEvent) {
						repeatSummary = "RRULE:FREQ=DAILY";
					} else {
						repeatSummary = "FREQ=DAILY";
					}

				} else if (position == 2) { // weekly
					StringBuilder ruleStrBuilder = new StringBuilder();
					if(mIsGoogleEvent) {
						ruleStrBuilder.append("RRULE:");
					}
					ruleStrBuilder.append("FREQ=WEEKLY;").append("BYDAY=");
					isRepeat = true;
					// mWay outside 0..6 leaves "BYDAY=" with no day, giving an incomplete rule.
					if (mWay == 0) {
						ruleStrBuilder.append("SU");
					}else if (1 == mWay) {
						ruleStrBuilder.append("MO");
					}else if (2 == mWay) {
						ruleStrBuilder.append("TU");
					}else if (3 == mWay) {
						ruleStrBuilder.append("WE");
					}else if (4 == mWay) {
						ruleStrBuilder.append("TH");
					}else if (5 == mWay) {
						ruleStrBuilder.append("FR");
					}else if (6 == mWay) {
						ruleStrBuilder.append("SA");
					}
					repeatSummary = ruleStrBuilder.toString();
				} else if (position == 3) { // weekday
					isRepeat = true;
					if(mIsGoogleEvent) {
						repeatSummary = "RRULE:FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR";
					} else {
						repeatSummary = "FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR";
					}
				} else if (position == 4) { // Monthly
					isRepeat = true;
					if(mIsGoogleEvent) {
						repeatSummary = "RRULE:FREQ=MONTHLY";
					} else {
						repeatSummary = "FREQ=MONTHLY";
					}
				} else if (position == 5) { // Annual
					isRepeat = true;
					if(mIsGoogleEvent) {
						repeatSummary = "RRULE:FREQ=YEARLY";
					} else {
						repeatSummary = "FREQ=YEARLY";
					}
				}
				// strRepeat is a shared buffer: it is filled with the title, shown, then emptied
				// so the next pick starts blank.
				mBtnRepeat.setText(strRepeat, 2);
				strRepeat.delete(0, strRepeat.length());
				dlg.cancel();
			}
		});

	}

    /** Pop-up dialog labels of all selection tick */
	private void showLabelDialog() {
		// Menu custom
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		int screenWidth = SysUtils.WIDTH;
		if (screenWidth > 0)
		{
			dlg.getWindow().setLayout(screenWidth, LayoutParams.WRAP_CONTENT);
		}
		Window window = dlg.getWindow();
		// Set the Content View
		window.setContentView(R.layout.event_label);
		window.setGravity(Gravity.BOTTOM);

		ListView list = (ListView) window.findViewById(R.id.lv_label);

		mLabelAdapter= new LabelAdapter(this);
		// Type 8 is used while creating an event and 6 while viewing one; updateLabelList must run
		// after setType and before setAdapter so the adapter has data when bound.
		mLabelAdapter.setType(createOrViewEvent == 0 ? 8 : 6);
		updateLabelList();
		list.setAdapter(mLabelAdapter);
		list.setItemsCanFocus(false);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				KiwiLabel l = mLabelAdapter.getItem(position);
				// The chosen row decides whether the event is a Google event, and that choice is
				// saved as a preference for later use.
				if(l instanceof GoogleCalendar) {
					mIsGoogleEvent = true;
				}
				else {
					mIsGoogleEvent = false;
				}
				IOUtils.savePreferenceValue(
						"user_select_is_google_priority",
						mIsGoogleEvent ? "true" : "false");
				// Default reminders replace the current ones only while the user has not edited
				// reminders; Google and local defaults come from different settings.
				if(!reminderIsChanged) {
					if(KiwiManager.settingManager!=null) {
						LogUtils.d("dddddddd  reminder is not changed setdefault reminder");
						if(mIsGoogleEvent) {
							reminders = GoogleUtils.transferRemindersFromGoogleToKiwi(KiwiManager.settingManager.getDefaultGoogleReminders());
						} else {
							if (KiwiManager.settingManager.getDefaultReminder() != null) {
								reminders = new ArrayList<KiwiReminder>();
								for (int i = 0; i < KiwiManager.settingManager.getDefaultReminder().size(); i++) {
									if (KiwiManager.settingManager.getDefaultReminder().get(i) != null) {
										// Defaults are copied so later edits to this event do not
										// change the shared default list, and entries of type none
										// are dropped.
										KiwiReminder kiwiReminder = KiwiManager.settingManager.getDefaultReminder().get(i).copy();
										if (kiwiReminder.getType() != ReminderType.ReminderTypeNone) {
											reminders.add(kiwiReminder);
										}
									}
								}
							} else {
								reminders = new ArrayList<KiwiReminder>();
							}
						}

						if (reminders != null) {
							reminders = dealReminders(reminders);
							// More than one reminder shows a generic "more" text; exactly one
							// shows its summary; an empty list leaves the button text unchanged.
							if (reminders != null && reminders.size() > 1) {
								mBtnReminders.setText(getString(R.string.event_more), 2);
							}

							if (reminders != null && reminders.size() == 1) {
								strReminder.delete(0, strReminder.length());
								strReminder.append(reminders.get(0).summary());
								mBtnReminders.setText(strReminder.toString(), 2);
							}
						}
					}
				}
				if(!mIsGoogleEvent) {

					intForLabel = position;
					KiwiLabel item = mLabelAdapter.getItem(intForLabel);
					if (item == null) {
						return;
					}
					// For local labels a change is flagged only when a previous label exists, so
					// the first pick on a new event does not set labelIsChanged.
					if (label != null) {
						if (item != null && label.getID() != item.getID()) {
							labelIsChanged = true;
						}
					}
					label = item;
					int color = 0x00000000;
					if (item != null) {
						color = item.getColor();
						strLabel.append(item.getName());
					}
					if (strLabel != null) {
						mBtnLabel.setText(strLabel, 2);
						strLabel.delete(0, strLabel.length());
					}
					mBtnLabel.setColor(color);

				} else {

					intForLabel = position;
					KiwiLabel item = mLabelAdapter.getItem(intForLabel);
					if (item == null) {
						return;
					}
					if (mKiwiEvent != null) {
						// For Google calendars the change is measured against the event's stored
						// label, which assumes getLabel is non-null whenever mKiwiEvent is set.
						if (mKiwiEvent.getLabel().getID() != item.getID()) {
							labelIsChanged = true;
						}
					}
					label = item;
					int color = 0x00000000;
					if (item != null) {
						color = item.getColor();
						strLabel.append(item.getName());
					}
					if (strLabel != null) {
						mBtnLabel.setText(strLabel, 2);
						strLabel.delete(0, strLabel.length());
					}
					mBtnLabel.setColor(color);
				}
				dlg.cancel();
			}
		});
	}

	/** Location maps */
	private void showMapView() {

		View view = (View) viewLocation.findViewById(R.id.layout_google_map);
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map_location)).getMap();
		if (mMap != null) {
			if(strForLocation != null) {
				mLocation.setText(strForLocation);
				if(strForLocation.length() > 0) {
					view.setVisibility(View.VISIBLE);

					// A stored coordinate of exactly 0.0 is treated as unknown and triggers a
					// network geocode of the location text instead.
					if(latitude!=0.0&&longitude!=0.0) {
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
						mMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title("Marker"));
					} else {
						getLoc();
					}

					// The map is a static preview, so taps fall through to the location field,
					// which opens the full map screen with request code 1.
					mMap.getUiSettings().setZoomControlsEnabled(false);
					mMap.getUiSettings().setAllGesturesEnabled(false);

					mLocation.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent_event_map = new Intent (EventCreationActivity.this, EventMapActivity.class);
							if(strForLocation != null) {
								intent_event_map.putExtra("request_text_for_main", strForLocation);
							}
							startActivityForResult(intent_event_map, 1);
						}
					});
				} else {
					view.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	private void getLoc() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This runs on a worker thread and writes latitude and longitude there, while the
				// posted runnable reads them on the UI thread; mMap is touched only inside the
				// posted runnable.
				locationIsFound = getLocationInfo(strForLocation);
				if(locationIsFound) {
					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {
							mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
							mMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title("Marker"));
						}
					});
				}
			}
		}).start();
	}

	public boolean getLocationInfo(String address) {  
		HttpGet httpGet = null;  
		HttpClient client = null; 
		StringBuilder stringBuilder = new StringBuilder();

		// On encoding failure the raw address is used unencoded in the query string.
		try {
			address = URLEncoder.encode(address, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {  
			httpGet = new HttpGet("http://maps.google.com/maps/api/geocode/json?address=" + address + "&sensor=false");  
			client = new DefaultHttpClient();  
			stringBuilder = new StringBuilder();  
			HttpResponse response = client.execute(httpGet);  
			HttpEntity entity = response.getEntity();  
			InputStream stream = entity.getContent();  
			int b;  
			while ((b = stream.read()) != -1) {  
				stringBuilder.append((char) b);  
			}
		} catch (ClientProtocolException e) {  
			e.printStackTrace();  
		} catch (IOException e) {  
			e.printStackTrace();  
		}  
		// If the request or parse fails, the empty object makes the "results" lookup below throw,
		// and that is caught, so the method falls through to the coordinate check.
		JSONObject jsonObject = new JSONObject();  
		try {  
			jsonObject = new JSONObject(stringBuilder.toString());  
		} catch (JSONException e) { 
			e.printStackTrace(); 
		}
		try {
			longitude = ((JSONArray)jsonObject.get("results")).getJSONObject(0)
					.getJSONObject("geometry").getJSONObject("location")
					.getDouble("lng");  

			latitude = ((JSONArray)jsonObject.get("results")).getJSONObject(0)
					.getJSONObject("geometry").getJSONObject("location")
					.getDouble("lat");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Zero in either coordinate counts as "not found", so a real place on the equator or the
		// prime meridian is reported as missing. The fields are not reset first, so a failed
		// lookup can return true with the coordinates of an earlier success.
		if(0.0 != longitude && 0.0 != latitude) {
			return true;
		} else {
			return false;
		}
	}  

	public void updateLabelList() {
		// Mode 0 lists local labels followed by each connection's writable Google calendars; size
		// records one count per group in that same order, and connections with no writable
		// calendars add no entry. Other modes list only one kind, chosen by mIsGoogleEvent.
		if(createOrViewEvent == 0) {

			ArrayList<KiwiLabel> all = new ArrayList<KiwiLabel>();

			ArrayList<Integer> size = new ArrayList<Integer>();

			ArrayList<KiwiLabel> kiwi = KiwiManager.labelManager.allUserLabels();
			all.addAll(kiwi);

			size.add(LangUtils.isEmpty(kiwi) ? 0 : kiwi.size());

			ArrayList<KiwiConnection> connections = KiwiManager.settingManager.googleCalendars();

			if (LangUtils.isNotEmpty(connections)) {
				for (KiwiConnection c : connections) {
					ArrayList<GoogleCalendar> google = KiwiManager.labelManager.writableGoogleCalendarsByConnection(c);
					if (LangUtils.isNotEmpty(google)) {
						all.addAll(google);
						size.add(LangUtils.isEmpty(google) ? 0 : google.size());
					}
				}
			}

			mLabelAdapter.clearData();
			mLabelAdapter.setData(all);
			mLabelAdapter.setLabelSize(size);

		} else if(mIsGoogleEvent) {
			mKiwiGooleLabelList = KiwiManager.labelManager.writableGoogleCalendars();
			if(mKiwiGooleLabelList != null) {
				mLabelAdapter.clearData();
				mLabelAdapter.setData(mKiwiGooleLabelList);
			}
		} else {
			mKiwiLabelList = KiwiManager.labelManager.allUserLabels();
			if(mKiwiLabelList != null) {
				mLabelAdapter.clearData();
				mLabelAdapter.setData(mKiwiLabelList);
			}
		}
	}

	private interface IDoChooseAllFollwingThis {
		void chooseAll();
		void chooseFollowing();
		void chooseThis();
		void chooseCancel();
	}

	/** Choose to apply all the following this deal with repeat events */
	public void showChooseAllFollowingThisPopupWindow(final IDoChooseAllFollwingThis iDoChooseAllFollwingThis) {
		List<ButtonAlertInfo> listBtn = new ArrayList<ButtonAlertInfo>();
		ButtonAlertInfo btn1 = new ButtonAlertInfo(getResources().getString(R.string.event_view_change_tip_all), 1, Color.rgb(121, 205, 166));
		ButtonAlertInfo btn2 = new ButtonAlertInfo(getResources().getString(R.string.event_view_change_tip_following), 2, Color.rgb(121, 205, 166));
		ButtonAlertInfo btn3 = new ButtonAlertInfo(getResources().getString(R.string.event_view_change_tip_this), 3, Color.rgb(121, 205, 166));
		ButtonAlertInfo btn4 = new ButtonAlertInfo(getResources().getString(R.string.event_view_change_tip_cancel), 4, Color.rgb(245, 141, 121));
		listBtn.add(btn1);
		// "Following" is offered only while the guest list is unchanged; the button ids 1 to 4 are
		// what the switch below dispatches on, so they must stay in step.
		if(!guestsListIsChanged) {
			listBtn.add(btn2);
		}
		listBtn.add(btn3);
		listBtn.add(btn4);
		ButtonAlert.showAlertWithoutTitle(this, listBtn, new OnAlertSelectId() {
			@Override
			public void onClick(int whichButton) {
				switch(whichButton) {
				case 1:
					iDoChooseAllFollwingThis.chooseAll();
					break;
				case 2:
					iDoChooseAllFollwingThis.chooseFollowing();
					break;
				case 3:
					iDoChooseAllFollwingThis.chooseThis();
					break;
				case 4:
					iDoChooseAllFollwingThis.chooseCancel();
					break;
				default:
					break;
				}
			}
		});
	}

}
