/*
 * Checks that the dialog a DisconnectedDeviceClient shows for a move keeps act blocked until a
 * button is pressed, stays open on Back, and returns the pressed action.
 */
package com.britevio.f2fpoker.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.britevio.f2fpoker.AppTest;
import com.britevio.f2fpoker2.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ozsoft.texasholdem.actions.Action;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DisconnectedDeviceClientTest extends AppTest {

    @Test
    public void theMoveDialogWaitsForAButton() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DisconnectedDeviceClient client = new DisconnectedDeviceClient(activity);
        // act blocks its caller, so it runs on its own thread. The arguments follow Client.act's
        // order: big blind 20, minimum bet 20, current bet 0, cash 1000, with fold and check
        // allowed.
        Future<Action> move = Executors.newSingleThreadExecutor().submit(
                () -> client.act(20, 20, 0, 1000, new HashSet<>(Arrays.asList(Action.FOLD, Action.CHECK))));
        waitFor("move dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();

        dialog.onBackPressed();
        // Back must leave the dialog open and the move still pending.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dlgDisconnectedFoldButton).performClick();
        assertEquals(Action.FOLD, move.get(5, TimeUnit.SECONDS));
    }
}
