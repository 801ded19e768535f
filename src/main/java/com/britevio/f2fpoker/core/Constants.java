/*
 * App-wide settings: game limits, network timing and ports, persistence keys, intent-extra and
 * preference key names, and the event names used with the event manager.
 */
package com.britevio.f2fpoker.core;

import com.britevio.f2fpoker.communication.ConnectionMode;

import java.util.UUID;

public class Constants {

    public static final int BLIND_TO_BUCK_RATIO_MIN = 100;
    public static final int BLIND_TO_BUCK_RATIO_MAX = 200;

    public static final long PING_INTERVAL = 1000;

    /**
     * Lower and upper bounds for the small blind and the start money.
     */
    public static final int SMALLBLIND_MAX = 50000;
    public static final int SMALLBLIND_MIN = 5;
    public static final int STARTMONEY_MIN = 100;
    public static final int STARTMONEY_MAX = 1000000;

    public static final int MAX_RECONNECT_ATTEMPTS = 3;

    public static final long MESSAGE_RESULT_TIMEOUT = 7000L;
    public static final int NETWORK_TIMEOUT = 200;

    // Ports
    public static final int SERVER_PORT = 49153;

    // Ping port
    public static final int SERVER_PORT_PING = 49154;

    public static final int OK_BYTE = 42;

    // Key für Persistence-Manager
    public static final int KEY_PERSISTENCE_CLIENTS = 2;
    /**
     * Integer keys for IPersistenceManager. CachePersistenceManager names a cache file after each
     * number, so the keys must stay distinct or their values overwrite one another.
     */
    public static final int KEY_PERSISTENCE_ACTIONS = 3;
    public static final int KEY_PERSISTENCE_MSGMNGR_CLIENTS = 4;


    // intent extras
    public static final String KEY_CLIENT = "Clients";
    public static final String KEY_SERVER_NAME = "ServerName";
    public static final String KEY_IS_SERVER = "IsServer";
    public static final String KEY_DEVICE_NAME = "DeviceName";

    public static boolean checkNetwork = true;

    /**
     * checkNetwork, DEFAULT_CONNECTION_MODE and DEBUG_MODE_BOTS are not final and can change at
     * runtime. PokerApplication reads DEFAULT_CONNECTION_MODE once, at startup, to choose Wi-Fi or
     * Bluetooth messaging.
     */
    public static ConnectionMode DEFAULT_CONNECTION_MODE = ConnectionMode.WIFI;

    public static final UUID DEFAULT_UUID = UUID.fromString("bb03d160-722a-11e4-82f8-0800200c9a66");

    public static final String APP_URL = "market://details?id=com.example.cardgame";
    public static final String APP_WEBSITE = "https://www.cardgame.example";
    public static final String ERROR_MAIL = "support@cardgame.example";
    public static final String AppName = "OneClickPoker";

    /**
     * Name of the private SharedPreferences file returned by
     * CachePersistenceManager.getAppPreferences.
     */
    public static final String PREF_FILE = "OneclickpokerPrefs";

    /**
     * Stored preferences are looked up by these string values, not by the constant names, so
     * changing a string orphans values saved under the old one.
     */
    public static final String PREF_KEY_DEVICENAME = "DeviceName";
    public static final String PREF_KEY_NICKNAME = "NickName";
    public static final String PREF_KEY_GAME_RUNNING = "GameRunning";

    public static final String PREF_KEY_STARTMONEY = "StartMoney";
    public static final String PREF_KEY_SMALLBLIND = "BigBlind";
    public static final String PREF_KEY_Clients = "ClientSet";


    public static boolean DEBUG_MODE_BOTS = false; //DO NOT SET TRUE!!!


    // App Variables
    public static final String APP_NAME = "OneClickPoker";

    public static final boolean ENABLE_VIBRATION = false;

    /**
     * File name that LogManager appends to inside the app's external cache directory;
     * PokerApplication passes it in.
     */
    public static final String LOGFILE_NAME = "F2FPokerLog.txt";

    /**
     * Event names passed to IEventManager's fireEvent and subscribe. EventManager matches them by
     * exact string through a HashMap, so the string values must be the same on both sides.
     */
    public static final String EVENT_UICLIENT_CREATED = "UiClientCreated";
    public static final String EVENT_UICLIENT_PAUSED = "UiClientPaused";
    public static final String EVENT_UICLIENT_RESUMED = "UiClientResumed";
    public static final String EVENT_UICLIENT_DESTROYED = "UiClientDestroyed";
    public static final String EVENT_UICLIENT_REFRESH = "UiClientRefresh";
    public static final String EVENT_UICLIENT_STARTGAME = "UiClientStartGame";
    public static final String EVENT_UICLIENT_ENDGAME = "UiClientEndGame";
    public static final String EVENT_UICLIENT_STARTNEXTHAND = "UiClientStartNextHand";
    public static final String EVENT_UICLIENT_TAKEOVER = "UiClientTakeover";
    public static final String EVENT_UICLIENT_RESTARTROUND = "UiClientRestartRound";
    public static final String EVENT_UICLIENT_BACKPRESSED = "UiCientBackPressed";
    public static final String EVENT_REMOVEPLAYER = "RemovePlayer";
    public static final String EVENT_LOSTMESSAGE = "LostMessage";
}
