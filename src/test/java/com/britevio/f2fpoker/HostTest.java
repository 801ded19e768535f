/*
 * Drives the host side of the app under Robolectric, clicking real screens and checking the
 * preferences, dialogs, started intents and device manager they leave behind. Most tests start
 * from openLobby, which goes from the start screen through the settings and connection check to
 * the lobby. OtherDevice instances then act as remote players sending messages to the host.
 * Because listening and message handling finish asynchronously, each step that needs a network
 * effect waits on a named condition before asserting. The tests share app state through prefs()
 * and deviceManager().
 */
package com.britevio.f2fpoker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;

import com.britevio.f2fpoker.communication.DeviceInfo;
import com.britevio.f2fpoker.communication.DeviceMessage;
import com.britevio.f2fpoker.communication.MessageType;
import com.britevio.f2fpoker.core.JetonValueHelper;
import com.britevio.f2fpoker.core.MetaHelper;
import com.britevio.f2fpoker.core.NetworkHelper;
import com.britevio.f2fpoker2.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HostTest extends AppTest {

    /** The host's path up to the lobby, as the app takes it. */
    private CreateActivity openLobby() throws Exception {
        joinWifi("Table");
        StartActivity start = startScreen("Host");
        start.btn_createTable.performClick();
        // Creating the table sets listening off asynchronously, so the test waits for it before
        // taking the next started activity; the next screens assume a host that is already
        // accepting players.
        waitFor("listening", HostTest::listening);
        GameSettingsActivity settings = openNext(start, GameSettingsActivity_.class);
        settings.findViewById(R.id.gsContinueButton).performClick();
        ConnectionSelectionActivity check = openNext(settings, ConnectionSelectionActivity_.class);
        check.findViewById(R.id.csContinueButton).performClick();
        return openNext(check, CreateActivity_.class);
    }

    /**
     * Sends a connection request with the given name and loopback address, then returns only once
     * that name shows in the lobby list, so callers can rely on the list order matching the join
     * order.
     */
    private static OtherDevice join(CreateActivity lobby, String name) throws Exception {
        OtherDevice device = new OtherDevice(name);
        device.send(MessageType.CONNECTION_REQUEST, new DeviceInfo(null, name, "127.0.0.1", null));
        waitFor(name + " listed", () -> lobbyNames(lobby).contains(name));
        return device;
    }

    /**
     * Clicks the row the adapter builds for that position, which makes it the lobby's selected
     * player for the move and remove buttons.
     */
    private static void select(CreateActivity lobby, int position) {
        lobby.clientListView.performItemClick(
                lobby.clientListView.getAdapter().getView(position, null, lobby.clientListView), position, 0);
    }

    /**
     * Reads the names straight from the adapter, so the order checked is the order shown on
     * screen.
     */
    private static java.util.List<String> lobbyNames(CreateActivity lobby) {
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (int i = 0; i < lobby.clientListView.getAdapter().getCount(); i++)
            names.add((String) lobby.clientListView.getAdapter().getItem(i));
        return names;
    }

    @Test
    public void createWithANicknameSavesItListensAndOpensTheSettings() throws Exception {
        // GameRunning is preset to true so the assertion below shows that creating a table resets
        // it to false.
        prefs().edit().putBoolean("GameRunning", true).commit();
        StartActivity start = startScreen("Host");
        start.btn_createTable.performClick();

        assertEquals("Host", prefs().getString("NickName", null));
        assertFalse(prefs().getBoolean("GameRunning", true));
        assertEquals("Host", deviceManager().getCurrentDeviceName());
        waitFor("listening", HostTest::listening);
        assertEquals(GameSettingsActivity_.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createWithoutANicknameShowsTheErrorOnly() {
        // An empty nickname must stop everything: no saved name, no next screen and no listening
        // socket.
        StartActivity start = startScreen("");
        start.btn_createTable.performClick();

        assertEquals(text(R.string.msg_no_nickname), latestDialogMessage());
        assertNull(shadowOf(start).getNextStartedActivity());
        assertNull(prefs().getString("NickName", null));
        assertFalse(listening());
    }

    @Test
    public void settingsWalkTheBlindsAndStoreBlindAndStartMoney() {
        GameSettingsActivity settings = Robolectric.buildActivity(GameSettingsActivity_.class).setup().get();
        // The blind values run from 5 to 50000; the slider is 1-based, so its max equals the
        // number of values and its last step is 50000.
        java.util.List<Integer> blinds = JetonValueHelper.getValuesBetween(5, 50000, 0);
        assertEquals(1, settings.smallBlindSlider.getMin());
        assertEquals(blinds.size(), settings.smallBlindSlider.getMax());
        assertEquals(50000, (int) blinds.get(blinds.size() - 1));

        // Slider position 2 shows a blind of 10, and continuing stores that 10 under BigBlind.
        settings.smallBlindSlider.setValue(2);
        assertEquals(JetonValueHelper.provideValueText(10), settings.smallBlindTextView.getText().toString());
        // After the blind of 10 is picked, the start-money slider has a step width of 10 and shows
        // 1500.
        assertEquals(10, settings.startMoneySlider.getStepwidth());
        assertEquals(JetonValueHelper.provideValueText(1500), settings.startMoneyTextView.getText().toString());

        // Setting the start-money slider to 800 shows 1800, and continuing stores 1800 under
        // StartMoney.
        settings.startMoneySlider.setValue(800);
        assertEquals(JetonValueHelper.provideValueText(1800), settings.startMoneyTextView.getText().toString());
        settings.findViewById(R.id.gsContinueButton).performClick();
        assertEquals(10, prefs().getInt("BigBlind", 0));
        assertEquals(1800, prefs().getInt("StartMoney", 0));
        assertEquals(ConnectionSelectionActivity_.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectionCheckShowsWifiOpensSettingsAndContinuesOnlyWithANetwork() {
        // With Wi-Fi joined, the check shows Wi-Fi active with its name, hotspot inactive and the
        // hotspot name hidden.
        joinWifi("Table");
        ActivityController<ConnectionSelectionActivity_> controller = Robolectric.buildActivity(ConnectionSelectionActivity_.class).setup();
        ConnectionSelectionActivity check = controller.get();
        assertEquals(text(R.string.active), check.wifiStatusTV.getText().toString());
        assertEquals("Table", check.wifiNameTV.getText().toString());
        assertEquals(text(R.string.inactive), check.hotspotStatusTV.getText().toString());
        assertEquals(View.GONE, check.hotspotNameTV.getVisibility());

        check.findViewById(R.id.csWifiButton).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(check).getNextStartedActivity().getAction());
        check.findViewById(R.id.csHotspotButton).performClick();
        // The hotspot button opens the system tethering settings by class name rather than by an
        // action.
        assertEquals("com.android.settings.TetherSettings",
                shadowOf(check).getNextStartedActivity().getComponent().getClassName());
        check.findViewById(R.id.csContinueButton).performClick();
        assertEquals(CreateActivity_.class.getName(),
                shadowOf(check).getNextStartedActivity().getComponent().getClassName());

        // Turning Wi-Fi off must block continuing: an error dialog shows and no activity starts.
        check.getSystemService(android.net.wifi.WifiManager.class).setWifiEnabled(false);
        assertEquals(NetworkHelper.CONNECTION_STATE.DISABLED, NetworkHelper.getWifiApState(check));
        check.findViewById(R.id.csContinueButton).performClick();
        assertEquals(text(R.string.error_wifi_disabled), latestDialogMessage());
        assertNull(shadowOf(check).getNextStartedActivity());

        // closed, the screen no longer follows the network's state
        controller.pause().stop().destroy();
        // Once the screen is destroyed, no receiver is left registered for Wi-Fi state changes.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)).isEmpty());
    }

    @Test
    public void lobbyShowsTheJoinCodeAndListsThePlayersWhoAsk() throws Exception {
        CreateActivity lobby = openLobby();
        assertEquals(String.format(text(R.string.networkNameText), "Table"), lobby.networkNameTv.getText().toString());
        // The QR image is decoded back to text with ZXing and split as a query, so the test checks
        // the payload a joining device would scan.
        Bitmap code = ((BitmapDrawable) lobby.barcodeImageView.getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        Map<String, String> values = NetworkHelper.splitQuery(scanned);
        assertEquals("" + MetaHelper.getVersionCode(lobby), values.get("version"));
        assertEquals("Host", values.get("deviceName"));
        // The IP in the code comes from NetworkHelper.getIPAddress(true), the same call the test
        // compares against.
        assertEquals(NetworkHelper.getIPAddress(true), values.get("ip"));
        assertEquals("Table", values.get("ssid"));

        OtherDevice bob = join(lobby, "Bob");
        // Joining is answered by exactly one confirmation, and only then is Bob a connected
        // device.
        waitFor("confirmation", () -> bob.count(MessageType.CONFIRMATION) == 1);
        assertEquals(Arrays.asList("Bob"), deviceManager().getConnectedDeviceNames());

        // a ping is answered under its own id
        DeviceMessage ping = bob.send(MessageType.PING, null);
        // A second confirmation answers the ping, and its id must equal the ping's id so the
        // sender can match it.
        waitFor("ping answered", () -> bob.count(MessageType.CONFIRMATION) == 2);
        assertEquals(ping.getId(), bob.last(MessageType.CONFIRMATION).getId());

        // the host's own name is taken: that player is kicked, not listed
        OtherDevice namesake = new OtherDevice("Host");
        // The request uses the host's own name; the wait reads the KICKED count through bob's
        // handle, and the list still shows only Bob.
        namesake.send(MessageType.CONNECTION_REQUEST, new DeviceInfo(null, "Host", "127.0.0.1", null));
        waitFor("kick", () -> bob.count(MessageType.KICKED) == 1);
        assertEquals(Arrays.asList("Bob"), lobbyNames(lobby));

        // LEFT_GAME removes Bob both from the lobby list and from the device manager.
        bob.send(MessageType.LEFT_GAME, null);
        waitFor("Bob gone", () -> lobbyNames(lobby).isEmpty());
        assertTrue(deviceManager().getConnectedDeviceNames().isEmpty());
    }

    @Test
    public void lobbyMovesRemovesAndOnBackKicksPlayers() throws Exception {
        CreateActivity lobby = openLobby();
        OtherDevice bob = join(lobby, "Bob");
        OtherDevice cy = join(lobby, "Cy");
        join(lobby, "Di");

        // Di at position 2 moves up to 1 and stays selected; the first down moves her back to 2,
        // and the second down at the end of the list changes nothing.
        select(lobby, 2);
        lobby.findViewById(R.id.crUpButton).performClick();
        assertEquals(Arrays.asList("Bob", "Di", "Cy"), lobbyNames(lobby));
        lobby.findViewById(R.id.crDownButton).performClick();
        lobby.findViewById(R.id.crDownButton).performClick();
        assertEquals(Arrays.asList("Bob", "Cy", "Di"), lobbyNames(lobby));

        // Remove asks first
        lobby.findViewById(R.id.crRemoveButton).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(text(R.string.dlg_removeplayer_message), "Di"), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The kick is observed through bob's count, and Di is then gone from both the list and the
        // connected devices.
        waitFor("kick", () -> bob.count(MessageType.KICKED) == 1);
        assertEquals(Arrays.asList("Bob", "Cy"), lobbyNames(lobby));
        assertEquals(Arrays.asList("Bob", "Cy"), deviceManager().getConnectedDeviceNames());

        // the selected player leaves: down then moves no one
        select(lobby, 1);
        // Cy, the selected row, leaves; afterwards down has no player to move, and Bob stays
        // alone.
        cy.send(MessageType.LEFT_GAME, null);
        waitFor("Cy gone", () -> lobbyNames(lobby).equals(Arrays.asList("Bob")));
        lobby.findViewById(R.id.crDownButton).performClick();
        assertEquals(Arrays.asList("Bob"), lobbyNames(lobby));

        // Leaving the lobby with back kicks every remaining player, which raises the KICKED count
        // to 2 and empties the list.
        lobby.onBackPressed();
        waitFor("everyone kicked", () -> bob.count(MessageType.KICKED) == 2);
        assertTrue(lobbyNames(lobby).isEmpty());
    }

    @Test
    public void aMessageCarryingAnotherKindOfObjectIsRefused() throws Exception {
        // Only the message layer is started here, without any screen, so the test covers message
        // handling alone.
        messageManager().startListening();
        waitFor("listening", HostTest::listening);
        OtherDevice bob = new OtherDevice("Bob");
        // A TEXT message carrying a File is sent before a valid String one.
        bob.send(MessageType.TEXT, new File("table"));
        bob.send(MessageType.TEXT, "hello");
        waitFor("hello", () -> bob.count(MessageType.TEXT) > 0);
        // The pause gives a second TEXT time to arrive; the count staying at 1, with content
        // "hello", shows the File-carrying message produced none.
        Thread.sleep(200);
        assertEquals(1, bob.count(MessageType.TEXT));
        assertEquals("hello", bob.last(MessageType.TEXT).getContent());
    }

    @Test
    public void startNeedsAPlayerThenSendsStartGameAndOpensTheGame() throws Exception {
        CreateActivity lobby = openLobby();
        // With no players the start is refused with a dialog and no game screen opens.
        lobby.findViewById(R.id.start_game_button).performClick();
        assertEquals(text(R.string.msg_not_enough_players), latestDialogMessage());
        assertNull(shadowOf(lobby).getNextStartedActivity());

        OtherDevice bob = join(lobby, "Bob");
        join(lobby, "Cy");
        // Cy at position 1 is moved up, so the order becomes Cy then Bob.
        select(lobby, 1);
        lobby.findViewById(R.id.crUpButton).performClick();
        lobby.findViewById(R.id.start_game_button).performClick();

        // START_GAME is counted twice through bob's handle, once for each of the two players.
        waitFor("start game", () -> bob.count(MessageType.START_GAME) == 2);
        // The client set is stored in lobby order, each name followed by a semicolon, and the same
        // order is passed to the game as the Clients extra.
        assertEquals("Cy;Bob;", prefs().getString("ClientSet", null));
        Intent game = shadowOf(lobby).getNextStartedActivity();
        assertEquals(GameActivity_.class.getName(), game.getComponent().getClassName());
        assertArrayEquals(new String[] {"Cy", "Bob"}, game.getStringArrayExtra("Clients"));
        // The lobby finishes with result code 42, and the device manager can then be restored.
        assertEquals(42, shadowOf(lobby).getResultCode());
        assertTrue(lobby.isFinishing());
        assertTrue(deviceManager().restore());
    }
}
