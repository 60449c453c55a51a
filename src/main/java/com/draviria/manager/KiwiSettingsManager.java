/*
 * Keeps the user's calendar settings in memory, saves them to a local key-value store and
 * exchanges them with the web service. The constructor first reads stored values: defaults for
 * event type, duration, reminder channels and woeid, then up to five reminder slots, then the six
 * notification channels. syncDataWithCallback later fetches the client settings from the server
 * and overwrites the same fields and store keys. The notification setters send a change to the
 * server and update the field and store only after a successful reply, while the event-type,
 * duration, woeid and remind-by setters write locally at once. Connections are kept only in
 * memory, are rebuilt from server lists and set two preference flags.
 */
package com.draviria.manager;

import com.draviria.base.PalendarConfig;
import com.draviria.database.KiwiDatabase;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiEvent.EventType;
import com.draviria.event.KiwiReminder;
import com.draviria.event.KiwiReminder.ReminderType;
import com.draviria.event.KiwiReminder.TimeUnit;
import com.draviria.google.calendar.GoogleReminder;
import com.draviria.manager.KiwiManager.KiwiDataNotifyType;
import com.draviria.manager.KiwiManager.KiwiResultListener;
import com.draviria.manager.KiwiManager.KiwiSyncListener;
import com.draviria.manager.KiwiSessionManager.KiwiSessionMode;
import com.draviria.setting.KiwiConnection;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.draviria.web.UrlRequest;
import com.draviria.web.UrlRequest.RequestDelegate;
import com.teltelix.kiwi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class KiwiSettingsManager {
	
	/**
	 * Relative service paths; those used here go through WebUtils.createURL to form the full
	 * request URL. The send-verify and verify-email constants hold the same path.
	 */
	public static final String webinterface_notification_settings = "user/json_notifysettings";
	public static final String webinterface_set_notifications = "user/json_set_notifysettings";  
	public static final String webinterface_send_verify_email = "user/json_verify_email";
	public static final String webinterface_remindersettings = "user/json_reminder_settings";
	public static final String webinterface_allconnections = "user/json_get_connections";
	public static final String webinterface_client_settings = "client/settings";
	public static final String webinterface_removeconnection = "user/json_disconnection";
	public static final String webinterface_sync_google_calendar = "oauth/sync_data";
	public static final String webinterface_verifyemail = "user/json_verify_email";
	public static final String webinterface_allemails = "user/json_all_emails";
	public static final String webinterface_addemail = "user/json_add_email";
	public static final String webinterface_removeemail = "user/json_remove_email";
	public static final String webinterface_makeprimaryemail = "user/json_make_primary_email";
	public static final String webinterface_updateclendarSettings = "user/json_update_calendar_settings";
	public static final String webinterface_clendarSettings = "user/json_calendar_settings";
	public static final String webinterface_editremindersettings = "user/json_edit_reminder_settings";
	
	public static String kNotificationUserConnectionsUpdated = "kNotificationUserConnectionsUpdated";
	public static String kNotificationWoeidChanged =  "kNotificationWoeidChanged";
	
	public static final String ppy_notification_defaultsettingsupdated = "ppy_notification_defaultsettingsupdated";
	public static final String ppy_notification_notificationsettingsupdated = "ppy_notification_notificationsettingsupdated";
	public static final String ppy_notification_ioscalendarupdated = "ppy_notification_ioscalendarupdated";
	//for notification
	public static enum PPYNotificationType {
		PPYNotificationTypeNone,
		PPYNotificationTypeEmail,
		PPYNotificationTypePopup,
		PPYNotificationTypeBoth
	};
	/**
	 * Each field holds the last type confirmed by the server or read back from settingDB. A setter
	 * leaves its field unchanged until the server accepts the save.
	 */
	private PPYNotificationType invitationNotificationType;
	private PPYNotificationType eventupdateNotificationType;
	private PPYNotificationType replyNotificationType;
	private PPYNotificationType cancelNotificationType;
	private PPYNotificationType commentNotificationType;
	private PPYNotificationType mentionNotificationType;
	
	/**
	 * Built lazily by getDefaultGoogleReminders and then returned as the same list, so changes a
	 * caller makes show up in later calls.
	 */
	private ArrayList<GoogleReminder> defaultGoogleReminders;
	
	//default use notification
	private boolean remindByEmail;
	/**
	 * Both flags default to true when nothing is stored, and they are saved as the strings "1" or
	 * "0".
	 */
	private boolean remindByNotification;
	public static final String SETTING_NOTIFY = "notificationSettings";
	public static final String SETTING_NOTIFY_EVENTREPLIES = "eventReplyNotificationOn";
	public static final String SETTING_NOTIFY_INVITATIONS = "inviteNotificationOn";
	public static final String SETTING_NOTIFY_EVENTCANCEL = "cancelNotificationOn";
	public static final String SETTING_NOTIFY_EVENTCOMMENT = "commentNotificationOn";
	public static final String SETTING_NOTIFY_EVENTMENTION = "mentionNotificationOn";
	public static final String SETTING_NOTIFY_EVENTUPDATE = "eventupdateNotificationType";
	public static final String SETTING_REMINDER_EMAIL = "remindByEmail";
	public static final String SETTING_REMINDER_NOTIFICATIONS = "remindByNotification";
	
	public static final String SETTING_WOEID = "woeid";
	public static final String SETTING_DEFAULT_DURATION = "eventDuration";
	public static final String SETTING_DEFAULT_REMINDER = "reminder";
	//datastructure to contain settings;
	private String woeid;
	/**
	 * Defaults to EventTypePrivate when no "_type_" value is stored.
	 */
	private EventType defaultEventType;
	/**
	 * getDefaultEventDuration returns this live object. Changing it through its own setters does
	 * not reach settingDB; only setDefaultEventDuration writes the time and unit keys.
	 */
	private EventDuration defaultEventDuration;
	
	/**
	 * Kept in step with the stored slots "_reminder_0" to "_reminder_4". loadReminder reads those
	 * slots in order and stops at the first empty one.
	 */
	private ArrayList<KiwiReminder> defaultReminders;
	
	/**
	 * Null until the first connection is added. parseConnections rebuilds it, and it is never
	 * written to settingDB.
	 */
	private ArrayList<KiwiConnection> connections;
	
	/**
	 * Created by the field initializer, so the database is already open when the constructor calls
	 * loadSettings.
	 */
	public KiwiSettingsDB settingDB = new KiwiSettingsDB();
	
	
	private static final boolean privateEventCanShare = true;
	

 	/**
	 * @return the invitationNotificationType
	 */
	public PPYNotificationType getInvitationNotificationType() {
		return invitationNotificationType;
	}

	/**
	 * @param invitationNotificationType the invitationNotificationType to set
	 */
	public void setInvitationNotificationType(
			final PPYNotificationType invitationNotificationType) {
		// Nothing is sent when the type is unchanged. The argument must not be null, because its
		// ordinal is read.
		if(this.invitationNotificationType != invitationNotificationType){
			boolean ios,email;
			// Example: Both (ordinal 3) gives 3&2==2 and 3&1==1, so both flags are true. Popup (2)
			// gives 2&1==0, so only the popup flag is set.
			ios = (invitationNotificationType.ordinal()&(PPYNotificationType.PPYNotificationTypePopup.ordinal()))==PPYNotificationType.PPYNotificationTypePopup.ordinal()? true:false;
			email = (invitationNotificationType.ordinal()&(PPYNotificationType.PPYNotificationTypeEmail.ordinal()))==PPYNotificationType.PPYNotificationTypeEmail.ordinal()? true:false;
			// The plain name carries the email flag and the android_ name carries the popup flag,
			// which is how parseNotifySettings reads them back.
			saveNotificationNames(new String[]{"invitation","android_invitation"}, new int[]{email ? 1:0,ios?1:0}, new KiwiSyncListener() {
				
				@Override
				public void onFinish(boolean ret, String errMsg) {
					// When the save fails, the field keeps its previous value. When it succeeds,
					// the requested type is stored as its ordinal.
					if(!ret)
						return;
					else {
						KiwiSettingsManager.this.invitationNotificationType = invitationNotificationType;
						// Stored through saveSettingInt under the key that
						// loadNotificationSettings reads at start-up.
						settingDB.saveSettingInt(SETTING_NOTIFY_INVITATIONS, KiwiSettingsManager.this.invitationNotificationType.ordinal());
					}
				}
			});
		}
	}

	/**
	 * When no list exists yet, this creates one holding an email reminder and a popup reminder,
	 * both built with the value 10. Later calls return that same list.
	 */
	public ArrayList<GoogleReminder> getDefaultGoogleReminders(){
		if(defaultGoogleReminders == null) {
			defaultGoogleReminders = new ArrayList<GoogleReminder>();
			GoogleReminder reminderEmail = new GoogleReminder("email", 10);
			defaultGoogleReminders.add(reminderEmail);
			GoogleReminder reminderPopup = new GoogleReminder("popup", 10);
			defaultGoogleReminders.add(reminderPopup);
		}
		return defaultGoogleReminders;
	}
	/**
	 * @return the eventupdateNotificationType
	 */
	public PPYNotificationType getEventupdateNotificationType() {
		return eventupdateNotificationType;
	}

	/**
	 * @param eventupdateNotificationType the eventupdateNotificationType to set
	 */
	public void setEventupdateNotificationType(
			final PPYNotificationType eventupdateNotificationType) {
		// Uses the same bit split as the invitation setter, sent under event_update and
		// android_event_update.
		if(this.eventupdateNotificationType != eventupdateNotificationType){
			boolean ios,email;
			ios = (eventupdateNotificationType.ordinal()&(PPYNotificationType.PPYNotificationTypePopup.ordinal()))==PPYNotificationType.PPYNotificationTypePopup.ordinal()? true:false;
			email = (eventupdateNotificationType.ordinal()&(PPYNotificationType.PPYNotificationTypeEmail.ordinal()))==PPYNotificationType.PPYNotificationTypeEmail.ordinal()? true:false;
			saveNotificationNames(new String[]{"event_update","android_event_update"}, new int[]{email ? 1:0,ios?1:0}, new KiwiSyncListener() {
				
				@Override
				public void onFinish(boolean ret, String errMsg) {
					// The in-memory value and the stored ordinal change together, and only when
					// the server answers with res 0.
					if(ret) {
						KiwiSettingsManager.this.eventupdateNotificationType = eventupdateNotificationType;
						settingDB.saveSettingInt(SETTING_NOTIFY_EVENTUPDATE, KiwiSettingsManager.this.eventupdateNotificationType.ordinal());
					}
				}
			});
		}
	}

	/**
	 * @return the replyNotificationType
	 */
	public PPYNotificationType getReplyNotificationType() {
		return replyNotificationType;
	}

	/**
	 * @param replyNotificationType the replyNotificationType to set
	 */
	public void setReplyNotificationType(
			final PPYNotificationType replyNotificationType) {
		// Uses the same bit split, sent under reply and android_reply, and stored under
		// SETTING_NOTIFY_EVENTREPLIES.
		if(this.replyNotificationType != replyNotificationType){
			boolean ios,email;
			ios = (replyNotificationType.ordinal()&(PPYNotificationType.PPYNotificationTypePopup.ordinal()))==PPYNotificationType.PPYNotificationTypePopup.ordinal()? true:false;
			email = (replyNotificationType.ordinal()&(PPYNotificationType.PPYNotificationTypeEmail.ordinal()))==PPYNotificationType.PPYNotificationTypeEmail.ordinal()? true:false;
			saveNotificationNames(new String[]{"reply","android_reply"}, new int[]{email ? 1:0,ios?1:0}, new KiwiSyncListener() {
				
				@Override
				public void onFinish(boolean ret, String errMsg) {
					if(ret) {
						KiwiSettingsManager.this.replyNotificationType = replyNotificationType;
						settingDB.saveSettingInt(SETTING_NOTIFY_EVENTREPLIES, KiwiSettingsManager.this.replyNotificationType.ordinal());
					}
				}
			});
		}
	}

	/**
	 * @return the cancelNotificationType
	 */
	public PPYNotificationType getCancelNotificationType() {
		return cancelNotificationType;
	}

	/**
	 * @param cancelNotificationType the cancelNotificationType to set
	 */
	public void setCancelNotificationType(
			final PPYNotificationType cancelNotificationType) {
		// Uses the same bit split, sent under update_of_cancel and android_update_of_cancel.
		if(this.cancelNotificationType != cancelNotificationType){
			boolean ios,email;
			ios = (cancelNotificationType.ordinal()&(PPYNotificationType.PPYNotificationTypePopup.ordinal()))==PPYNotificationType.PPYNotificationTypePopup.ordinal()? true:false;
			email = (cancelNotificationType.ordinal()&(PPYNotificationType.PPYNotificationTypeEmail.ordinal()))==PPYNotificationType.PPYNotificationTypeEmail.ordinal()? true:false;
			saveNotificationNames(new String[]{"update_of_cancel","android_update_of_cancel"}, new int[]{email ? 1:0,ios?1:0}, new KiwiSyncListener() {
				
				@Override
				public void onFinish(boolean ret, String errMsg) {
					if(ret) {
						KiwiSettingsManager.this.cancelNotificationType = cancelNotificationType;
						settingDB.saveSettingInt(SETTING_NOTIFY_EVENTCANCEL, KiwiSettingsManager.this.cancelNotificationType.ordinal());
					}
				}
			});
		}
	}

	/**
	 * @return the commentNotificationType
	 */
	public PPYNotificationType getCommentNotificationType() {
		return commentNotificationType;
	}

	/**
	 * @param commentNotificationType the commentNotificationType to set
	 */
	public void setCommentNotificationType(
			final PPYNotificationType commentNotificationType) {
		// Uses the same bit split, sent under comment and android_comment.
		if(this.commentNotificationType != commentNotificationType){
			boolean ios,email;
			ios = (commentNotificationType.ordinal()&(PPYNotificationType.PPYNotificationTypePopup.ordinal()))==PPYNotificationType.PPYNotificationTypePopup.ordinal()? true:false;
			email = (commentNotificationType.ordinal()&(PPYNotificationType.PPYNotificationTypeEmail.ordinal()))==PPYNotificationType.PPYNotificationTypeEmail.ordinal()? true:false;
			saveNotificationNames(new String[]{"comment","android_comment"}, new int[]{email ? 1:0,ios?1:0}, new KiwiSyncListener() {
				
				@Override
				public void onFinish(boolean ret, String errMsg) {
					if(!ret)
						return;
					else {
						KiwiSettingsManager.this.commentNotificationType = commentNotificationType;
						settingDB.saveSettingInt(SETTING_NOTIFY_EVENTCOMMENT, KiwiSettingsManager.this.commentNotificationType.ordinal());
					}
				}
			});
		}
	}

	/**
	 * @return the mentionNotificationType
	 */
	public PPYNotificationType getMentionNotificationType() {
		return mentionNotificationType;
	}

	/**
	 * @param mentionNotificationType the mentionNotificationType to set
	 */
	public void setMentionNotificationType(
			final PPYNotificationType mentionNotificationType) {
		// Uses the same bit split, sent under mention and android_mention.
		if(this.mentionNotificationType != mentionNotificationType){
			boolean ios,email;
			ios = (mentionNotificationType.ordinal()&(PPYNotificationType.PPYNotificationTypePopup.ordinal()))==PPYNotificationType.PPYNotificationTypePopup.ordinal()? true:false;
			email = (mentionNotificationType.ordinal()&(PPYNotificationType.PPYNotificationTypeEmail.ordinal()))==PPYNotificationType.PPYNotificationTypeEmail.ordinal()? true:false;
			saveNotificationNames(new String[]{"mention","android_mention"}, new int[]{email ? 1:0,ios?1:0}, new KiwiSyncListener() {
				
				@Override
				public void onFinish(boolean ret, String errMsg) {
					if(!ret)
						return;
					else {
						KiwiSettingsManager.this.mentionNotificationType = mentionNotificationType;
						settingDB.saveSettingInt(SETTING_NOTIFY_EVENTMENTION, KiwiSettingsManager.this.mentionNotificationType.ordinal());
					}
				}
			});
		}
	}

	/**
	 * Runs loadSettings, so every field comes from settingDB or its defaults; no network request
	 * is made here.
	 */
	public KiwiSettingsManager() {
		super();
		loadSettings();
	}



	public String getWoeid() {
		return woeid;
	}
	/**
	 * Closes the settings database that settingDB's constructor opened.
	 */
	public void close(){
		settingDB.close();
	}

	/**
	 * A woeid that LangUtils.isNotEmpty rejects removes the stored key instead of saving it, so
	 * the next start-up finds no value.
	 */
	public void setWoeid(final String woeid) {
		this.woeid = woeid;
		if(LangUtils.isNotEmpty(woeid))
			settingDB.saveSettingValue(SETTING_WOEID,woeid);
		else settingDB.deleteSettingValueFor(SETTING_WOEID);
		
	}

	public EventType getDefaultEventType() {
		return defaultEventType;
	}

	public void setDefaultEventType(final EventType defaultEventType) {
		this.defaultEventType = defaultEventType;
		// Stored as the ordinal in text form, which loadLocalDefaultSettings turns back into an
		// EventType. The argument must not be null.
		settingDB.saveSettingValue("_type_", String.valueOf(defaultEventType.ordinal()));
	}

	

	public EventDuration getDefaultEventDuration() {
		return defaultEventDuration;
	}

	public void setDefaultEventDuration(
			final EventDuration defaultEventDuration) {
		this.defaultEventDuration = defaultEventDuration;
		// Time and unit go under separate keys. loadLocalDefaultSettings falls back to 1 and to
		// TimeUnitHour for whichever one is missing.
		settingDB.saveSettingValue("_duration_", String.valueOf(defaultEventDuration.time));
		settingDB.saveSettingInt("_duration_unit_", defaultEventDuration.timeUnit.ordinal());
	}

	/**
	 * Returns the live list, which stays null until a reminder has been added.
	 */
	public ArrayList<KiwiReminder> getDefaultReminder() {
		return defaultReminders;
	}
	
	/**
	 * Takes the reminder out of the list, then rewrites the stored slots "_reminder_0.." from the
	 * list as it now is.
	 */
	public void removeDefaultReminder(final KiwiReminder reminder){
		// rewrites the stored reminders from the current list
		if (reminder!=null&&!LangUtils.isEmpty(defaultReminders)) {
			defaultReminders.remove(reminder);
			int i = -1;
			for(KiwiReminder r : defaultReminders){
				// indexOf matches the loop position because addDefaultReminder does not add a
				// reminder the list already contains.
				i= defaultReminders.indexOf(r);
				 settingDB.saveSettingValue("_reminder_"+i, r.propertiesJsonDictionary().toString());
			}
			// The slot after the last reminder left is blanked so that loadReminder (slots 0 to 4)
			// stops there; with none left, that is slot 0.
			if (i<4) {
				settingDB.saveSettingValue("_reminder_"+(i+1), "");
			}
		}
	}

	public void setDefaultReminder(final KiwiReminder reminder,final boolean update) {
		if (reminder!= null) {
			// Clearing the event ids and the numeric id detaches the reminder from any event
			// before it joins the default list.
			reminder.setEventUID("");
			reminder.setEventRID("");
			reminder.setID(0L);
			// Reminders loaded or parsed with update false that have SMS type become popup
			// reminders. A reminder passed with update true keeps its type.
			if(!update && reminder.getType() == ReminderType.ReminderTypeSMS)
				reminder.setType(ReminderType.ReminderTypePopup);
			// addDefaultReminder also rewrites the stored slots, so this happens even while
			// loadReminder is still reading them.
			addDefaultReminder(reminder);
			if(update){
				UrlRequest r = new UrlRequest(WebUtils.createURL(webinterface_editremindersettings));
				JSONArray array = new JSONArray();
				JSONObject j = reminder.propertiesJsonDictionary();
				JSONArray r1 = new JSONArray();
				// The post body is a one-element JSON array that holds [2, reminder JSON].
				r1.put(2);
				r1.put(j);
				array.put(r1);
				r.addPostParam("settings", array.toString());
				// No delegate is set, so the caller learns nothing of the server's answer; the
				// local list has already been changed by then.
				r.start();
			}
		}
	}

	public ArrayList<KiwiConnection> googleCalendars() {
		// Returns null rather than an empty list when there are no connections. If there are
		// connections but none of type google, it returns an empty list.
		if (LangUtils.isEmpty(connections)) {
			return null;
		}
		ArrayList<KiwiConnection> result = new ArrayList<KiwiConnection>();
		KiwiConnection c;
		for(Iterator<KiwiConnection> i = connections.iterator();i.hasNext();){
			c = i.next();
			if ("google".equals(c.getConnectionType())) {
				result.add(c);
			}
		}
		return result;
	}
	
	/**
	 * 根据id，返回某个Google 账号
	 * @param cid
	 * @return
	 */
	public KiwiConnection googleNewCalendar(String cid) {
		// Only connections of type google are checked. cid is compared with getConid and the first
		// match is returned.
		if (LangUtils.isEmpty(connections)||LangUtils.isEmpty(cid)) {
			return null;
		}
		KiwiConnection c;
		for(Iterator<KiwiConnection> i = connections.iterator();i.hasNext();){
			c = i.next();
			if ("google".equals(c.getConnectionType())) {
				if (cid.equals(c.getConid())) {
					return c;
				}
			}
		}
		return null;
	}
	
	/**
	 * Filters the same way as googleCalendars, for type facebook, and also returns null when there
	 * are no connections.
	 */
	public ArrayList<KiwiConnection> facebookCalendars() {
		if (LangUtils.isEmpty(connections)) {
			return null;
		}
		ArrayList<KiwiConnection> result = new ArrayList<KiwiConnection>();
		KiwiConnection c;
		for(Iterator<KiwiConnection> i = connections.iterator();i.hasNext();){
			c = i.next();
			if ("facebook".equals(c.getConnectionType())) {
				result.add(c);
			}
		}
		return result;
	}
	private void addConnection(final KiwiConnection connection){
		if (connections == null) {
			connections = new ArrayList<KiwiConnection>();
		}
		// A connection equal to one already held is not added again.
		if (!connections.contains(connection)) {
			connections.add(connection);
			LogUtils.w("connection add connection %s", connection);
			// Setting close_google_bind or close_fb_bind to "close" marks that a connection of
			// that type is present. parseConnections removes both flags before rebuilding, so
			// afterwards they are set only for types in the new list.
			if("google".equals(connection.getConnectionType())){
				IOUtils.savePreferenceValue("close_google_bind", "close");
			}else if("facebook".equals(connection.getConnectionType())){
				IOUtils.savePreferenceValue("close_fb_bind", "close");
			}
		}
		
		
	}
	
	public void removeConnection(final KiwiConnection connection,final KiwiResultListener l){
		UrlRequest r = new UrlRequest(WebUtils.createURL(webinterface_removeconnection));
		// Sends the connection's integer id as conn_id and its type as ctype.
		r.addPostParam("conn_id", String.valueOf(connection.getConIntId()));
		r.addPostParam("ctype", connection.getConnectionType());
		r.setDelegate(new UrlRequest.RequestDelegate(){

			@Override
			public void requestFailed(UrlRequest failRequest, int statusCode) {
				if(l != null)
					l.onFinish(false);
			}

			@Override
			public void requestFinished(UrlRequest finishedRequest) {
				String content = LangUtils.utf8String(finishedRequest.getData(),"");
				JSONObject j = WebUtils.parseJsonObject(content);
				// Success means the reply's res field is 0. A missing or unparsable field reads as
				// -1 and counts as failure.
				boolean succ = WebUtils.getJsonInt(j, "res", -1) ==0;
				if (succ) {
					// On success, starts a new connection load with no callback, deletes the
					// cached Google calendars for this connection's conid and reports a local
					// event data change.
					loadConnectionsWithCallback(null);
					KiwiManager.databaseHelper.deleteGoogleCalendarsByCid(connection.getConid());
					KiwiManager.notifyDataChanged(KiwiDataNotifyType.KiwiDataNotifyTypeEventLocal);
				}

				// When l is set it is called once: with false on a network failure, otherwise with
				// the result of the res check.
				if(l != null)
					l.onFinish(succ);
			}
			
		});
		r.start();
		
	}
	/**
	 *  更改用户头像
	 * @param picUrl
	 * @param l
	 */
	public void setUserIcon(final String picUrl,final KiwiResultListener l){
		JSONObject json = new JSONObject();
		// If building the JSON throws, the method returns without sending anything and without
		// calling l.
		try {
			json.put("headpic", picUrl);
		} catch (Exception e) {
			return;
		}
		
		UrlRequest r = new UrlRequest(WebUtils.createURL("user/json_update_general_setting"));
		r.setDelegate(new UrlRequest.RequestDelegate(){
			@Override
			public void requestFailed(UrlRequest failRequest, int statusCode) {
				if(l != null)
					l.onFinish(false);
			}
			
			@Override
			public void requestFinished(UrlRequest finishedRequest) {
				String content = LangUtils.utf8String(finishedRequest.getData(),"");
				JSONObject j = WebUtils.parseJsonObject(content);
				boolean succ = WebUtils.getJsonInt(j, "res", -1) ==0;
				// On res 0 it asks the session manager to update the user information.
				if(succ){
					KiwiManager.sessionManager.updateUserInfomations();
				}
				if(l != null)
					l.onFinish(succ);

			}
		});
		r.addPostParam("updates", json.toString());
		r.start();
	}
	
	public boolean privateEventCanShare(){
		return privateEventCanShare;
	}
	public void syncDataWithCallback(final KiwiSyncListener callback){
		// When the session is not online, the callback receives true together with the
		// network-error text, and nothing is fetched.
		if (KiwiManager.sessionManager.getMode() != KiwiSessionMode.KiwiSessionModeOnline) {
			if (callback != null) {
				callback.onFinish(true,KiwiManager.getApplicationContext().getString(R.string.network_error));
			}
			return;
		}
		
		// The new thread only creates and starts the settings request. The callback is invoked
		// from that request's delegate methods.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				loadSettingsWithCallback(callback);
			}
		}).start();
		
	}
	
	public void openVerifyEmailBrowser(String emailAddress) {
		// Builds the URL from PalendarConfig.DEFAULT_HOST with the address placed in the email
		// query parameter as passed, then opens it outside the app.
		String url = LangUtils.format("%s/misc/goto_email_server?email=%s", PalendarConfig.DEFAULT_HOST, emailAddress);
		ViewUtils.openExternalUri(KiwiManager.getApplicationContext(), url);
	}
	
	public void syncDataWithTarget(final String target, final int connectionId, final KiwiSyncListener callback) {
		UrlRequest r = new UrlRequest(WebUtils.createURL(webinterface_sync_google_calendar));
		r.setRequestMethod("POST");
		r.addPostParam("target", target);
		r.addPostParam("conn_id", String.valueOf(connectionId));
		r.setDelegate(new RequestDelegate() {
			
			@Override
			public void requestFinished(UrlRequest finishedRequest) {
				// Any finished request counts as success; the response body is not examined.
				if(callback != null) {
					callback.onFinish(true,null);
				}
			}
			
			@Override
			public void requestFailed(UrlRequest failRequest, int statusCode) {
				if(callback != null) {
					callback.onFinish(false, null);
				}
			}
		});
		r.start();
	}
	
	public void sendVerifyEmail(String emailAddress, final KiwiSyncListener callback){
		UrlRequest r = new UrlRequest(WebUtils.createURL(webinterface_send_verify_email));
		r.addPostParam("email", emailAddress);
		r.setDelegate(new RequestDelegate() {
			
			@Override
			public void requestFinished(UrlRequest finishedRequest) {
				String content = LangUtils.utf8String(finishedRequest.getData(),"");
				JSONObject j = WebUtils.parseJsonObject(content);
				// res 0 means the mail was sent. The reply's msg, or an empty string if it is
				// absent, is passed on in either case.
				int res = WebUtils.getJsonInt(j, "res", -1);
				String msg = WebUtils.getJsonString(j, "msg", "");
				
				if(callback != null){
					callback.onFinish(res ==0,msg);
				}
			}
			
			@Override
			public void requestFailed(UrlRequest failRequest, int statusCode) {
				if(callback != null){
					callback.onFinish(false,KiwiManager.getApplicationContext().getString(R.string.network_error));
				}
			}
		});
		r.start();
	}



	public void setRemindByEmail(final boolean remindByEmail) {
		this.remindByEmail = remindByEmail;
		// Stored as "1" or "0". loadLocalDefaultSettings parses it back with
		// LangUtils.parseBoolean and uses true when nothing is stored.
		settingDB.saveSettingValue("_remind_by_email_", String.valueOf(remindByEmail?1:0));
	}
	
	

	public void setRemindByNotification(final boolean remindByNotification) {
		this.remindByNotification = remindByNotification;
		settingDB.saveSettingValue("_remind_by_notification_", String.valueOf(remindByNotification?1:0));
	}
	

	private void loadSettings(){
		// Reads only from settingDB. Server values arrive later through loadSettingsWithCallback
		// and overwrite these fields.
		loadLocalDefaultSettings();
		
		//default reminder
		loadReminder();
		
		//default notifications
		loadNotificationSettings();
	}
	private void loadNotificationSettings(){
		String setting = settingDB.loadSettingValueForKey(SETTING_NOTIFY_INVITATIONS);
		// Each key holds an ordinal, and LangUtils.getEnumObj maps the stored text back to a
		// PPYNotificationType.
		invitationNotificationType = LangUtils.getEnumObj(PPYNotificationType.values(), setting);
		setting = settingDB.loadSettingValueForKey(SETTING_NOTIFY_EVENTUPDATE);
		eventupdateNotificationType = LangUtils.getEnumObj(PPYNotificationType.values(), setting);
		setting = settingDB.loadSettingValueForKey(SETTING_NOTIFY_EVENTREPLIES);
		replyNotificationType = LangUtils.getEnumObj(PPYNotificationType.values(), setting);
		setting = settingDB.loadSettingValueForKey(SETTING_NOTIFY_EVENTCANCEL);
		cancelNotificationType = LangUtils.getEnumObj(PPYNotificationType.values(), setting);
		setting = settingDB.loadSettingValueForKey(SETTING_NOTIFY_EVENTCOMMENT);
		commentNotificationType = LangUtils.getEnumObj(PPYNotificationType.values(), setting);
		setting = settingDB.loadSettingValueForKey(SETTING_NOTIFY_EVENTMENTION);
		mentionNotificationType = LangUtils.getEnumObj(PPYNotificationType.values(), setting);
	}
	
	private void loadReminder(){
		String json;
		// At most five slots are read, and reading stops at the first empty slot, so blanking a
		// slot hides every slot after it.
		for (int i = 0; i < 5; i++) {
			json = settingDB.loadSettingValueForKey("_reminder_" + i);
			if (LangUtils.isEmpty(json)) {
				break;
			} else {
				try {
					HashMap<String, Object> dict = WebUtils.jsonToMap(WebUtils.parseJsonObject(json));
					KiwiReminder defaultReminder = KiwiReminder.reminderFromPropertiesDictionary(dict);
					// Going through setDefaultReminder with update false turns SMS reminders into
					// popup reminders and rewrites the slots from the rebuilt list.
					setDefaultReminder(defaultReminder, false);
				} catch (Exception e) {
					// A slot that fails to parse is logged and skipped, and reading continues with
					// the next slot.
					LogUtils.e(e, "jsonToPlain parse failed, json = %s", json);
				}
			}
		}
	}
	

	private void loadLocalDefaultSettings(){
		String value = settingDB.loadSettingValueForKey("_type_");
		if (LangUtils.isNotEmpty(value)) {
			defaultEventType = LangUtils.getEnumObj(KiwiEvent.EventType.values(), value);
		} else {
			defaultEventType = KiwiEvent.EventType.EventTypePrivate;
		}
		if (defaultEventDuration == null) {
			defaultEventDuration = new EventDuration();
		}
		value = settingDB.loadSettingValueForKey("_duration_");
		if (LangUtils.isNotEmpty(value)) {
			// Stored text that does not parse as a long gives 0, while no stored text gives 1.
			defaultEventDuration.time = LangUtils.parseLong(value,0L);
		} else {
			defaultEventDuration.time = 1L;
		}
		value = settingDB.loadSettingValueForKey("_duration_unit_");
		if (LangUtils.isNotEmpty(value)) {
			defaultEventDuration.timeUnit = LangUtils.getEnumObj(
					TimeUnit.values(),value);
		} else {
			// With nothing stored, the default duration is 1 TimeUnitHour, which timeInSeconds
			// turns into 3600.
			defaultEventDuration.timeUnit = TimeUnit.TimeUnitHour;
		}
		
		value = settingDB.loadSettingValueForKey("_remind_by_email_");
		if (LangUtils.isEmpty(value)) {
			remindByEmail = true;
		} else {
			remindByEmail = LangUtils.parseBoolean(value);
		}
		
		value = settingDB.loadSettingValueForKey("_remind_by_notification_");
		if (LangUtils.isEmpty(value)) {
			remindByNotification = true;
		} else {
			remindByNotification = LangUtils.parseBoolean(value);
		}
		
		// Read with the literal key "woeid", the same text as SETTING_WOEID, which setWoeid
		// writes.
		woeid = settingDB.loadSettingValueForKey("woeid");
	}
	private void loadSettingsWithCallback(final KiwiSyncListener l) {
		UrlRequest r = new UrlRequest(WebUtils.createURL(webinterface_client_settings));		
		r.setDelegate(new RequestDelegate() {
			
			@Override
			public void requestFinished(UrlRequest finishedRequest) {
				String content = LangUtils.utf8String(finishedRequest.getData(),"");
				JSONObject json = WebUtils.parseJsonObject(content);
				// A reply whose res is not 0, or that cannot be parsed, reports failure and
				// changes nothing.
				int res = WebUtils.getJsonInt(json, "res",-1);
				if (res != 0) {
					if (l!= null) {
						l.onFinish(false,"load settings failed,response error");
					}
					return;
				}
				else {
					
					// Sections are applied in the order calendar, reminder, notify, connections,
					// then woeid. A missing section is skipped and its fields keep their values.
					JSONObject settingsDict = WebUtils.getJsonObject(json, "settings");
					JSONObject calendarSettingDict = WebUtils.getJsonObject(settingsDict, "calendar");
					if (calendarSettingDict!=null) {
						parseCalendarSettings(calendarSettingDict);
					}
					
					JSONArray reminderSettings = WebUtils.getJsonArray(settingsDict, "reminder");
					if (reminderSettings != null) {
						// Server reminders are merged into the current list under
						// addDefaultReminder's rules rather than replacing it.
						parseReminderSettings(reminderSettings);
					}
					
					JSONObject notifySettings = WebUtils.getJsonObject(settingsDict, "notify");
					if (notifySettings != null) {
						parseNotifySettings(notifySettings);
					}
					
					JSONArray connections = WebUtils.getJsonArray(settingsDict, "connections");
					if (connections != null) {
						parseConnections(connections);
					}
					
					// A missing woeid becomes an empty string, which makes setWoeid delete the
					// stored key. The woeid-changed notice is sent whether or not the value
					// changed.
					String woeid = WebUtils.getJsonString(settingsDict, "woeid", "");
					setWoeid(woeid);
					KiwiManager.notifyDataChanged(KiwiDataNotifyType.KiwiDataNotifyTypeWoeidChanged);
				}
				
				if (l != null) {
					l.onFinish(true,null);
				}
			}
			
			@Override
			public void requestFailed(UrlRequest failRequest, int statusCode) {
				if (l != null) {
					l.onFinish(false,"load settings failed, network error");
				}
			}
		});
		r.start();
		
	}
	
	public void saveNotificationNames(final String[] names,final int[] types,final KiwiSyncListener l) {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		// Pairs names and types by position, up to the shorter array; extra entries are dropped
		// and a repeated name keeps its last type. Example: {"reply","android_reply"} with {1,0}
		// sends {"reply":1,"android_reply":0}.
		int minCount = Math.min(names.length, types.length);
		for (int i = 0; i < minCount; i++) {
			int type = types[i];
			String name = names[i];
			dict.put(name, type);
		}
		UrlRequest r = new UrlRequest(WebUtils.createURL(webinterface_set_notifications));
		r.addPostParam("settings", WebUtils.java2jsonValue(dict).toString());
		r.setDelegate(new RequestDelegate() {
			
			@Override
			public void requestFinished(UrlRequest finishedRequest) {
				String content = LangUtils.utf8String(finishedRequest.getData(),"");
				JSONObject json = WebUtils.parseJsonObject(content);
				LogUtils.d("setting result : %s", json);
				int j = WebUtils.getJsonInt(json, "res",-1);
				if (l != null) {
					// Reports true only when the reply's res is 0; the message is always null
					// here.
					l.onFinish(j== 0,null);
				}
			}
			
			@Override
			public void requestFailed(UrlRequest failRequest, int statusCode) {
				if (l != null) {
					l.onFinish(false,null);
				}
			}
		});
		r.start();
	};
	
	public void saveNotificationName(final String name, final boolean type,final KiwiSyncListener l) {
		
		// Only the server is updated; no field or settingDB key changes here.
		saveNotificationNames(new String[]{name}, new int[]{type ?1:0}, l);
		
	};
	
	/**
	 * Swaps the reminder at index in memory only. Nothing is written to settingDB, and index must
	 * be within the list's bounds.
	 */
	public void replace(final int index,final KiwiReminder reminder){
		defaultReminders.remove(index);
		defaultReminders.add(index, reminder);
	}
	private void addDefaultReminder(final KiwiReminder r) {
		addDefaultReminder(r, true);
	}
	private void addDefaultReminder(final KiwiReminder r,final boolean needSave) {
		if (r!= null) {
			if(defaultReminders == null)
				defaultReminders = new ArrayList<KiwiReminder>();
			
			// In a non-empty list, r is added only if the list does not already contain it and its
			// key differs from the first reminder's key. Reminders after the first are not
			// compared by key.
			if(defaultReminders.size() ==0){
				if(!defaultReminders.contains(r))
					defaultReminders.add(r);
			}else{
				KiwiReminder firstR = LangUtils.getFirstObj(defaultReminders);
				if(firstR != null && !firstR.getKey().equals(r.getKey())){
					if (!defaultReminders.contains(r)) {
						defaultReminders.add(r);
					}
				}
				// Example: [A with key ""] plus B (key x) gives [A,B]. Adding C (key y) makes
				// three entries, and because the first key is empty A is dropped, leaving [B,C].
				if(defaultReminders.size()>2&&firstR.getKey().equals(""))
				defaultReminders.remove(0);
			}
			if (needSave && LangUtils.isNotEmpty(defaultReminders)) {
				int i = -1; 
				for (KiwiReminder reminder : defaultReminders) {
					i = defaultReminders.indexOf(reminder);
					settingDB.saveSettingValue("_reminder_" + i, reminder.propertiesJsonDictionary().toString());
				}
				// Slot 1 is blanked only when the list holds one reminder (i is 0), so
				// loadReminder stops after slot 0.
				if (i>=0&&i<1) {
					settingDB.saveSettingValue("_reminder_"+(i+1), "");
				}
			}
			LogUtils.d("now defaultReminders is %s", defaultReminders);
		}
	}
	
	
	
	
	/**
	 * 解析calendar 部分
	 * @param json
	 */
	private void parseCalendarSettings(final JSONObject json){
		
	}
	/**
	 *  解析reminder 部分
	 * @param reminderSettings
	 */
	private void parseReminderSettings(final JSONArray reminderSettings) {

		JSONObject json;
		// Each element becomes a reminder through reminderFromJsonDictionary. Elements that give
		// null are skipped, and the others are merged through setDefaultReminder with update
		// false.
		for (int i = 0; i < reminderSettings.length(); i++) {
			json = WebUtils.getJsonObject(reminderSettings, i);
			KiwiReminder defaultReminder = KiwiReminder.reminderFromJsonDictionary(json);
			if (defaultReminder!=null) {
				setDefaultReminder(defaultReminder,false);
			}
		}
	}
	/**
	 *  解析通知部分
	 * @param notifySettings
	 */
	private void parseNotifySettings(final JSONObject notifySettings){
		int invitation= WebUtils.getJsonInt(notifySettings, "android_invitation", 0);
		// The android_ value becomes bit 1 and the plain value bit 0. Example: android_invitation
		// 1 and invitation 0 give 2, which is PPYNotificationTypePopup; a missing key counts as 0.
		invitation <<= 1;
		invitation|= WebUtils.getJsonInt(notifySettings, "invitation", 0);
		invitationNotificationType = LangUtils.getEnumObj(PPYNotificationType.values(), invitation);
		int eventUpdate = WebUtils.getJsonInt(notifySettings, "android_event_update", 0);
		eventUpdate <<= 1;
		eventUpdate |= WebUtils.getJsonInt(notifySettings, "event_update", 0);
		eventupdateNotificationType = LangUtils.getEnumObj(PPYNotificationType.values(), eventUpdate);
		int cancelUpdate = WebUtils.getJsonInt(notifySettings, "android_update_of_cancel", 0);
		cancelUpdate <<= 1;
		cancelUpdate |= WebUtils.getJsonInt(notifySettings, "update_of_cancel", 0);
		cancelNotificationType = LangUtils.getEnumObj(PPYNotificationType.values(), cancelUpdate);
		int comment = WebUtils.getJsonInt(notifySettings, "android_comment", 0);
		comment <<= 1;
		comment |= WebUtils.getJsonInt(notifySettings, "comment", 0);
		commentNotificationType = LangUtils.getEnumObj(PPYNotificationType.values(), comment);
		int reply = WebUtils.getJsonInt(notifySettings, "android_reply", 0);
		reply <<= 1;
		reply |= WebUtils.getJsonInt(notifySettings, "reply", 0);
		replyNotificationType = LangUtils.getEnumObj(PPYNotificationType.values(), reply);
		int mention = WebUtils.getJsonInt(notifySettings, "android_mention", 0);
		mention <<= 1;
		mention |= WebUtils.getJsonInt(notifySettings, "mention", 0);
		mentionNotificationType = LangUtils.getEnumObj(PPYNotificationType.values(), mention);
		
		// Unlike the setters, server values are taken as they are and written to settingDB as
		// ordinal text, with no save request.
		settingDB.saveSettingValue(SETTING_NOTIFY_EVENTREPLIES, String.valueOf(replyNotificationType.ordinal()));
		settingDB.saveSettingValue(SETTING_NOTIFY_EVENTUPDATE, String.valueOf(eventupdateNotificationType.ordinal()));
		settingDB.saveSettingValue(SETTING_NOTIFY_INVITATIONS, String.valueOf(invitationNotificationType.ordinal()));
		settingDB.saveSettingValue(SETTING_NOTIFY_EVENTCANCEL, String.valueOf(cancelNotificationType.ordinal()));
		settingDB.saveSettingValue(SETTING_NOTIFY_EVENTCOMMENT, String.valueOf(commentNotificationType.ordinal()));
		settingDB.saveSettingValue(SETTING_NOTIFY_EVENTMENTION, String.valueOf(mentionNotificationType.ordinal()));
	}
	/**
	 *  获取帐号信息，并设置到settingsManager
	 *  此LoadConnect前,会先清空conneactions，然后再分析
	 * @param l
	 */
	
	public void loadConnectionsWithCallback(final KiwiSyncListener l) {
		UrlRequest r = new UrlRequest(WebUtils.createURL(webinterface_allconnections));
		r.setDelegate(new RequestDelegate() {
			
			@Override
			public void requestFinished(UrlRequest finishedRequest) {
				String content = LangUtils.utf8String(finishedRequest.getData(),"");
				// The reply body is read as a top-level JSON array of connection rows.
				JSONArray connections = WebUtils.getJsonArray(content);
				parseConnections(connections);
				// Success is reported once the reply is parsed; no res field is checked.
				if (l != null) {
					l.onFinish(true,null);
				}
			}
			
			@Override
			public void requestFailed(UrlRequest failRequest, int statusCode) {
				if (l!= null) {
					l.onFinish(false,"loadConnectionsWithCallback failed");
				}
			}
		});
		r.start();
	}
	
	public void parseConnections(final JSONArray connections) {
		KiwiConnection connection ;
		// Clearing the list and both bind flags first means the result reflects only the rows in
		// this array.
		removeAllConnections();
		IOUtils.removePreferenceValue("close_google_bind");
		IOUtils.removePreferenceValue("close_fb_bind");
		for (int i = 0; i < connections.length(); i++) {
			JSONArray array = WebUtils.getJsonArray(connections,i);
			// Each row is an array: positions 0 to 2 are strings, 3 is an int, and 4 is a string
			// that defaults to empty.
			connection = new KiwiConnection(
					WebUtils.getJsonString(array,0),
					WebUtils.getJsonString(array,1),
					WebUtils.getJsonString(array,2),
					WebUtils.getJsonInt(array,3),
					WebUtils.getJsonString(array, 4,""));
			addConnection(connection);
		}		
	}


	public void removeAllConnections() {
		// Clears the existing list in place rather than replacing it.
		if (LangUtils.isNotEmpty(connections)) {
			connections.clear();
		}
	}




	/**
	 * Wraps a KiwiDatabase named "__settings__" as a key-value store. The constructor opens it and
	 * close closes it.
	 */
	public class KiwiSettingsDB  {
		
		 
		private KiwiDatabase db = new KiwiDatabase();
		
		public KiwiSettingsDB(){
			db.setName("__settings__");
			db.open();
		}
		
		public void saveSettingValue(final String key,final String value){
			db.kvSave(key, value);
		};
		public void close(){
			db.close();
		};
		public void saveSettingInt(final String key,final int value){
			db.kvSaveInt(key, value);
		};
		public boolean deleteSettingValueFor(final String key) {
			return db.deleteKv(key);
		}
		public String loadSettingValueForKey(final String key) {
			// Returns the stored text for key through newKV; callers treat an empty result as
			// nothing stored.
			return db.newKV(key);
		}
		
	}
	/**
	 * A count plus a TimeUnit. The no-argument constructor leaves timeUnit null, so it must be set
	 * before timeInSeconds, which switches on it.
	 */
	public class EventDuration {
		private long time;
		private TimeUnit timeUnit;
		public String toString(){
			return super.toString() + "-----{time: " + time +" timeUnit: " + timeUnit + "}";
		}
		public EventDuration(final long time, final TimeUnit timeUnit) {
			super();
			this.time = time;
			this.timeUnit = timeUnit;
		}
		public EventDuration() {
			super();
		}
		/**
		 * Returns a new EventDuration with the same time and unit, so changing the copy leaves the
		 * original untouched.
		 */
		public EventDuration copy() {
			EventDuration d = new EventDuration(time,timeUnit);
			return d;
		}
		
		public long timeInSeconds() {
			long time;
			// Example: time 2 with TimeUnitDay gives 2*60*60*24 = 172800 seconds. Any unit not
			// listed returns time unchanged.
			switch (timeUnit) {
			case TimeUnitSec:
				time = this.time;
				break;
			case TimeUnitMin:
				time = this.time*60;
				break;
			case TimeUnitHour:
				time = this.time*60*60;
				break;
			case TimeUnitDay:
				time =  this.time*60*60*24;
				break;
			case TimeUnitWeek:
				time = this.time*60*60*24*7;
				break;
			default:
				time = this.time;
				break;
			}
			return time;
		}
		public long getTime() {
			return time;
		}
		public void setTime(final long time) {
			this.time = time;
		}
		public TimeUnit getTimeUnit() {
			return timeUnit;
		}
		public void setTimeUnit(final TimeUnit timeUnit) {
			this.timeUnit = timeUnit;
		}
		
	}
	
}
