/*
 * Starts app screens from a given activity. Each named jumper passes its fixed target class to
 * Jump2Activity, which builds an explicit intent for that class, adds the extras, and then either
 * starts the screen or starts it for a result.
 */
package com.draviria.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.draviria.home.ChoseGoogleLabelActivity;
import com.draviria.home.ForgotPwdActivity;
import com.draviria.home.HomeActivity;

/**
 * Starts activities. A requestCode of -1 means startActivity; any other value means
 * startActivityForResult with that code. extras may be null.
 */
public final class JumpCenter {

    private JumpCenter() { }

    public static void Jump2Activity(Activity from, Class<?> to, int requestCode, Bundle extras) {
        Intent intent = new Intent(from, to);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Any other code, 0 included, starts the screen for a result, so the answer reaches from's
        // onActivityResult under that code.
        if (requestCode != -1) {
            from.startActivityForResult(intent, requestCode);
        } else {
            from.startActivity(intent);
        }
    }

    public static void Jump2HomeActivity(Activity from, int requestCode, Bundle extras) {
        Jump2Activity(from, HomeActivity.class, requestCode, extras);
    }

    public static void Jump2ForgetPwdActivity(Activity from, int requestCode, Bundle extras) {
        Jump2Activity(from, ForgotPwdActivity.class, requestCode, extras);
    }

    public static void Jump2ChoseGoogleLabelActivity(Activity from, int requestCode, Bundle extras) {
        Jump2Activity(from, ChoseGoogleLabelActivity.class, requestCode, extras);
    }
}
