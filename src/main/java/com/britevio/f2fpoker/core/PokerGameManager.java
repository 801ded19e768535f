/*
 * Keeps one shared manager that turns game-screen events from the event manager into actions on
 * the poker table or on a remote receiver. When the screen is created, it decides the device's
 * role: a device with no known server name is the server, builds the player list (itself plus each
 * remote device) and owns the Table, while any other device only wraps the UI in a
 * RemoteClientReceiver. Pause, resume and refresh exchange DISCONNECTED and RECONNECTED messages,
 * so the server can push table state again to a device that returns. A running-game preference is
 * set at creation and cleared at game end, so a game left unfinished is restored on the next
 * start. Most handlers need uiClientCreated to have run first, because it sets table, isServer and
 * ownName.
 */
package com.britevio.f2fpoker.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.britevio.f2fpoker.GameActivity;
import com.britevio.f2fpoker.clients.ProxySerializationClient;
import com.britevio.f2fpoker.clients.RemoteClientReceiver;
import com.britevio.f2fpoker.clients.RemoteDeviceClient;
import com.britevio.f2fpoker.communication.DeviceMessage;
import com.britevio.f2fpoker.communication.MessageType;
import com.britevio.f2fpoker.communication.interfaces.IDeviceManager;
import com.britevio.f2fpoker.communication.interfaces.IMessageManager;
import com.britevio.f2fpoker.communication.interfaces.IMessageReceiver;
import com.britevio.f2fpoker.core.interfaces.IEventManager;
import com.britevio.f2fpoker.core.interfaces.ILogManager;
import com.britevio.f2fpoker.core.interfaces.IPersistenceManager;
import com.britevio.f2fpoker.core.interfaces.ParamRunnable;
import com.britevio.f2fpoker2.R;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.ozsoft.texasholdem.Player;
import org.ozsoft.texasholdem.Table;
import org.ozsoft.texasholdem.TableType;

public class PokerGameManager implements IMessageReceiver {
    /**
     * Created lazily on the first getInstance call; that method has no synchronization, so the
     * first call should come from a single thread.
     */
    private static PokerGameManager _instance;

    private ILogManager logger;
    private IMessageManager messageManager;
    private IDeviceManager deviceManager;
    IPersistenceManager persistenceManager;

    private GameActivity uiClient;
    RemoteClientReceiver currentReceiver;

    private Table table;
    private String ownName;
    private boolean isServer;
    /**
     * True when the running-game preference was still set at creation, meaning the last session
     * never reached uiClientEndGame.
     */
    private boolean previousGameUnfinished;
    /**
     * While true, the next resume only clears this flag and sends no reconnect or refresh.
     */
    private boolean firstResume = true;
    /**
     * Seat list used on the server, with the local player added first; it survives restarts, and
     * removed names are filtered out only in resetTable.
     */
    private List<Player> players;
    /**
     * Names from uiClientRemovePlayer wait here until the next resetTable drops them from players
     * and then empties this list.
     */
    private List<String> removedPlayers;

    public static PokerGameManager getInstance(){
        if (_instance==null){
            _instance = new PokerGameManager();
        }
        return _instance;
    }

