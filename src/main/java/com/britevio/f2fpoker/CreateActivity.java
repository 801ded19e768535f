/*
 * Hosts the game lobby: it shows the names of connected clients and a QR code that carries
 * connection details, and it starts the game. The clients list is the backing list of the adapter,
 * so every change to it is followed by notifyDataSetChanged. Messages arrive through
 * IMessageReceiver only between onResume and onPause. In that window, connection requests add a
 * client or kick a duplicate name, and LEFT_GAME removes the sender. A background thread polls the
 * SSID once a second and, when it changes, updates the label and rebuilds the QR code. Starting
 * the game saves the device set and the client order, broadcasts START_GAME, opens GameActivity
 * and returns result 42.
 */
package com.britevio.f2fpoker;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britevio.f2fpoker.communication.ConnectionMode;
import com.britevio.f2fpoker.communication.DeviceMessage;
import com.britevio.f2fpoker.communication.MessageType;
import com.britevio.f2fpoker.communication.interfaces.IDeviceManager;
import com.britevio.f2fpoker.communication.interfaces.IMessageManager;
import com.britevio.f2fpoker.communication.interfaces.IMessageReceiver;
import com.britevio.f2fpoker.core.Constants;
import com.britevio.f2fpoker.core.DependencyContainer;
import com.britevio.f2fpoker.core.MetaHelper;
import com.britevio.f2fpoker.core.NetworkHelper;
import com.britevio.f2fpoker.core.QRHelper;
import com.britevio.f2fpoker.core.interfaces.ILogManager;
import com.britevio.f2fpoker.uiclasses.RemovableElementListAdapter;
import com.britevio.f2fpoker2.R;

import java.util.LinkedList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_creategame)
public class CreateActivity extends BaseActivity implements IMessageReceiver, RemovableElementListAdapter.IDeleteRequestListener<String> {

    @ViewById ListView clientListView;
    @ViewById TextView networkNameTv;
    @ViewById ImageView barcodeImageView;
    @ViewById RelativeLayout crContentPart;

