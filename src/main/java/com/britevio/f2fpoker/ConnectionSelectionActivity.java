/*
 * Shows whether Wi-Fi or the hotspot is active and lets the user open the system settings for
 * either before continuing to the game lobby. A broadcast receiver is registered in onCreate and
 * removed in onDestroy, and it calls refreshNetworkStatus on every Wi-Fi, connection or hotspot
 * state broadcast. refreshNetworkStatus is also called once after the views are injected. Continue
 * opens CreateActivity for a result, and a result code of 42 is passed up the chain so that this
 * screen closes as well.
 */
package com.britevio.f2fpoker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britevio.f2fpoker.core.Constants;
import com.britevio.f2fpoker.core.NetworkHelper;
import com.britevio.f2fpoker2.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_connectionselection)
public class ConnectionSelectionActivity extends BaseActivity {

    @ViewById TextView wifiNameLblTV;
    @ViewById TextView wifiStatusLblTV;
    @ViewById TextView hotspotNameLblTV;
    @ViewById TextView hotspotStatusLblTV;
    @ViewById TextView wifiNameTV;
    @ViewById TextView wifiStatusTV;
    @ViewById TextView hotspotNameTV;
    @ViewById TextView hotspotStatusTV;
    @ViewById RelativeLayout csContentPart;
    private BroadcastReceiver networkStatusReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any of these three actions, Wi-Fi on or off, connection changes or hotspot state
        // changes, re-runs refreshNetworkStatus through the receiver below.
        IntentFilter filters = new IntentFilter();
        filters.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filters.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filters.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");

        networkStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshNetworkStatus();
            }
        };
        registerReceiver(networkStatusReceiver, filters);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so that the receiver does not outlive the
        // activity.
        unregisterReceiver(networkStatusReceiver);
        super.onDestroy();
    }

    @AfterViews
    protected void prepareViews() {
        // Broadcasts only arrive when a state changes, so the labels are filled once here, after
        // the TextViews exist.
        refreshNetworkStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Turns off the default window transition so that only the slide-in below is visible.
        overridePendingTransition(0,0);

        // animate
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // Moves the content up by the full display height so it starts off-screen, then slides it
        // back to 0 over 800 ms.
        csContentPart.setTranslationY(-size.y);
        ViewPropertyAnimator anim = csContentPart.animate();
        anim.setDuration(800);
        anim.translationY(0).start();
    }

    public void onContinueClicked(View v) {
        // Continue is allowed if the hotspot or Wi-Fi reports ENABLED, or if the bot debug flag is
        // set.
        if(NetworkHelper.getWifiApState(this) == NetworkHelper.CONNECTION_STATE.ENABLED ||
                NetworkHelper.getWifiState(this) == NetworkHelper.CONNECTION_STATE.ENABLED ||
                Constants.DEBUG_MODE_BOTS) {
            // Started for a result so that onActivityResult can see code 42 when the lobby has
            // started a game.
            CreateActivity_.intent(this).startForResult(0);
        }
        else {
            showErrorDialog(R.string.error_wifi_disabled);
        }
    }

    public void onConfigWifiClicked(View v) {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    public void onConfigHotspotClicked(View v) {
        Intent i = new Intent();
        // Opens the system tethering screen by its explicit package and class name, because the
        // code uses no settings action constant for it.
        i.setClassName("com.android.settings", "com.android.settings.TetherSettings");
        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // CreateActivity sets 42 after it starts the game; this screen forwards the same code and
        // closes, so the screens below it close too.
        if(resultCode == 42) {
            setResult(42);
            finish();
        }
    }

    private void refreshNetworkStatus() {
        // Every name row is hidden and both statuses are reset to inactive first, so a state that
        // was active before is cleared when it turns off.
        wifiNameLblTV.setVisibility(View.GONE);
        wifiNameTV.setVisibility(View.GONE);
        hotspotNameLblTV.setVisibility(View.GONE);
        hotspotNameTV.setVisibility(View.GONE);
        hotspotStatusTV.setText(R.string.inactive);
        wifiStatusTV.setText(R.string.inactive);

        // The hotspot is checked first. If both report ENABLED, only the hotspot row is shown and
        // Wi-Fi stays inactive. The SSID falls back to an empty string.
        if(NetworkHelper.getWifiApState(ConnectionSelectionActivity.this) == NetworkHelper.CONNECTION_STATE.ENABLED) {
            hotspotNameLblTV.setVisibility(View.VISIBLE);
            hotspotNameTV.setVisibility(View.VISIBLE);
            hotspotStatusTV.setText(R.string.active);
            hotspotNameTV.setText(NetworkHelper.getSSID(ConnectionSelectionActivity.this, ""));
        }
        else if(NetworkHelper.getWifiState(ConnectionSelectionActivity.this) == NetworkHelper.CONNECTION_STATE.ENABLED) {
            wifiNameLblTV.setVisibility(View.VISIBLE);
            wifiNameTV.setVisibility(View.VISIBLE);
            wifiStatusTV.setText(R.string.active);
            wifiNameTV.setText(NetworkHelper.getSSID(ConnectionSelectionActivity.this, ""));
        }
    }
}
