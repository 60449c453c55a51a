/*
 * Logs the event "event_ori_click" through WebUtils, then URLSpan's standard click handling opens
 * the link.
 */
package com.draviria.manageevent;

import android.text.style.URLSpan;
import android.view.View;

import com.draviria.utils.WebUtils;

public class KiwiURLSpan extends URLSpan {
	public KiwiURLSpan(String url){
		super(url);
	}
	@Override
	public void onClick(View widget){
		WebUtils.logFlurryEvent("event_ori_click");
		super.onClick(widget);
	}
}
