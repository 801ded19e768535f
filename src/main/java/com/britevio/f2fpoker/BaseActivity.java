package com.britevio.f2fpoker;

import android.app.Activity;
import android.app.AlertDialog;

import com.britevio.f2fpoker2.R;

/**
 * The base of the app's screens.
 */
public class BaseActivity extends Activity {

    /**
     * Shows the message in an error dialog with an OK button.
     */
    public void showErrorDialog(int messageId) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(messageId)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
