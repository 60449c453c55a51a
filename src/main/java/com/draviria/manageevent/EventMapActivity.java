package com.draviria.manageevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.draviria.base.BaseActivity;
import com.draviria.utils.ViewUtils;
import com.teltelix.kiwi.R;

/**
 * Lets the user enter the place of an event. The place passed in under "request_text_for_main" is
 * shown for editing. Save returns the text under "request", with latitudeForMap and
 * longitudeForMap set to 0.0: EventCreationActivity takes 0.0 as unknown and geocodes the text.
 */
public class EventMapActivity extends BaseActivity {

    private EditText mEdtPlace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_map);
        setLeft(getString(R.string.event_location));
        setRight(getString(R.string.activity_save));

        mEdtPlace = (EditText) findViewById(R.id.edt_map_place);
        mEdtPlace.setTypeface(ViewUtils.getLightTypeface());
        String place = getIntent().getStringExtra("request_text_for_main");
        if (place != null) {
            mEdtPlace.setText(place);
            // Puts the cursor at the end of the prefilled text.
            mEdtPlace.setSelection(place.length());
        }
    }

    @Override
    protected void onRightClick(View v) {
        Intent i = new Intent();
        // Trimmed, and may be empty.
        i.putExtra("request", mEdtPlace.getText().toString().trim());
        // These must stay 0.0: that value marks the coordinates as unknown, so
        // EventCreationActivity geocodes the text. LocationCoordinate2D also rejects 0,0.
        i.putExtra("latitudeForMap", 0.0);
        i.putExtra("longitudeForMap", 0.0);
        setResult(RESULT_OK, i);
        finish();
    }
}
