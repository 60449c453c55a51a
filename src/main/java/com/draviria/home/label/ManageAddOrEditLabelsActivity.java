/*
 * Lets the user create a new label or edit one passed in through the launching intent's extras,
 * choosing a name and a palette color. Tapping a grid cell copies that cell's color to the ring
 * preview and its palette index to mColorIndex, which the save handler then stores on the label.
 * On save, a non-blank name is required: an edited label is sent back to the caller with its list
 * position for the caller to persist, while a new label is created here through the label manager.
 * The delete button appears only when editing a label whose name differs from the default label's,
 * and deletion waits for a confirmation dialog.
 */
package com.draviria.home.label;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.draviria.adapter.LabelAdapter;
import com.draviria.base.BaseActivity;
import com.draviria.event.KiwiLabel;
import com.draviria.manager.KiwiLabelManager;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.LabelColor;
import com.draviria.utils.ViewUtils;
import com.draviria.view.PlendarBuilder;
import com.draviria.view.RingView;
import com.teltelix.kiwi.R;

import java.util.ArrayList;

public class ManageAddOrEditLabelsActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private LabelAdapter mAdapter;
	private KiwiLabelManager kiwiLabelManager;
	private ArrayList<KiwiLabel> labelList;
	private GridView mLabel_list;
	private RingView mLabel_ring;
	private EditText mLabel_name;
	private Button mDelete_label;
	private int mColorIndex; // 用來存放顏色的位置

	private KiwiLabel mKiwiLabel;

	/**
	 * List row of the label being edited, sent back unchanged in the result so the caller can
	 * update that row; -1 stays only when the screen was opened without extras.
	 */
	private int position = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void init() {
		setContentView(R.layout.manage_labels_add);
		setLeft(getString(R.string.manage_labels));
		setRight("save");
		kiwiLabelManager = KiwiManager.labelManager;
		Bundle extra = getIntent().getExtras();
		// Extras decide the mode: without them, or without a "kiwi_label" entry (getSerializable
		// then returns null), mKiwiLabel stays null and the screen creates a new label.
		if (extra != null) {
			mKiwiLabel = (KiwiLabel) extra.getSerializable("kiwi_label");
			position = extra.getInt("position");
		}
		mLabel_list = (GridView) findViewById(R.id.label_gridView);
		// The grid's data and labelList are the same list, so a grid position indexes labelList
		// directly in onItemClick.
		labelList = LabelColor.getLabelColors();
		mAdapter = new LabelAdapter(this);
		mAdapter.setData(labelList);
		mAdapter.setType(2);
		mLabel_list.setAdapter(mAdapter);
		mLabel_ring = (RingView) findViewById(R.id.label_ring);
		mLabel_name = (EditText) findViewById(R.id.label_name);
		mLabel_name.setTypeface(ViewUtils.getLightTypeface());
		// The ring starts on palette entry 1, and saving without tapping a color stores it.
		mColorIndex = LabelColor.kLabelFirstIndex;
		mLabel_ring.setColor(LabelColor.labelColor(LabelColor.kLabelFirstIndex));
		mDelete_label = (Button) findViewById(R.id.delete_label);
		mDelete_label.setTypeface(ViewUtils.getLightTypeface());
		KiwiLabel defaultLabel = kiwiLabelManager.defaultLabel();
		// Starts empty so the name comparison below needs no null check when the manager has no
		// default label.
		String defaultLabelName = "";
		if (defaultLabel != null) {
			defaultLabelName = defaultLabel.getName();
		}

		if (mKiwiLabel != null) {
			Log.d(TAG, "isDelete is " + mKiwiLabel.isDeleted());
			// The default label cannot be deleted from here: its button is hidden, so the delete
			// dialog can only open for a non-default edited label.
			if (!defaultLabelName.equals(mKiwiLabel.getName())) {
				mDelete_label.setVisibility(View.VISIBLE);
			} else {
				mDelete_label.setVisibility(View.GONE);
			}
			mLabel_name.setText(mKiwiLabel.getName());
			// For an edit, the ring shows the label's stored color, which is kept until a grid
			// cell is tapped.
			mColorIndex = mKiwiLabel.getColorIndex();
			mLabel_ring.setColor(mKiwiLabel.getColor());
		} else {
			mDelete_label.setVisibility(View.GONE);
		}
		mLabel_list.setOnItemClickListener(this);
		mDelete_label.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d(TAG, "position is " + position);
		mLabel_ring.setColor(labelList.get(position).getColor());
		// Each grid cell carries its own palette index from LabelColor.getLabelColors.
		mColorIndex = labelList.get(position).getColorIndex();
	}

	@Override
	protected void onRightClick(View right) {
		super.onRightClick(right);
		// With a blank name, checkLabelName has already shown a toast and the screen stays open.
		if (checkLabelName()) {
			// Edit path: nothing is stored here; the updated label goes back under RESULT_OK, and
			// ManageLabelsActivity's request-5 branch calls editLabel with it.
			if (mKiwiLabel != null) {
				mKiwiLabel.setColorIndex(mColorIndex);
				mKiwiLabel.setName(mLabel_name.getText().toString().trim());
				Bundle extras = new Bundle();
				extras.putSerializable("kiwi_label", mKiwiLabel);
				extras.putInt("position", position);
				Intent it = new Intent();
				it.putExtras(extras);
				setResult(RESULT_OK, it);
				finish();
			} else {
				KiwiLabel nLabel = new KiwiLabel();
				nLabel.setColorIndex(mColorIndex);
				nLabel.setName(mLabel_name.getText().toString().trim());
				// createLabel reports success; on false the screen stays open with a toast so the
				// user can try again.
				if (kiwiLabelManager.createLabel(nLabel)) {
					setResult(RESULT_OK);
					finish();
				} else {
					ViewUtils.showToast(
							getString(R.string.failed_create_calendar),
							Toast.LENGTH_SHORT);
				}
			}
		}
	}

	// 验证
	public boolean checkLabelName() {
		// Trimming makes a name of only spaces count as empty; it is also trimmed the same way
		// when saved.
		boolean bResult = false;
		if (TextUtils.isEmpty(mLabel_name.getText().toString().trim())) {
			ViewUtils.showToast(
					getString(R.string.label_name_empty_alert),
					Toast.LENGTH_SHORT);
		} else {
			bResult = true;
		}
		return bResult;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete_label:
			String msg = getString(R.string.delete_label_alert);
			showAlertDialog(msg);
			break;
		}
	}

	/**
	 * 显示确认对话框，确认是否删除该标签
	 */
	public void showAlertDialog(String content) {
		PlendarBuilder builder = new PlendarBuilder(this);
		builder.setTitle(getString(R.string.delete_label));
		builder.setMessage("" + content);
		builder.setPositiveButton(R.string.delete,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The label is removed right away and the screen finishes without
						// setResult, so the caller gets a canceled result and picks up the change
						// when its onResume reloads the list.
						kiwiLabelManager.deleteLabel(mKiwiLabel);
						finish();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.create();
		// Not cancelable, so back or an outside tap cannot dismiss it; only Delete or Cancel
		// closes it.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * 显示确认对话框，确认是否删除该标签
	 */
	public void showConfirmDialog(String content) {
		// Same delete flow as showAlertDialog, with the confirm string as its title instead of the
		// delete-label string.
		PlendarBuilder builder = new PlendarBuilder(this);
		builder.setTitle(getString(R.string.confirm));
		builder.setMessage("" + content);
		builder.setPositiveButton(R.string.delete,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						kiwiLabelManager.deleteLabel(mKiwiLabel);
						finish();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}
}
