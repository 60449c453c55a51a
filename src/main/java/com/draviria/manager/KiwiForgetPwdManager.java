package com.draviria.manager;

import android.widget.Toast;

import com.draviria.utils.LangUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.draviria.web.UrlRequest;
import com.teltelix.kiwi.R;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Sends the password-reset request for an email address. There is no listener: the outcome is
 * shown as a toast with the server's message.
 */
public class KiwiForgetPwdManager implements UrlRequest.RequestDelegate {

	private static KiwiForgetPwdManager instance;

	/**
	 * Synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized KiwiForgetPwdManager getInstance() {
		if (instance == null) {
			instance = new KiwiForgetPwdManager();
		}
		return instance;
	}

	public void startConnection(String email) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("email", email);
		// The email goes into the query string. This instance is the delegate of every request, so
		// overlapping requests each show their own toast.
		UrlRequest r = new UrlRequest(WebUtils.createURL(WebUtils.compositeUrl(KiwiSessionManager.RETRIEVE_PWD_URL, params)));
		r.setDelegate(this);
		r.start();
	}

	@Override
	public void requestFailed(UrlRequest failRequest, int statusCode) {
		// statusCode is not told apart: every failure shows the same network error.
		ViewUtils.showToast(KiwiManager.getApplicationContext().getString(R.string.network_error), Toast.LENGTH_SHORT);
	}

	/**
	 * res 0 is success; the server's "msg" is shown when present, else a generic text.
	 */
	@Override
	public void requestFinished(UrlRequest finishedRequest) {
		String content = LangUtils.utf8String(finishedRequest.getData(), "");
		JSONObject json = WebUtils.parseJsonObject(content);
		// A missing or unparsable reply gives res -1, shown as an error unless "msg" is present.
		int res = WebUtils.getJsonInt(json, "res", -1);
		String msg = WebUtils.getJsonString(json, "msg", "");
		// The server's message wins even when res is not 0.
		if (LangUtils.isEmpty(msg)) {
			msg = KiwiManager.getApplicationContext().getString(res == 0 ? R.string.successful : R.string.error);
		}
		ViewUtils.showToast(msg, Toast.LENGTH_SHORT);
	}
}