    /**
     * Every collaborator is resolved from the dependency container, so they must be registered
     * before the first getInstance call; each UI event is then bound to its private handler.
     */
    private PokerGameManager(){
        logger = DependencyContainer.getInstance().resolve(ILogManager.class);
        messageManager = DependencyContainer.getInstance().resolve(IMessageManager.class);
        deviceManager = DependencyContainer.getInstance().resolve(IDeviceManager.class);
        persistenceManager = DependencyContainer.getInstance().resolve(IPersistenceManager.class);
        players = new LinkedList<Player>();
        removedPlayers = new LinkedList<String>();

        IEventManager eMngr = DependencyContainer.getInstance().resolve(IEventManager.class);
        eMngr.subscribe(Constants.EVENT_UICLIENT_CREATED, new ParamRunnable() {
            @Override
            public void run(Object param) {
            // The created event carries the activity and the device names of the connected
            // clients.
            Tuples.Tuple2<GameActivity, String[]> params = (Tuples.Tuple2<GameActivity, String[]>) param;
            uiClientCreated(params.getT1(), params.getT2());
            }
        });
        eMngr.subscribe(Constants.EVENT_UICLIENT_PAUSED, new Runnable() {
            @Override
            public void run() {uiClientPaused();}
        });
        eMngr.subscribe(Constants.EVENT_UICLIENT_RESUMED, new Runnable() {
            @Override
            public void run() { uiClientResumed(); }
        });
        eMngr.subscribe(Constants.EVENT_UICLIENT_STARTGAME, new Runnable() {
            @Override
            public void run() {uiClientGameStarted();}
        });
        eMngr.subscribe(Constants.EVENT_UICLIENT_ENDGAME, new Runnable() {
            @Override
            public void run() {uiClientEndGame();}
        });
        eMngr.subscribe(Constants.EVENT_UICLIENT_STARTNEXTHAND, new Runnable() {
            @Override
            public void run() {uiClientStartNextHand();}
        });
        eMngr.subscribe(Constants.EVENT_UICLIENT_TAKEOVER, new Runnable() {
            @Override
            public void run() {uiClientTakeover();}
        });
        eMngr.subscribe(Constants.EVENT_UICLIENT_DESTROYED, new Runnable() {
            @Override
            public void run() {uiClientDestroyed();}
        });
        eMngr.subscribe(Constants.EVENT_UICLIENT_REFRESH, new Runnable() {
            @Override
            public void run() {uiClientRefresh();}
        });
        eMngr.subscribe(Constants.EVENT_UICLIENT_BACKPRESSED, new Runnable() {
            @Override
            public void run() {uiClientBackpressed();}
        });
        eMngr.subscribe(Constants.EVENT_REMOVEPLAYER, new ParamRunnable() {
            @Override
            public void run(Object param) {uiClientRemovePlayer(param.toString());}
        });
        eMngr.subscribe(Constants.EVENT_LOSTMESSAGE, new ParamRunnable() {
            @Override
            public void run(Object param) {
                lostMessage((Tuples.Tuple2<String, DeviceMessage>)param);
            }
        }, true);
        eMngr.subscribe(Constants.EVENT_UICLIENT_RESTARTROUND, new Runnable() {
            @Override
            public void run() {uiClientRestartRound();}
        });
    }

    /**
     * Back presses are subscribed to but cause no action here.
     */
    private void uiClientBackpressed() {
    }

    /**
     * Clears only the seat list; removedPlayers, table and role fields keep their values.
     */
    public void reset(){
        players.clear();
    }

