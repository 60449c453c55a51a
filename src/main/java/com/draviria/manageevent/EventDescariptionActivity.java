/*
 * Screen for editing an event's description. It shows the text passed in the "Description" extra,
 * and the save button returns the edited text, with a flag saying whether it changed, as the
 * activity result.
 */
package com.draviria.manageevent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.draviria.base.BaseActivity;
import com.draviria.utils.ViewUtils;
import com.teltelix.kiwi.R;

public class EventDescariptionActivity extends BaseActivity {
    private EditText editText_description;

    private Typeface typefaceLight;
    private String strDes;
    private boolean descriptionIsChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_description);

        editText_description = (EditText) findViewById(R.id.editText_description);

        setLeft(getString(R.string.des_activity_name));
        setRight(getString(R.string.activity_save));

        typefaceLight = ViewUtils.getLightTypeface();

        editText_description.setTypeface(typefaceLight);

        Intent intent = getIntent();

        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            strDes = bundle.getString("Description");
            // The cursor goes to the end of the existing text; a 12-character description puts it
            // at 12.
            if (strDes != null) {
                editText_description.setText(strDes);
                editText_description.requestFocus();

                int len = strDes.length();
                editText_description.setSelection(len);
            }
        }



    }

    @Override
    protected void onRightClick(View v) {
        super.onRightClick(v);

        Intent i = new Intent();

        if (editText_description.getEditableText().toString() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("Description", editText_description.getEditableText().toString());
            // The flag compares against the text that came in; without a Description extra strDes
            // is null, so any text, even an empty one, counts as changed.
            if (editText_description.getEditableText().toString().equals(strDes)) {
                descriptionIsChanged = false;
            } else {
                descriptionIsChanged = true;
            }
            bundle.putBoolean("description is changed?", descriptionIsChanged);
            i.putExtras(bundle);
        }

        // Save always returns RESULT_OK and closes the screen.
        setResult(Activity.RESULT_OK, i);
        finish();
    }
}
