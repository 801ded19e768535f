/*
 * Runs the start screen, where a player enters a nickname and then hosts a table, joins one by
 * scanning a QR code, or resumes a saved game. The nickname and a game-running flag live in the
 * shared preferences file. Before leaving the screen, the create, continue and successful-scan
 * paths name the device manager or restore it, register it as the message manager's receiver and
 * start listening. Joining goes through the barcode scanner: onActivityResult parses the scanned
 * query, checks the version and the network, and connects to the host on a worker thread before
 * opening the waiting screen. Each onResume clears peers and stops any table thread left from an
 * earlier game.
 */
package com.britevio.f2fpoker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britevio.f2fpoker.communication.ConnectionMode;
import com.britevio.f2fpoker.communication.DeviceInfo;
import com.britevio.f2fpoker.communication.interfaces.IDeviceManager;
import com.britevio.f2fpoker.communication.interfaces.IMessageManager;
import com.britevio.f2fpoker.core.Constants;
import com.britevio.f2fpoker.core.DependencyContainer;
import com.britevio.f2fpoker.core.MetaHelper;
import com.britevio.f2fpoker.core.NetworkHelper;
import com.britevio.f2fpoker.core.PerformanceHelper;
import com.britevio.f2fpoker.core.interfaces.ILogManager;
import com.britevio.f2fpoker2.R;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Map;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.ozsoft.texasholdem.Table;
import org.ozsoft.texasholdem.TableType;

@EActivity(R.layout.activity_start)
public class StartActivity extends BaseActivity {

    @ViewById
    Button btn_createTable;
    @ViewById
    Button btn_joinTable;
    @ViewById
    TextView starting_camera_tv;
    @ViewById
    Button btn_continue;
    @ViewById
    EditText deviceNameEt;
    @ViewById
    RelativeLayout stContentPart;
    /**
     * At most one connection dialog is tracked here; showConnectionProgressDialog dismisses any
     * earlier one before replacing it, and the scan callback dismisses it once the connect attempt
     * ends.
     */
    private Dialog connectionProgressDialog;
    /**
     * Resolved when the activity object is constructed, so the dependency container must already
     * hold an ILogManager at that point.
     */
    private ILogManager logger = DependencyContainer.getInstance().resolve(ILogManager.class);
    /**
     * Filled in onCreate, so onResume and the click handlers rely on onCreate having run first.
     */
    IDeviceManager deviceManager;
    IMessageManager messageManager;
    Dialog waitingForClientsDialog = null;
    private boolean startCancelled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceManager = DependencyContainer.getInstance().resolve(IDeviceManager.class);
        messageManager = DependencyContainer.getInstance().resolve(IMessageManager.class);

        // Dividing pixels by density gives dp; for example, 1080 px at density 3.0 is 360 dp. The
        // values are only logged.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float dpHeight = metrics.heightPixels / metrics.density;
        float dpWidth = metrics.widthPixels / metrics.density;