    private void uiClientCreated(GameActivity uiClient, String[] clients){
        this.uiClient = uiClient;
        messageManager.registerReceiver(deviceManager);
        messageManager.registerReceiver(this);
        SharedPreferences prefs = persistenceManager.getAppPreferences();

        this.previousGameUnfinished = prefs.getBoolean(Constants.PREF_KEY_GAME_RUNNING, false);

        // With no server name known, this device hosts the game.
        isServer = deviceManager.getServername() == null;
        if(previousGameUnfinished){
            // For an unfinished game only the server ignores its first resume.
            this.firstResume = isServer;
        }else{
            this.firstResume = true;
        }
        ownName = deviceManager.getCurrentDeviceName();

        SharedPreferences.Editor editor = prefs.edit();
        // The flag is set before any play, so if the process dies before uiClientEndGame the next
        // creation restores the table.
        editor.putBoolean(Constants.PREF_KEY_GAME_RUNNING, true);
        editor.commit();

        if (isServer){
            // With defaults of 10000 chips and a small blind of 10, each player starts with 10000
            // and the big blind is 20.
            int startingCash = prefs.getInt(Constants.PREF_KEY_STARTMONEY, 10000);
            int bigBlind = prefs.getInt(Constants.PREF_KEY_SMALLBLIND, 10) * 2;

            // The local seat reports through the UI proxy, and each remote seat reaches its device
            // by name through RemoteDeviceClient.
            players.add(new Player(ownName, startingCash, new ProxySerializationClient(uiClient)));
            // In bot debug mode the clients array is ignored and two named remote seats are added
            // instead.
            if(Constants.DEBUG_MODE_BOTS){
                players.add(new Player("James", startingCash, new RemoteDeviceClient(messageManager, deviceManager, "James")));
                players.add(new Player("Iguana", startingCash, new RemoteDeviceClient(messageManager, deviceManager, "Iguana")));
            }else{
                for (String client : clients) {
                    players.add(new Player(client, startingCash, new RemoteDeviceClient(messageManager, deviceManager, client)));
                }
            }
            // Restore must come after resetTable, because restoring needs the players to be seated
            // on the new table.
            resetTable(bigBlind);
            if(previousGameUnfinished){
                table.restore();
            }
        }else{

            if(previousGameUnfinished){
                // A client does not ignore the first resume of an unfinished game
                this.firstResume = false;
            }

            // A client keeps no table; this receiver links incoming server messages to the local
            // UI.
            currentReceiver = new RemoteClientReceiver(messageManager, deviceManager, uiClient);
        }
    }
    /**
     * Only the server acts: it sleeps 500 ms on the calling thread, publishes the table through
     * the static runningInstance, and then starts its thread.
     */
    private void uiClientGameStarted(){
        if (isServer){
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Table.runningInstance = table;
            table.start();
        }
    }
    /**
     * The server tells every peer about the pause, and a client tells only its server; teardown
     * happens 300 ms later on a separate thread, so the DISCONNECTED message is not cut off by
     * closing the connections.
     */
    private void uiClientPaused(){
        logger.info("PokerGameManager: Paused: " + ownName);
        DeviceMessage disconnectedMsg = new DeviceMessage(MessageType.DISCONNECTED, null, null);
        if(isServer){
            deviceManager.broadcastMessage(disconnectedMsg);
        }else{
            deviceManager.sendMessage(deviceManager.getServername(), disconnectedMsg);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                deviceManager.terminateConnections();
                messageManager.stopListening();
            }
        }).start();
    }
    /**
     * On the server, table must have been built by uiClientCreated, or this interrupt throws.
     */
    private void uiClientDestroyed(){
        if(isServer){
            table.interrupt();
        }else{
            messageManager.unregisterReceiver(currentReceiver);
        }
        messageManager.unregisterReceiver(this);
    }
    /**
     * Listening restarts on every resume; after that, the first resume is ignored, a client asks
     * the server to resync, and the server pushes state to each remote player.
     */
    private void uiClientResumed(){
        logger.info("PokerGameManager: Resumed: " + ownName);
        messageManager.startListening();
        if(this.firstResume) {
            this.firstResume = false;
        }else if(!isServer){
            DeviceMessage msg = new DeviceMessage(MessageType.RECONNECTED, null, null);
            deviceManager.sendMessage(deviceManager.getServername(), msg);

        }else{
            new Thread( new Runnable() {

                @Override
                public void run() {
                    // A snapshot array keeps the loop from being disturbed if the list changes
                    // while the thread runs.
                    for(Player p : players.toArray(new Player[0])){
                        if(!p.getName().equals(ownName)){
                            table.refreshPlayerClient(p.getName());
                        }
                    }
                }
            }).start();
        }
    }
    /**
     * Clients also arrive here from an END_GAME message; only the server broadcasts it, then waits
     * 500 ms before it tears down its own connections.
     */
    private void uiClientEndGame(){
        if(isServer){
            DeviceMessage endGameMessage = new DeviceMessage(MessageType.END_GAME, null, null);
            deviceManager.broadcastMessage(endGameMessage);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        SharedPreferences prefs = persistenceManager.getAppPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        // Clearing the flag stops the next creation from treating this game as unfinished.
        editor.putBoolean(Constants.PREF_KEY_GAME_RUNNING, false);
        editor.commit();

        // table is null on clients, which never build one.
        if (table != null) {
            table.clean();
        }
        deviceManager.clean();
        messageManager.stopListening();
        deviceManager.terminateConnections();

    }
    /**
     * Valid only on the server; on a client table is null.
     */
    private void uiClientStartNextHand(){
        table.startNextHand();
    }
    /**
     * The local player's action is requested on a new thread instead of the caller's.
     */
    private void uiClientTakeover(){
        new Thread(new Runnable() {

            @Override
            public void run() {
                table.requestAction(ownName);
            }
        }).start();
    }
    /**
     * Does the same as a later resume, but skips the firstResume check and does not restart
     * listening.
     */
    private void uiClientRefresh(){
        if(!isServer){
            DeviceMessage msg = new DeviceMessage(MessageType.RECONNECTED, null, null);
            deviceManager.sendMessage(deviceManager.getServername(), msg);
        }else{
            new Thread(new Runnable() {

                @Override
                public void run() {
                    for(Player p : players.toArray(new Player[0])){
                        if(!p.getName().equals(ownName)){
                            table.refreshPlayerClient(p.getName());
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Server-side restart: each seat gets the starting money again, any running table thread is
     * interrupted, and a fresh table is built and started; for example, a stored small blind of 25
     * gives a big blind of 50.
     */
    private void uiClientRestartRound() {
        for(Player player : players){
            player.reset(persistenceManager.getAppPreferences().getInt(Constants.PREF_KEY_STARTMONEY, 10000));
        }

        if(table != null && table.threadRunning()){
            // Stop the running game first
            table.interrupt();
        }

        int bigBlind = persistenceManager.getAppPreferences().getInt(Constants.PREF_KEY_SMALLBLIND, 10) * 2;
        resetTable(bigBlind);
        table.start();
    }


    /**
     * The player leaves the current table at once, and the queued name keeps them out of the seat
     * list on the next restart.
     */
    private void uiClientRemovePlayer(String playername){
        table.removePlayer(playername);
        removedPlayers.add(playername);
     }

    /**
     * Replaces the table entirely; the old instance is not cleaned here.
     */
    private void resetTable(int bigBlind){
        table = new Table(TableType.NO_LIMIT, bigBlind);

        // Filter removed Players on restart
        for(int i = removedPlayers.size()-1;i >= 0; i--){
            String name = removedPlayers.get(i);
            Player p = getPlayerByName(name);
            if(p!=null) {
                players.remove(p);
            }
        }
        removedPlayers.clear();
        for(Player player : players){
            // Ensure no players are "showing" on reset
            player.setShowing(false);
            // add the player to the table
            table.addPlayer(player);
        }
    }
    /**
     * Only a client whose CONFIRMATION message was lost gets a dialog, and any other lost message
     * is dropped silently; OK just closes it, while Retry resends the same message to the same
     * recipient.
     */
    private void lostMessage(Tuples.Tuple2<String,DeviceMessage> msgData){
        final String recipient = msgData.getT1();
        final DeviceMessage msg = msgData.getT2();
        // Clients let the user retry or dismiss a lost confirmation.
        if (!isServer && msg.getType() == MessageType.CONFIRMATION){
                // Android dialogs must be built on the UI thread.
                uiClient.runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder =new AlertDialog.Builder(uiClient);
                        builder.setTitle(uiClient.getString(R.string.dlg_lostmsg_title))
                                .setMessage(String.format(uiClient.getString(R.string.dlg_lostmsg_content), recipient))
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        deviceManager.sendMessage(recipient, msg);
                                    }
                                })

                                .show();
                    }
                });
        }
    }

    /**
     * Linear search by exact name; returns the first match, or null when no seat has that name.
     */
    private Player getPlayerByName(String name){
        // Iterate players
        for (Player player:this.players) {
            // Find player with given name
            if(player.getName().equals(name)){
                return player;
            }
        }
        return null;
    }

    /**
     * RECONNECTED triggers a table refresh for the sender, and table exists only on the server;
     * DISCONNECTED stops the sender's device; END_GAME shuts down a client.
     */
    @Override
    public void messageReceived(DeviceMessage msg) {
        switch(msg.getType()){
            case RECONNECTED:
                table.refreshPlayerClient(msg.getSender());
                break;
            case DISCONNECTED:
                deviceManager.stopDevice(msg.getSender());
                break;
            case END_GAME:
                if(!isServer){
                    uiClientEndGame();
                    uiClient.runOnUiThread(new Runnable() {
                        public void run() {
                            uiClient.finish();
                            // After the activity finishes, the whole process exits, so nothing
                            // from this game survives in memory.
                            System.exit(0);
                        }
                    });
                }
                break;
           default:
               break;
        }
    }
}
