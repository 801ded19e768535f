/*
 * Checks how sendMessageForResult pairs waiting requests with CONFIRMATION answers that arrive
 * through messageReceived, matching each answer by the request id rather than by arrival order.
 * Also checks what releaseAllCurrentRequests and a thread interrupt do to requests still waiting.
 */
package com.britevio.f2fpoker.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

    /**
     * Two threads, so two requests can block at the same time.
     */
    private final ExecutorService waiters = Executors.newFixedThreadPool(2);

    /** A request to a device that takes it and does not answer by itself; the test answers. */
    private Future<Object> ask(DeviceMessage request) {
        // sendMessageForResult blocks until its answer comes, so it runs on a pool thread and the
        // test holds a Future for it.
        return waiters.submit(() -> deviceManager().sendMessageForResult("Bob", request));
    }

    /**
     * The answers arrive in reverse order; each must still end the request whose id it carries.
     */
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
    public void aReleasedRequestEndsWithItsAnswerOrWhenItsThreadIsInterrupted() throws Exception {
        DeviceMessage answered = new DeviceMessage(MessageType.GAME_ACT, null, null);
        Future<Object> answeredResult = ask(answered);
        // A one-cell array lets the lambda store its result; it starts as "waiting", so the null
        // checked at the end must be one the call returned.
        Object[] interruptedResult = {"waiting"};
        Thread interrupted = new Thread(() -> interruptedResult[0] = deviceManager().sendMessageForResult("Bob",
                new DeviceMessage(MessageType.GAME_ACT, null, null)));
        interrupted.start();
        Thread.sleep(500);
        // a pause releases the requests, and they stay open for the answers after the resume
        deviceManager().releaseAllCurrentRequests();
        Thread.sleep(500);
        // Half a second after the release neither request has ended, so releasing does not end a
        // wait.
        assertFalse(answeredResult.isDone());
        assertTrue(interrupted.isAlive());
        ((DeviceManager) deviceManager()).messageReceived(new DeviceMessage(MessageType.CONFIRMATION, "Bob", answered.getId(), "answer"));
        assertEquals("answer", answeredResult.get(5, TimeUnit.SECONDS));
        // leaving the game interrupts the table's thread, which gives its request up
        interrupted.interrupt();
        interrupted.join(5000);
        assertFalse(interrupted.isAlive());
        // An interrupted request returns null.
        assertNull(interruptedResult[0]);
    }

    @Test
    public void aRequestReleasedBeforeItWaitsStillEndsWithItsAnswer() throws Exception {
        DeviceMessage request = new DeviceMessage(MessageType.GAME_ACT, null, null);
        Future<Object> result;
        // the asking thread takes the request's lock before its first check, so it is released before it waits
        synchronized (request) {
            result = ask(request);
            Thread.sleep(500);
            deviceManager().releaseAllCurrentRequests();
        }
        Thread.sleep(500);
        // Released while the asker was still blocked on the request's lock, the request must still
        // be waiting, not ended.
        assertFalse(result.isDone());
        ((DeviceManager) deviceManager()).messageReceived(new DeviceMessage(MessageType.CONFIRMATION, "Bob", request.getId(), "answer"));
        assertEquals("answer", result.get(5, TimeUnit.SECONDS));
    }
}
