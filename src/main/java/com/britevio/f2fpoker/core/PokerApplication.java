/*
 * Wires up the app's shared services when the process starts. It builds the logger, picks a Wi-Fi
 * or Bluetooth message manager from the configured default mode and connects it to the device
 * manager. It registers these, together with the persistence, event, context and deck services, in
 * DependencyContainer, where other code resolves them by interface class. Finally it installs a
 * crash logger.
 */
package com.britevio.f2fpoker.core;

import android.app.Application;
import android.content.Context;

import com.britevio.f2fpoker.communication.BluetoothMessageManager;
import com.britevio.f2fpoker.communication.ConnectionMode;
import com.britevio.f2fpoker.communication.DeviceManager;
import com.britevio.f2fpoker.communication.WifiMessageManager;
import com.britevio.f2fpoker.communication.interfaces.IDeviceManager;
import com.britevio.f2fpoker.communication.interfaces.IMessageManager;
import com.britevio.f2fpoker.core.interfaces.IEventManager;
import com.britevio.f2fpoker.core.interfaces.ILogManager;
import com.britevio.f2fpoker.core.interfaces.IPersistenceManager;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.ozsoft.texasholdem.IDeck;
import org.ozsoft.texasholdem.util.Deck;

public class PokerApplication extends Application {

    /**
     * Registers all shared services once the platform has attached the application's context,
     * which the logger and the persistence manager use.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        this.setupApplication();
    }

    private void setupApplication() {

        // The logger is built first because the Wi-Fi message manager takes it and the crash
        // handler below captures it.
        final ILogManager logger = new LogManager(Constants.LOGFILE_NAME, this);

        DependencyContainer container = DependencyContainer.getInstance();

        final IMessageManager messageManager;

        if (Constants.DEFAULT_CONNECTION_MODE == ConnectionMode.WIFI)
            messageManager = new WifiMessageManager(logger);
        else
            messageManager = BluetoothMessageManager.getInstance();

        DeviceManager deviceManager = DeviceManager.getInstance();

        // The device provider is attached before registration, so a resolved message manager
        // already has it.
        messageManager.registerConnectedDeviceProvider(deviceManager);

        // The container keeps the first value per key, so these registrations hold only if nothing
        // registered the same interface earlier in the process.
        container.register(ILogManager.class, logger);
        container.register(IMessageManager.class, messageManager);
        container.register(IDeviceManager.class, deviceManager);
        container.register(IPersistenceManager.class, new CachePersistenceManager(this));
        container.register(IEventManager.class, EventManager.getInstance());
        container.register(Context.class, this);
        container.register(IDeck.class, new Deck());

        // Logs uncaught exceptions from any thread with their stack trace, then hands them on to
        // the previously set default handler, which ends the process.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {

                StringWriter sw = new StringWriter();
                // Printing the trace into a StringWriter turns it into text the file logger can
                // record.
                ex.printStackTrace(new PrintWriter(sw));
                logger.error("Uncaught exception: "+sw.toString());
                // With no earlier handler, the exception is only logged.
                if (previousHandler != null)
                    previousHandler.uncaughtException(thread, ex);
            }
        });

        logger.info("-----------------------------------------------Done Setting up Application-----------------------------------------");
    }

}
