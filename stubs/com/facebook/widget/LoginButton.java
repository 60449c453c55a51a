// Stand-in for com.facebook.widget.LoginButton of the Facebook Android SDK 3.x (see
// com.facebook.Session).
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

/**
 * A button that opens the active session when clicked, after the app's own click listener has
 * run. The resumed activity's UiLifecycleHelper callback is told of the opened session.
 */
public class LoginButton extends Button {

    private List<String> readPermissions;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // Always opens; the SDK's button logs an open session out.
        Session.openActiveSession((Activity) getContext(), true, readPermissions, null);
        return true;
    }
}
