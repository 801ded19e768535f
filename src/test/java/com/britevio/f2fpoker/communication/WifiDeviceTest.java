package com.britevio.f2fpoker.communication;

import static org.junit.Assert.assertEquals;

import com.britevio.f2fpoker.AppTest;

import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiDeviceTest extends AppTest {

    /**
     * Reads one serialized DeviceMessage; each new ObjectInputStream reads a stream header first,
     * so this suits one message per connection.
     */
    private static DeviceMessage read(Socket connection) throws Exception {
        return (DeviceMessage) new ObjectInputStream(connection.getInputStream()).readObject();
    }

    @Test
    public void aConnectionClosedWithoutAcknowledgementIsNotUsedAgain() throws Exception {
        // Port 49153 is the one the device connects to, since it is built with only a name and an
        // address; the 5-second timeout makes accept throw instead of hanging.
        try (ServerSocket host = new ServerSocket(49153)) {
            host.setSoTimeout(5000);
            WifiDevice device = new WifiDevice("Host", "127.0.0.1");
            DeviceMessage answer = new DeviceMessage(MessageType.CONFIRMATION, "Guest", null);
            device.sendMessage(answer);
            // the host takes the answer and closes the connection without acknowledging it
            Socket first = host.accept();
            read(first);
            first.close();

            // sent again, as Retry does, it goes over a new connection
            device.sendMessage(answer);
            try (Socket second = host.accept()) {
                assertEquals(MessageType.CONFIRMATION, read(second).getType());
            }
        }
    }

    @Test
    public void bytesSentWhileTheHostWasAwayReachItOnceItIsBack() throws Exception {
        WifiDevice device = new WifiDevice("Host", "127.0.0.1");
        // Sent while nothing listens on the port.
        device.sendMessage(new byte[] {1});
        try (ServerSocket host = new ServerSocket(49153)) {
            host.setSoTimeout(5000);
            device.sendMessage(new byte[] {7});
            try (Socket connection = host.accept()) {
                assertEquals(7, connection.getInputStream().read());
            }
        }
    }
}
