/*
 * Accepts incoming Bluetooth RFCOMM connections on a background thread and gives each one its own
 * reader thread. Each reader deserializes DeviceMessage objects, acknowledges each with one OK
 * byte, and passes it to every registered receiver on a new thread. startListening opens the
 * server socket; stopListening clears the flag, closes every reader's socket and then the server
 * socket. The receiver list and the reader-thread list are shared between callers and these
 * threads. One instance is shared through getInstance.
 */
package com.britevio.f2fpoker.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.britevio.f2fpoker.communication.interfaces.IConnectedDeviceProvider;
import com.britevio.f2fpoker.communication.interfaces.IMessageManager;
import com.britevio.f2fpoker.communication.interfaces.IMessageReceiver;
import com.britevio.f2fpoker.core.Constants;
import com.britevio.f2fpoker.core.DependencyContainer;
import com.britevio.f2fpoker.core.MetaHelper;
import com.britevio.f2fpoker.core.interfaces.ILogManager;
import com.britevio.f2fpoker.core.interfaces.IPersistenceManager;
import com.britevio.f2fpoker.core.interfaces.IRestorable;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class BluetoothMessageManager implements IMessageManager, IRestorable {

    private static BluetoothMessageManager instance;
    /**
     * Raised when a reader thread is built and lowered when its run ends, so it tracks how many
     * readers exist.
     */
    private static int clientThreadCounter = 0;
    private ILogManager logger = DependencyContainer.getInstance().resolve(ILogManager.class);
    /**
     * A Vector, so that adds and removes by callers are synchronized with the indexed reads done
     * by dispatch threads.
     */
    private Vector<IMessageReceiver> receivers = new Vector<>();
    private IConnectedDeviceProvider connectedDeviceProvider;
    /**
     * Synchronized so that reader threads can remove themselves while stopListening walks the list
     * under its lock.
     */
    private List<ClientSocketThread> clientThreads = Collections.synchronizedList(new LinkedList<ClientSocketThread>());
    /**
     * Set to true by the accept thread and cleared by stopListening; the accept loop checks it
     * only between accepts.
     */
    private boolean listening;
    private List<String> clientIPs = new ArrayList<>();
    /**
     * Volatile because the accept thread assigns it and a caller's thread closes it in
     * stopListening.
     */
    private volatile BluetoothServerSocket socket;

    private BluetoothMessageManager() { }

    /**
     * Creates the single instance on first use and returns that same object on every later call.
     */
    public static BluetoothMessageManager getInstance() {
        if (instance == null) {
            instance = new BluetoothMessageManager();
        }
        return instance;
    }

    @Override
    public void registerReceiver(IMessageReceiver receiver) {
        // Duplicates are ignored, so a receiver registered twice still gets each message once.
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    @Override
    public void unregisterAll() {
        // Removes from the last index downward, so removing an entry never shifts an index the
        // loop still has to visit.
        for (int i = receivers.size() - 1; i >= 0; i--) {
            receivers.remove(i);
        }
    }

    @Override
    public void unregisterReceiver(IMessageReceiver receiver) {
        if (receivers.contains(receiver)) {
            receivers.remove(receiver);
        }
    }


    @Override
    public void registerConnectedDeviceProvider(IConnectedDeviceProvider provider) {
        connectedDeviceProvider = provider;
    }

    @Override
    public void startListening() {
        if (!listening) {

            Thread mainListeningThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        listening = true;
                        // Service record and UUID must match what the sending side connects to;
                        // BluetoothPokerDevice uses the same Constants.DEFAULT_UUID.
                        socket = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord("F2FPOKER", Constants.DEFAULT_UUID);
                        BluetoothSocket s;
                        while (listening) {
                            // Blocks until a peer connects. When stopListening closes the server
                            // socket, this throws IOException and the catch below ends the thread.
                            s = socket.accept();
                            Log.i("BluetoothMessageManager", " creating new ClientSocketThread");
                            // Each accepted connection gets its own reader thread, so one slow or
                            // silent peer does not hold up accepting others.
                            ClientSocketThread clientThread = new ClientSocketThread(s);
                            clientThreads.add(clientThread);
                            clientThread.start();
                        }
                    } catch (IOException e) {
                        logger.error("BtMessageManager: " + MetaHelper.getExceptionText(e));
                    }
                }
            });
            mainListeningThread.start();
        }
    }

    private void createClientListeningThread(String ip) {
    }

    @Override
    public void stopListening() {
        listening = false;
        WifiManager wm = ((WifiManager) DependencyContainer.getInstance().resolve(Context.class).getSystemService(Context.WIFI_SERVICE));
        WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WifiMessageManagerLock");
        if (lock.isHeld()) {
            lock.release();
        }
        // Holds the list lock for the whole walk. A reader that is ending and calls remove waits
        // until this loop is done.
        synchronized (clientThreads) {
            for (int i = clientThreads.size() - 1; i >= 0; i--) {
                ClientSocketThread clientThread = clientThreads.get(i);
                // Closing the socket makes that reader's blocked readObject throw, which ends its
                // run.
                clientThread.stopListening();
                clientThreads.remove(clientThread);
            }
        }


        // Closing the server socket is what unblocks the pending accept on the listening thread.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(Constants.APP_NAME, "Error closing ServerSocket");
            }
        }

    }

    @Override
    public boolean save() {
        return false;
    }

    @Override
    public boolean restore() {
        return false;
    }

    @Override
    public void clean() {
        // Deletes the persisted client entry stored under the message manager's key.
        DependencyContainer.getInstance().resolve(IPersistenceManager.class).delete(Constants.KEY_PERSISTENCE_MSGMNGR_CLIENTS);
    }

    /**
     * Reads a stream of messages from one accepted connection until the stream fails or ends.
     */
    private class ClientSocketThread extends Thread {

        private ObjectInputStream input;
        private BluetoothSocket socket;
        /**
         * Numbered from the shared counter at construction. Because the counter also falls when
         * threads end, numbers can repeat.
         */
        private int instanceNumber = ++clientThreadCounter;
        boolean listening;
        private int msgCount = 0;


        public ClientSocketThread(BluetoothSocket socket) {
            listening = true;
            this.socket = socket;
        }

        public void stopListening() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    logger.error("BtMessageManager: " + MetaHelper.getExceptionText(e));
                }
            }
        }

        @Override
        public void run() {
            if (socket != null) {
                try {
                    // The object stream stays open across messages, so the sender's single
                    // ObjectOutputStream header is read once here.
                    input = new MessageInputStream(socket.getInputStream());

                    while (listening) {
                        // Blocks until one complete object arrives; a closed socket or a bad
                        // stream throws and leaves the loop.
                        final DeviceMessage msg = (DeviceMessage)input.readObject();
                        logger.info("BTMessageManager: Received Message " + msg.getType());
                        // Acknowledges before dispatching, so the sender's blocking read returns
                        // without waiting for the receivers.
                        socket.getOutputStream().write(Constants.OK_BYTE);
                        // Dispatch runs on its own thread, so the reader can go straight back to
                        // waiting for the next message.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Indexed access on the Vector; a receiver removed during the loop
                                // can shorten the list, and size is checked again on each step.
                                for (int i = 0; i < receivers.size(); i++) {
                                    receivers.get(i).messageReceived(msg);
                                }
                            }
                        }).start();
                    }
                } catch (IOException | ClassNotFoundException e) {

                    // An EOFException means the peer closed its end and is logged as a warning;
                    // any other failure is logged as an error.
                    if (e instanceof EOFException) {
                        logger.warning("BTMessageManager: End of file. The socket was probably closed by the client device");
                    } else {
                        logger.error("BtMessageManager: " + MetaHelper.getExceptionText(e));
                    }
                }
            }
            // the connection is over: its socket is closed and the thread leaves the list
            stopListening();
            // Cleanup runs on every exit path, including a null socket, so the list and counter
            // stay in step with live threads.
            clientThreads.remove(this);
            clientThreadCounter--;
        }

    }

    /**
     * Reads one message from a plain socket, acknowledges it, and closes the socket. It then
     * delivers the message to receivers on the calling thread.
     */
    private void handleMessage(Socket s) {
        try {
            ObjectInputStream in = new MessageInputStream(s.getInputStream());
            DeviceMessage msg = (DeviceMessage) in.readObject();
            s.getOutputStream().write(Constants.OK_BYTE);
            s.close();
            for (IMessageReceiver receiver : receivers) {
                receiver.messageReceived(msg);
            }
        } catch (StreamCorruptedException e) {
            logger.error("BtMessageManager: " + MetaHelper.getExceptionText(e));
        } catch (IOException e) {
            logger.error("BtMessageManager: " + MetaHelper.getExceptionText(e));
        } catch (ClassNotFoundException e) {
            logger.error("BtMessageManager: " + MetaHelper.getExceptionText(e));
        }
    }
}
