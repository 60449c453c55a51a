package com.draviria.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.draviria.manageevent.AlertAdapter;
import com.teltelix.kiwi.R;

import java.util.List;

/**
 * Action sheet pinned to the bottom of the screen, one row per ButtonAlertInfo.
 */
public class ButtonAlert {

	/** Told the key of the chosen row; nothing is told when the sheet is dismissed outside. */
	public interface OnAlertSelectId {
		void onClick(int whichButton);
	}

	/**
	 * Shows the sheet at once. The dialog is dismissed before the listener runs.
	 */
	public static void showAlertWithoutTitle(Context context, final List<ButtonAlertInfo> items,
			final OnAlertSelectId listener) {
		final Dialog dlg = new Dialog(context, R.style.MMTheme_DataSheet);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.alert_dialog_delete_event_layout, null);
		// A huge minimum width makes the sheet as wide as the dialog window.
		layout.setMinimumWidth(10000);
		ListView list = (ListView) layout.findViewById(R.id.content_list);
		list.setAdapter(new AlertAdapter(context, items));
		list.setDividerHeight(0);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dlg.dismiss();
				if (listener != null) {
					// The row's key is reported, not its position, so rows may be listed in any
					// order.
					listener.onClick(items.get(position).getKey());
				}
			}
		});

		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		lp.x = 0;
		lp.y = -1000;
		// With bottom gravity and x 0, the sheet sits against the bottom edge. The attributes are
		// applied before setContentView and show.
		lp.gravity = Gravity.BOTTOM;
		dlg.onWindowAttributesChanged(lp);
		// A touch outside dismisses the sheet without calling the listener.
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(layout);
		dlg.show();
	}
}