    private ArrayAdapter<String> clientAdapter;
    /**
     * The order matters: the up and down buttons change it, and it is the order saved to
     * preferences and passed to GameActivity.
     */
    private LinkedList<String> clients;
    private String currentNetworkName;
    /**
     * Stores the name rather than the row index, so the selection still points at the same client
     * after the list is reordered.
     */
    private String selectedClient;
    private ILogManager logger = DependencyContainer.getInstance().resolve(ILogManager.class);
    private IDeviceManager deviceManager = DependencyContainer.getInstance().resolve(IDeviceManager.class);
    private IMessageManager messageManager = DependencyContainer.getInstance().resolve(IMessageManager.class);
    private NetworkNameThread networkNameThread;
    private boolean checkNetworkName = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clients = new LinkedList<>();
        // The adapter wraps this same list instance, so a change to clients shows only after
        // notifyDataSetChanged.
        clientAdapter = new ArrayAdapter<>(this, R.layout.lobby_clientlist_item, R.id.text_lobby_client, clients);
        currentNetworkName = NetworkHelper.getSSID(this, getString(R.string.noConnection));
    }

    @Override
    protected void onResume() {
        super.onResume();

        checkNetworkName = true;

        overridePendingTransition(0,0);

        // animate
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        crContentPart.setTranslationY(-size.y);

        crContentPart.animate().setDuration(800).translationY(0).start();

        // The list is filled from the device manager only when it is empty, so resuming the
        // activity does not add the same names twice.
        if(clients.isEmpty()) {
            IDeviceManager mngr = DependencyContainer.getInstance().resolve(IDeviceManager.class);
            clients.addAll(mngr.getConnectedDeviceNames());
        }

        DependencyContainer.getInstance().resolve(IMessageManager.class).registerReceiver(this);

        // Any earlier poller is stopped before a new one starts, so at most one thread tracks the
        // network name.
        if(networkNameThread != null)
            networkNameThread.stopThread();

        networkNameThread = new NetworkNameThread();
        networkNameThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Make sure the network name thread is not running if out of focus
        if(networkNameThread != null) {
            networkNameThread.stopThread();
            networkNameThread = null;
        }

        // Pairs with the registration in onResume, so messages that arrive while the activity is
        // paused are not handled here.
        DependencyContainer.getInstance().resolve(IMessageManager.class).unregisterReceiver(this);
    }

    @Click(R.id.start_game_button)
    protected void startGame() {
        IDeviceManager mngr = DependencyContainer.getInstance().resolve(IDeviceManager.class);
        // The game needs at least one connected device, unless the bot debug flag is set.
        if (!mngr.getConnectedDevices().isEmpty() || Constants.DEBUG_MODE_BOTS) {
            // If save fails, the error is only logged and the lobby stays open without START_GAME
            // being sent.
            if (mngr.save()) {
                mngr.broadcastMessage(new DeviceMessage(MessageType.START_GAME, null, null));
                String[] clientArray = clients.toArray(new String[clients.size()]);

                // Save client set
                StringBuilder builder = new StringBuilder();
                for(String client : clients)
                    builder.append(client).append(';');

                getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE)
                        .edit().putString(Constants.PREF_KEY_Clients, builder.toString()).commit();


                Intent i = new Intent(this, GameActivity_.class);
                i.putExtra(Constants.KEY_CLIENT, clientArray);
                startActivity(i);
                // Code 42 makes ConnectionSelectionActivity and GameSettingsActivity finish in
                // turn, so back from the game does not return to setup.
                setResult(42);
                finish();
            } else {
                logger.error("CreateActivity: Error persisting devices on Server / only one device connected");
            }
        }
        else {
            showErrorDialog(R.string.msg_not_enough_players);
        }
    }

    @AfterViews
    protected void prepareViews() {
        clientListView.setAdapter(clientAdapter);

        clientListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                view.setSelected(true);
                // The row's name is stored, which the remove, up and down buttons act on later.
                selectedClient = (String)adapterView.getItemAtPosition(i);
            }
        });

        setNetworkName();
    }

    @AfterViews
    protected void createQRCode() {
        String deviceName = deviceManager.getCurrentDeviceName();

        // No QR code is made until the device manager reports a non-empty name for this device.
        if ((deviceName != null) && (!deviceName.isEmpty())) {
            String ip = NetworkHelper.getIPAddress(true);
            // The code is a store URI whose query carries the app version code and host name.
            // Wi-Fi mode adds this device's IP address and the SSID, and Bluetooth mode adds the
            // adapter's MAC address instead.
            String infoString = "market://details?id=com.britevio.f2fpoker&version=" + MetaHelper.getVersionCode(this) + "&deviceName=" + deviceName;

            if(Constants.DEFAULT_CONNECTION_MODE == ConnectionMode.WIFI)
                infoString += "&ip=" + ip + "&ssid=" + currentNetworkName;
            else if(Constants.DEFAULT_CONNECTION_MODE == ConnectionMode.BLUETOOTH)
                infoString += "&mac=" + BluetoothAdapter.getDefaultAdapter().getAddress();

            //Encode with a QR Code image
            Bitmap qrCode = QRHelper.getInstance().encodeText(infoString, 300, 300);
            barcodeImageView.setImageBitmap(qrCode);
        }
    }

    @Override
    public void messageReceived(DeviceMessage msg) {
        switch (msg.getType()){
            case LEFT_GAME:
                // The sender's name is final so the posted Runnable can remove it from the list on
                // the UI thread.
                final String clientName = msg.getSender();

                deviceManager.removeDevice(clientName);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clients.remove(clientName);
                        clientAdapter.notifyDataSetChanged();
                    }
                });
                break;
            case CONNECTION_REQUEST:
                String requesterName = msg.getSender();
                boolean nameTaken = false;

                // a copy, as the list changes on the UI thread
                for(String client : clients.toArray(new String[0])) {
                    if(client.equals(requesterName)) {
                        nameTaken = true;
                        break;
                    }
                }

                // A client that uses the host's own device name is also refused.
                if(deviceManager.getCurrentDeviceName().equals(requesterName)) {
                    nameTaken = true;
                }

                if(nameTaken) {
                    try {
                        // Waits half a second on the calling thread before the duplicate is
                        // kicked.
                        Thread.sleep(500);
                    } catch(InterruptedException ie) {
                        ie.printStackTrace();
                    }

                    kickClient(requesterName);
                }
                else {
                    // addClient is marked @UiThread, so the list change and the refresh run on the
                    // UI thread.
                    addClient(requesterName);
                }
                break;
        }
    }

    @UiThread
    public void addClient(String clientName) {
        clients.add(clientName);
        clientAdapter.notifyDataSetChanged();
    }

    @Override
    public void deleteRequested(String element) {
        kickClient(element);
        clientAdapter.notifyDataSetChanged();
    }

    public void onRemoveKlicked(View v) {
        if(selectedClient != null) {
            showRemovePlayerDialog(selectedClient);
        }
    }

    public void onUpClicked(View v) {
        if(selectedClient != null) {
            int oldIndex = clients.indexOf(selectedClient);
            // For clients [a, b, c] with c selected, oldIndex 2 gives newIndex 1 and the list
            // becomes [a, c, b]. The first row gives newIndex -1 and nothing changes.
            int newIndex = oldIndex - 1;

            if(newIndex >= 0) {
                clients.remove(oldIndex);
                clients.add(newIndex, selectedClient);

                clientAdapter.notifyDataSetChanged();
                // The list takes focus so that setSelection can mark the moved row as the one
                // still selected.
                clientListView.requestFocusFromTouch();
                clientListView.setSelection(newIndex);
            }
        }
    }

    public void onDownClicked(View v) {
        if(selectedClient != null) {
            int oldIndex = clients.indexOf(selectedClient);
            int newIndex = oldIndex + 1;

            // oldIndex >= 0 skips a selected name that is no longer in the list, where indexOf
            // returns -1 and newIndex would be 0. The second check keeps the last row in place.
            if(oldIndex >= 0 && newIndex < clients.size()) {
                clients.remove(oldIndex);
                clients.add(newIndex, selectedClient);

                clientAdapter.notifyDataSetChanged();
                clientListView.requestFocusFromTouch();
                clientListView.setSelection(newIndex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Kick clients
        for(int i=clients.size()-1;i>=0;--i)
            kickClient(clients.get(i));
        clientAdapter.notifyDataSetChanged();
        super.onBackPressed();
    }

    private class NetworkNameThread extends Thread {
        /**
         * Volatile, so a stop written by the UI thread is seen by the polling loop.
         */
        private volatile boolean stopped = false;

        public void stopThread() {
            stopped = true;
        }

        @Override
        public void run() {
            while(!stopped) {
                String newName = NetworkHelper.getSSID(CreateActivity.this, getString(R.string.noConnection));

                if(!newName.equals(currentNetworkName)) {
                    // Wait a few seconds before applying the new network name
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {

                    }

                    // The name applied is the one read before the five-second wait; it is not read
                    // again afterwards.
                    currentNetworkName = newName;
                    // setNetworkName is marked @UiThread, so the label and QR update run on the UI
                    // thread, not on this thread.
                    setNetworkName();
                }

                try {
                    Thread.sleep(1000);
                } catch(InterruptedException e) {
                    // An interrupt only skips to the next check, so stopThread is the only thing
                    // that ends the loop.
                    continue;
                }
            }
        }
    }

    private void kickClient(String name) {
        DeviceMessage msg = new DeviceMessage(MessageType.KICKED, null, null);
        // The KICKED message is sent before the device is removed from the manager. The caller
        // must refresh the adapter afterwards.
        deviceManager.sendMessage(name, msg);

        deviceManager.removeDevice(name);

        if(clients.contains(name))
            clients.remove(name);
    }

    @UiThread
    public void setNetworkName() {
        networkNameTv.setText(String.format(getString(R.string.networkNameText), currentNetworkName));
        // Rebuilds the QR code so that the SSID it encodes matches the label.
        createQRCode();
    }

    private void showRemovePlayerDialog(String playername) {
        String message = String.format(getString(R.string.dlg_removeplayer_message), playername);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_removeplayer_title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Kicks selectedClient, the field, not the playername parameter, and then
                        // clears the selection so the buttons do nothing until a new row is
                        // chosen.
                        kickClient(selectedClient);
                        selectedClient = null;
                        clientAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        builder.show();
    }

}