        Log.i(Constants.APP_NAME, "Width: " + dpWidth + "dp, Height: " + dpHeight + "dp");
    }

    @Override
    protected void onResume() {
        // Pending requests and known devices are dropped so that returning to this screen starts
        // without peers from a previous session, and only then are connections restarted.
        deviceManager.releaseAllCurrentRequests();
        deviceManager.removeDevices();

        SharedPreferences settings = getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
        String lastDeviceName = settings.getString(Constants.PREF_KEY_NICKNAME, null);
        if (lastDeviceName != null) {
            deviceNameEt.setText(lastDeviceName);
        }

        deviceManager.restartConnections();
        // A table thread still running from an earlier game is interrupted and given 500 ms to
        // end. The static reference is then cleared whether or not the thread stopped; a thread
        // that outlives the wait is only logged.
        if (Table.runningInstance != null && Table.runningInstance.isAlive()) {
            deviceManager.releaseAllCurrentRequests();
            Table.runningInstance.interrupt();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (Table.runningInstance.isAlive()) {
                logger.error("StartActivity: Table still alive");
            }
            Table.runningInstance = null;
        }

        // The continue button shows only while the stored flag says a game is running; create,
        // join and exit all reset the flag to false.
        boolean isGameRunning = settings.getBoolean(Constants.PREF_KEY_GAME_RUNNING, false);
        if (isGameRunning) {
            btn_continue.setVisibility(View.VISIBLE);
        } else {
            btn_continue.setVisibility(View.GONE);
        }

        super.onResume();

        // With the activity transition turned off, the content starts one display height above the
        // screen and slides down to 0 over 800 ms. On a 1920 px tall display it starts at -1920.
        this.overridePendingTransition(0, 0);
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        stContentPart.setTranslationY(-size.y);
        stContentPart.animate().setDuration(800).translationY(0).start();

        // Hides the camera hint that joinTable left visible before the scanner opened.
        starting_camera_tv.setVisibility(View.INVISIBLE);
    }

    @Click(R.id.btn_createTable)
    protected void createTable() {
        // getText().toString() does not return null, so in practice only an empty nickname leads
        // to the error dialog.
        String deviceName = deviceNameEt.getText().toString();
        if (deviceName != null && !deviceName.isEmpty()) {
            SharedPreferences settings = getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
            // commit writes synchronously, so the nickname and the cleared game flag are stored
            // before the next screen starts.
            settings
                    .edit()
                    .putBoolean(Constants.PREF_KEY_GAME_RUNNING, false)
                    .putString(Constants.PREF_KEY_NICKNAME, deviceName)
                    .commit();
            deviceManager.setCurrentDeviceName(deviceName);
            // The host starts listening here, before the settings screen, so clients that connect
            // from now on reach the device manager.
            messageManager.registerReceiver(deviceManager);
            messageManager.startListening();

            Intent i = new Intent(this, GameSettingsActivity_.class);
            i.putExtra(Constants.KEY_DEVICE_NAME, deviceName);
            startActivity(i);
        } else {
            showErrorDialog(R.string.msg_no_nickname);
        }
    }

    @Click(R.id.btn_joinTable)
    protected void joinTable() {
        PerformanceHelper.tick("joinTableStart");
        // The nickname is only saved here; it is handed to the device manager after a valid scan
        // in onActivityResult, which reads the field again.
        if (deviceNameEt.getText().length() > 0) {
            SharedPreferences settings = getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
            settings.edit().putBoolean(Constants.PREF_KEY_GAME_RUNNING, false).putString(Constants.PREF_KEY_NICKNAME, deviceNameEt.getText().toString()).commit();
            // The scanner activity is limited to QR codes, and its result returns through
            // onActivityResult.
            final Intent intent = new Intent(this, CaptureActivity.class);
            intent.setAction("com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            starting_camera_tv.setVisibility(View.VISIBLE);

            // The content slides up over 800 ms while a worker thread waits 500 ms.
            // startActivityForResult is then posted back to the UI thread, where activity calls
            // belong.
            playFadeOutAnimation();
            // Give the fade-out animation time before the camera opens
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // the request code that IntentIntegrator.parseActivityResult accepts
                            startActivityForResult(intent, IntentIntegrator.REQUEST_CODE);
                        }
                    });
                }
            }).start();
        } else {
            showErrorDialog(R.string.msg_no_nickname);
        }
        // Measures only the time up to starting the worker thread, not the camera opening.
        PerformanceHelper.tock("joinTableEnd: ");
    }

    /**
     * Restores the saved device state, re-registers it with the message manager and opens the
     * game. When the restored manager has no server name, the semicolon-separated client list from
     * preferences is passed along; for example, "a;b" becomes the array a, b.
     */
    public void onContinueClicked(View view) {
        IDeviceManager dmngr = DependencyContainer.getInstance().resolve(IDeviceManager.class);
        dmngr.restore();
        IMessageManager mmngr = DependencyContainer.getInstance().resolve(IMessageManager.class);
        mmngr.registerReceiver(dmngr);
        mmngr.startListening();
        Intent i = new Intent(this, GameActivity_.class);
        if (dmngr.getServername() == null) {
            SharedPreferences settings = getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
            String clientset = settings.getString(Constants.PREF_KEY_Clients, null);
            String[] split = clientset.split(";");
            i.putExtra(Constants.KEY_CLIENT, split);
        }
        startActivity(i);
    }

    /**
     * If the version lookup fails, the version view keeps whatever text the layout gives it. The
     * report button closes the dialog before opening the mail chooser.
     */
    public void onAboutClicked(View view) {

        final Dialog dlg = new Dialog(this);
        dlg.setContentView(R.layout.dlg_about);
        dlg.setTitle(R.string.info);

        Button reportButton = dlg.findViewById(R.id.reportErrorButton);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                sendErrorMail();
            }
        });

        TextView versionView = dlg.findViewById(R.id.versionTV);
        TextView websiteView = dlg.findViewById(R.id.websiteTV);

        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionView.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e1) {
            // Ignore
        }

        websiteView.setText("https://www.cards.example");
        dlg.show();
    }

    /**
     * Builds a plain-text mail to a fixed recipient, attaches the log file from the external cache
     * directory as a file URI, and lets the user pick a mail app through a chooser.
     */
    private void sendErrorMail() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"info@cards.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.errorReportSubject));
        Uri uri = Uri.parse("file://" + getExternalCacheDir() + "/" + Constants.LOGFILE_NAME);
        if (uri != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.errorReportMessage));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.mailAppChooserTitle)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for other request codes, and the contents are null when
        // the scan is cancelled; either way nothing happens.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null && scanResult.getContents() != null) {
            String data = scanResult.getContents();
            logger.info("StartActivity: ScanResult: " + data);
            // The device's own network name, with "-1" passed as the fallback argument, is
            // compared below with the scanned ssid.
            String ownNetwork = NetworkHelper.getSSID(this, "-1");

            // The scanned code holds a query string with "deviceName" and "version", and
            // optionally "ip", "ssid" and "mac". Absent keys become null; a code with no version
            // number counts as one of another version.
            Map<String, String> values = NetworkHelper.splitQuery(data);
            // For example, "deviceName=Ann&version=12&ssid=Home" gives version 12 with ip and mac
            // null. Integer.parseInt(null) also throws NumberFormatException, so a missing version
            // becomes -1.
            final String deviceName = values.get("deviceName");
            int scannedVersion;
            try {
                scannedVersion = Integer.parseInt(values.get("version"));
            } catch (NumberFormatException e) {
                scannedVersion = -1;
            }
            final int versionCode = scannedVersion;
            final String ip = values.containsKey("ip") ? values.get("ip") : null;
            final String ssid = values.containsKey("ssid") ? values.get("ssid") : null;
            final String mac = values.containsKey("mac") ? values.get("mac") : null;

            // A connection is tried when both devices run the same version and are on the same
            // Wi-Fi network, or in Bluetooth mode, where the network does not matter.
            if (versionCode == MetaHelper.getVersionCode(this)
                    && ((ssid != null && ssid.equals(ownNetwork)) || Constants.DEFAULT_CONNECTION_MODE == ConnectionMode.BLUETOOTH)) {
                // The nickname becomes the device name only after both checks pass. The receiver
                // is registered before connecting so that replies from the host reach the device
                // manager.
                deviceManager.setCurrentDeviceName(deviceNameEt.getText().toString());
                messageManager.registerReceiver(deviceManager);
                messageManager.startListening();

                // createServerDevice blocks, so it runs on a worker thread while the dialog shows.
                // Its result is posted back to the UI thread, which dismisses the dialog and then
                // opens the waiting screen or shows the failure.
                showConnectionProgressDialog();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final boolean connectionSuccess = deviceManager.createServerDevice(new DeviceInfo(null, deviceName, ip, mac));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (connectionProgressDialog != null) {
                                    connectionProgressDialog.dismiss();
                                }
                                if (connectionSuccess) {
                                    WaitingActivity_.intent(StartActivity.this).start();
                                } else {
                                    logger.error("StartActivity: Could not connect for unknown reasons");
                                    StartActivity.this.showErrorDialog(R.string.msg_connection_failed);
                                }
                            }
                        });
                    }
                }).start();
            } else if (versionCode != MetaHelper.getVersionCode(this)) {
                logger.error("StartActivity: Could not connect due to Version mismatch");
                showVersionErrorDialog();
            } else {
                logger.error("StartActivity: Could not connect due to Wifi network mismatch");
                // The dialog names the scanned network (null if the code had none), not this
                // device's network.
                showWifiErrorDialog(ssid);
            }
        }
    }

    private void showVersionErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dlg_diff_version_title)
                .setMessage(getString(R.string.msg_not_same_version))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shows an indeterminate, cancelable progress dialog; cancelling it only sets startCancelled
     * and stops nothing directly.
     */
    private void showWaitingForClientsDialog() {
        waitingForClientsDialog =
                ProgressDialog.show(this,
                        "WAITING FOR CLIENTS",
                        "WAITING FOR CLIENTS", true, true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                startCancelled = true;
                            }
                        });
    }

    /**
     * Yes clears the running flag, so the continue button stays hidden afterwards. It builds a new
     * Table just to call clean(), cleans the device manager, stops listening before terminating
     * connections, and finishes the activity.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.exit_dlg_title);
        builder.setMessage(R.string.exit_dlg_text);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // clear the table
                SharedPreferences settings = getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(Constants.PREF_KEY_GAME_RUNNING, false);
                editor.commit();
                Table table = new Table(TableType.NO_LIMIT, 10);
                table.clean();
                deviceManager.clean();
                messageManager.stopListening();
                deviceManager.terminateConnections();
                StartActivity.this.logger.info("------------------------------------------Exiting Application ------------------------------------------");
                StartActivity.this.finish();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    private void showConnectionProgressDialog() {
        if (connectionProgressDialog != null) {
            connectionProgressDialog.dismiss();
        }
        ProgressDialog dlg = new ProgressDialog(this);
        dlg.setTitle(R.string.pleaseWait);
        dlg.setMessage(getString(R.string.establishing_connection));
        connectionProgressDialog = dlg;
        dlg.show();
    }

    /**
     * Reverses the entry slide of onResume, moving the content one display height upward over 800
     * ms.
     */
    private void playFadeOutAnimation() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        stContentPart.animate().setDuration(800).translationY(-size.y).start();
    }

    /**
     * The change-network button opens the system Wi-Fi settings; when the user returns, onResume
     * resets the connection state and a new scan is needed.
     */
    private void showWifiErrorDialog(final String currentNetwork) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(String.format(getString(R.string.msg_not_same_network), currentNetwork))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.changeNetwork, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        StartActivity.this.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                })
                .show();
    }

    /**
     * Back asks for confirmation through the exit dialog instead of leaving at once.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }
}
