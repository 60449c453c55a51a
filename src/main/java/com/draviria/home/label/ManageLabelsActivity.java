/*
 * Shows the user's labels in a list and hands adding and editing to ManageAddOrEditLabelsActivity.
 * The add button opens it with request code 4 and no extras, and a tapped row opens it with
 * request code 5 plus that label and its position. When an edit returns, this screen saves the
 * label through the manager and updates the single row. onResume reloads the whole list from
 * allUserLabels each time the screen returns to the front.
 */
package com.draviria.home.label;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.draviria.adapter.LabelAdapter;
import com.draviria.base.BaseActivity;
import com.draviria.event.KiwiLabel;
import com.draviria.manager.KiwiLabelManager;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.ViewUtils;
import com.teltelix.kiwi.R;

import java.util.ArrayList;

public class ManageLabelsActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {
	private ListView mLabel_list;
	private LabelAdapter mAdapter;
	private KiwiLabelManager kiwiLabelManager;
	private ArrayList<KiwiLabel> labelList;
	private Button mAdd_label;
	private boolean isUpdate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first start and after every child screen, so additions and deletions made there
		// appear without extra handling; the data is cleared before the fresh list is set.
		mAdapter.clearData();
		labelList = kiwiLabelManager.allUserLabels();
		mAdapter.setData(labelList);
	}

	public void init() {
		setContentView(R.layout.manage_labels);
		setLeft(getString(R.string.manage_labels));
		setRight(R.string.save);
		kiwiLabelManager = KiwiManager.labelManager;
		mLabel_list = (ListView) findViewById(R.id.label_list);
		mAdd_label = (Button) findViewById(R.id.add_label);
		mAdd_label.setTypeface(ViewUtils.getLightTypeface());
		mAdapter = new LabelAdapter(this);
		mAdapter.setType(1);
		mLabel_list.setAdapter(mAdapter);
		mLabel_list.setOnItemClickListener(this);
		mAdd_label.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_label:
			// Null extras put the child screen into create mode, and request code 4 matches the
			// first case in onActivityResult.
			JumpCenter.Jump2Activity(this, ManageAddOrEditLabelsActivity.class,
					4, null);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {
		super.onActivityResult(requestCode, responseCode, data);
		Log.d(TAG, "requestCode : " + requestCode + ", responseCode is " + responseCode);
		if (responseCode == RESULT_OK) {
			labelList = kiwiLabelManager.allLabels();
			switch (requestCode) {
			// A created label was already stored by the child screen, so this case only redraws
			// the list.
			case 4:
				mAdapter.clearData();
				mAdapter.setData(labelList);
				mAdapter.notifyDataSetChanged();
				break;
			case 5:
				Bundle extras = data.getExtras();
				KiwiLabel kiwiLabel = (KiwiLabel) extras
						.getSerializable("kiwi_label");
				int position = extras.getInt("position");
				// The child only returned the edited label; storing happens here, and the row at
				// the returned position is replaced only if editLabel reports success.
				if(kiwiLabelManager.editLabel(kiwiLabel)){
					mAdapter.editItem(position,kiwiLabel);
				}
				break;
			}
		}
	}

	@Override
	protected boolean onLeftClick(View left) {
		return super.onLeftClick(left);
	}

	@Override
	protected void onRightClick(View right) {
		super.onRightClick(right);
		// Changes are saved as each child screen returns, so the save button only closes the
		// screen.
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Bundle extras = new Bundle();
		KiwiLabel nowLabel = mAdapter.getItem(position);
		extras.putSerializable("kiwi_label", nowLabel);
		// Sending the position lets the result handler update one row instead of reloading.
		extras.putInt("position", position);
		JumpCenter.Jump2Activity(this, ManageAddOrEditLabelsActivity.class, 5, extras);
	}
}
