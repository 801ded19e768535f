package com.britevio.f2fpoker.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.britevio.f2fpoker.AppTest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest extends AppTest {

    private final ExecutorService waiters = Executors.newFixedThreadPool(2);

    /** A request to a device that takes it and does not answer by itself; the test answers. */
    private Future<Object> ask(DeviceMessage request) {
        return waiters.submit(() -> deviceManager().sendMessageForResult("Bob", request));
    }

    @Test
    public void eachAnswerReachesTheRequestItAnswers() throws Exception {
        DeviceMessage first = new DeviceMessage(MessageType.GAME_ACT, null, null);
        DeviceMessage second = new DeviceMessage(MessageType.GAME_ACT, null, null);
        Future<Object> firstResult = ask(first);
        Future<Object> secondResult = ask(second);
        // both wait before the answers come
        Thread.sleep(500);
        DeviceManager manager = (DeviceManager) deviceManager();
        manager.messageReceived(new DeviceMessage(MessageType.CONFIRMATION, "Bob", second.getId(), "second"));
        manager.messageReceived(new DeviceMessage(MessageType.CONFIRMATION, "Bob", first.getId(), "first"));
        assertEquals("first", firstResult.get(5, TimeUnit.SECONDS));
        assertEquals("second", secondResult.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void releasingTheRequestsEndsEveryWait() throws Exception {
        Future<Object> firstResult = ask(new DeviceMessage(MessageType.GAME_ACT, null, null));
        Future<Object> secondResult = ask(new DeviceMessage(MessageType.GAME_ACT, null, null));
        Thread.sleep(500);
        deviceManager().releaseAllCurrentRequests();
        assertNull(firstResult.get(5, TimeUnit.SECONDS));
        assertNull(secondResult.get(5, TimeUnit.SECONDS));
    }
}
