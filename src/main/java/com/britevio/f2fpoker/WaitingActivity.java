/*
 * Holds a joined client on a waiting screen until the host starts the game or removes the player.
 * Only while resumed is the activity registered as the message manager's receiver: START_GAME
 * saves the device state and opens the game as a client, and KICKED shows a toast and finishes.
 * Pressing back, or pausing without finishing, sends LEFT_GAME to the host.
 */
package com.britevio.f2fpoker;

import android.content.Intent;
import android.widget.Toast;

import com.britevio.f2fpoker.communication.DeviceMessage;
import com.britevio.f2fpoker.communication.MessageType;
import com.britevio.f2fpoker.communication.interfaces.IDeviceManager;
import com.britevio.f2fpoker.communication.interfaces.IMessageManager;
import com.britevio.f2fpoker.communication.interfaces.IMessageReceiver;
import com.britevio.f2fpoker.core.Constants;
import com.britevio.f2fpoker.core.DependencyContainer;
import com.britevio.f2fpoker.core.interfaces.ILogManager;
import com.britevio.f2fpoker2.R;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

@EActivity(R.layout.activity_waiting)
public class WaitingActivity extends BaseActivity implements IMessageReceiver {

    private int messageCounter;
    private ILogManager logger;
    private IMessageManager messageManager;
    private IDeviceManager deviceManager;

    /**
     * Dependencies are resolved when the object is constructed, before onCreate, so the container
     * must be ready by then.
     */
    public WaitingActivity(){
        messageCounter = 0;
        logger = DependencyContainer.getInstance().resolve(ILogManager.class);
        messageManager = DependencyContainer.getInstance().resolve(IMessageManager.class);
        deviceManager = DependencyContainer.getInstance().resolve(IDeviceManager.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means messages are handled only while this
        // screen is in front.
        messageManager.registerReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        messageManager.unregisterReceiver(this);
        // Leaving the screen for any other reason than its finishing (the game starts, the player
        // is kicked or pressed back) counts as leaving the game: the host is notified and the
        // activity finishes.
        if (!isFinishing())
            onBackPressed();
    }

    @Override
    public void messageReceived(DeviceMessage msg) {
        switch(msg.getType()){
            case START_GAME:
                IDeviceManager mngr = DependencyContainer.getInstance().resolve(IDeviceManager.class);
                // If saving the devices fails, the error is logged and the client stays here.
                // finish makes isFinishing true when onPause follows, so no LEFT_GAME is sent.
                if(mngr.save()){
                    Intent i = new Intent(this,GameActivity_.class);
                    i.putExtra(Constants.KEY_IS_SERVER,false);
                    startActivity(i);
                    finish();
                }else{
                    logger.error("WaitingActivity: Error Persisting devices on client");
                }
                break;
            case KICKED:
                showToast(getString(R.string.msg_kicked));
                finish();
                break;
        }
    }

    /**
     * The generated subclass runs this on the UI thread, since messageReceived may be called from
     * another thread.
     */
    @UiThread
    protected void showToast(String msg){
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // LEFT_GAME carries no payload and goes only to a known host; the default back handling
        // then closes the activity.
        DeviceMessage msg = new DeviceMessage(MessageType.LEFT_GAME, null, null);
        IDeviceManager dmngr = DependencyContainer.getInstance().resolve(IDeviceManager.class);
        String serverName = dmngr.getServername();
        if(serverName != null) {
            dmngr.sendMessage(serverName, msg);
        }
        super.onBackPressed();
    }
}
