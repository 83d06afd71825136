/*
 * Exercises the AT command console screen against a FakeBoard that offers the AT command service.
 * The tests cover sending picked and typed commands, refusing bad input, exporting and reloading
 * the command list through the document picker, clearing the log, the connection menu with
 * automatic MTU requests, and the checks on AT+ADVDATA payloads. Commands come from
 * ATCommandLoader entries loaded from an XML resource before the screen opens. The helpers
 * console, send, pick and log open the screen, press send, answer a picker request and read the
 * log rows, each idling so the board's replies arrive before the next check.
 */
package com.norronex.pvbeaconapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norronex.blesdk.constants.NorronexGattUUID;
import com.norronex.blesdk.pvbeacon.xml.ATCommandLoader;
import com.norronex.boardstub.FakeBoard;
import com.norronex.pvbeaconapp.R;
import com.norronex.pvbeaconapp.fragment.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")   // room for the whole log
public class DeviceConfigActivityTest {
    /**
     * The Robolectric application, used for permissions, preferences, strings and intents.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * A new board is built in setUp, so each test sees only the commands it sent itself.
     */
    private FakeBoard mBoard;

    @Before
    public void setUp() {
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mBoard = new FakeBoard("AT Board", "C0:FF:EE:00:00:05")
                .withServices(NorronexGattUUID.NORRONEX_ATCMD_SERVIE).attach();
    }

    @Test
    public void consoleSendsPickedCommandsExportsLoadsAndClears() throws Exception {
        ATCommandLoader.Inst(mApp).loadDefaultEntries("at_command_rf_source_entry.xml");   // to be replaced
        Intent select = new Intent(mApp, FeatureSelectionActivity.class).putExtra("device", mBoard.getDevice());
        // The console is reached the app's way: feature selection connects, and its config button
        // builds the intent that starts the console.
        ActivityController<FeatureSelectionActivity> features = Robolectric.buildActivity(FeatureSelectionActivity.class, select).setup();
        FakeBoard.idleFor(400);
        View config = features.get().findViewById(R.id.btnConfigAt);
        assertEquals(View.VISIBLE, config.getVisibility());
        // Entry 1 is TX power, which the selections below rely on.
        assertEquals("TX power", ATCommandLoader.Inst().getDescs().get(1));

        config.performClick();
        Intent next = shadowOf(features.get()).getNextStartedActivity();
        // Feature selection is paused and stopped, as it would be when the console covers it.
        features.pause().stop();
        DeviceConfigActivity a = Robolectric.buildActivity(DeviceConfigActivity.class, next).setup().get();
        FakeBoard.idleFor(400);
        assertEquals("Connected", ((TextView) a.findViewById(R.id.connection_state)).getText().toString());
        Spinner descs = a.findViewById(R.id.atcmdDescSpinner);
        Spinner params = a.findViewById(R.id.atcmdParamSpinner);
        EditText field = a.findViewById(R.id.editMessage);
        // The description spinner lists one item per loaded entry.
        assertEquals(ATCommandLoader.Inst().getDescs().size(), descs.getCount());

        // the first command comes up picked with its first choice: the unlock
        send(a);
        // Each selection is followed by idling so the spinner's listener can fill the field; entry
        // 1 with its choice at index 3 gives AT+TXPWR=252.
        descs.setSelection(1);
        FakeBoard.idleFor(50);
        params.setSelection(3);
        FakeBoard.idleFor(50);
        assertEquals("AT+TXPWR=252", field.getText().toString());
        send(a);
        assertEquals(Arrays.asList("AT+UNLOCK=atm1atm123", "AT+TXPWR=252"), mBoard.getAtCommands());
        // The log shows each sent command followed by the board's OK reply, so two sends make four
        // rows.
        assertEquals(Arrays.asList("AT+UNLOCK=atm1atm123", "OK", "AT+TXPWR=252", "OK"), log(a));

        field.setText("AT+ADVDATA=0");
        send(a);
        // AT+ADVDATA=0 is refused as invalid and an empty field as no input; neither reaches the
        // board, which still holds two commands.
        assertEquals("Invalid input!", ShadowToast.getTextOfLatestToast());
        field.setText("");
        send(a);
        assertEquals("No input!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, mBoard.getAtCommands().size());

        // export to a document the user creates, then load it back
        Uri doc = Uri.parse("content://docs/exported.xml");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Registering the Uri makes whatever the screen writes there land in saved, and the same
        // bytes are later served back as the file to load.
        shadowOf(a.getContentResolver()).registerOutputStream(doc, saved);
        a.findViewById(R.id.btnExportAtCmdConfig).performClick();
        pick(a, Intent.ACTION_CREATE_DOCUMENT, doc);
        assertTrue(saved.toString().contains("AT+TXPWR="));
        shadowOf(a.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(saved.toByteArray()));
        a.findViewById(R.id.btnLoadAtCmdConfig).performClick();
        pick(a, Intent.ACTION_OPEN_DOCUMENT, doc);
        assertEquals(3, descs.getCount());   // unlock, power and the empty send
        // Selecting the entry whose text is AT+TXPWR= must fill in 252, showing that the loaded
        // file kept the chosen parameter.
        for (int i = 0; i < descs.getCount(); i++) {
            if (descs.getItemAtPosition(i).equals("AT+TXPWR=")) {
                descs.setSelection(i);
            }
        }
        FakeBoard.idleFor(50);
        assertEquals("AT+TXPWR=252", field.getText().toString());

        // Clearing empties the log, so exporting the log then finds nothing and only shows a
        // toast.
        shadowOf(a).clickMenuItem(R.id.menu_clear_log);
        FakeBoard.idleFor(50);
        assertEquals(0, log(a).size());
        shadowOf(a).clickMenuItem(R.id.menu_export_log);
        assertEquals("No AT CMD send for logging", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuRaisesPriorityDisconnectsAndConnectsWithAutoMtu() {
        // Auto MTU and an MTU of 100 are stored before the screen opens, so its first connection
        // requests MTU 100.
        mApp.getSharedPreferences(SettingsFragment.PREFERENCES_NAME, 0).edit()
                .putBoolean(mApp.getString(R.string.key_conn_auto_request_mtu), true)
                .putString(mApp.getString(R.string.key_request_mtu), "100").commit();
        DeviceConfigActivity a = console();
        assertTrue(mtuChanged());
        ShadowActivity shadow = shadowOf(a);
        shadow.clickMenuItem(R.id.menu_reqHigh);
        List<BluetoothGatt> gatts = shadowOf(mBoard.getDevice()).getBluetoothGatts();
        // The priority is checked on the newest BluetoothGatt the device holds, the one made by
        // the screen's connection.
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadowOf(gatts.get(gatts.size() - 1)).getConnectionPriority());

        shadow.clickMenuItem(R.id.menu_disconnect);
        FakeBoard.idleFor(100);
        assertFalse(mBoard.isConnected());
        assertEquals("Disconnected", ((TextView) a.findViewById(R.id.connection_state)).getText().toString());
        // Once disconnected, a priority request is refused with a toast.
        shadow.clickMenuItem(R.id.menu_reqHigh);
        assertEquals("Connect a device first!", ShadowToast.getTextOfLatestToast());

        // Clearing the log first means a match found afterwards comes from the reconnection's MTU
        // exchange.
        ShadowLog.clear();
        shadow.clickMenuItem(R.id.menu_connect);
        FakeBoard.idleFor(400);
        assertTrue(mBoard.isConnected());
        assertEquals("Connected", ((TextView) a.findViewById(R.id.connection_state)).getText().toString());
        assertTrue(mtuChanged());
    }

    @Test
    public void advDataMustBeWholeHexBytesMatchingItsLengthByte() {
        ATCommandLoader.Inst(mApp).loadDefaultEntries("at_command_entry.xml");
        DeviceConfigActivity a = console();
        EditText field = a.findViewById(R.id.editMessage);
        // Refused inputs: no payload, an odd digit count, 03 claiming three bytes with one
        // following, 1F (31) with 31 bytes making 32 in all, and a 0x prefix.
        String[] refused = {"AT+ADVDATA=", "AT+ADVDATA=0", "AT+ADVDATA=0302", "AT+ADVDATA=1F" + "00".repeat(31),
                "AT+ADVDATA=0x00"};
        for (String text : refused) {
            // The toast is reset per case so an earlier one cannot pass the check, and the input
            // text serves as the failure message.
            ShadowToast.reset();
            field.setText(text);
            send(a);
            assertEquals(text, "Invalid input!", ShadowToast.getTextOfLatestToast());
        }
        // picked from the spinner, the field drops what is not hex; 31 bytes with the length byte pass
        ((Spinner) a.findViewById(R.id.atcmdDescSpinner)).setSelection(4);   // AT+ADVDATA=
        FakeBoard.idleFor(50);
        // The field strips the g from each 0g0, leaving 30 zero bytes behind the length byte 1E
        // (30), 31 bytes in all.
        field.setText("AT+ADVDATA=1E" + "0g0".repeat(30));
        send(a);
        // Only this command reached the board, so every refused input was held back.
        assertEquals(Arrays.asList("AT+ADVDATA=1E" + "00".repeat(30)), mBoard.getAtCommands());
    }

    /**
     * Opens the console straight from an intent carrying the board's device and waits 400 ms for
     * it to connect.
     */
    private DeviceConfigActivity console() {
        Intent intent = new Intent(mApp, DeviceConfigActivity.class).putExtra("device", mBoard.getDevice());
        DeviceConfigActivity a = Robolectric.buildActivity(DeviceConfigActivity.class, intent).setup().get();
        FakeBoard.idleFor(400);
        return a;
    }

    private static boolean mtuChanged() {
        // True once the log under tag DeviceDetailFragment holds exactly the line OnMtuChanged 100
        // 0.
        return ShadowLog.getLogsForTag("DeviceDetailFragment").stream().anyMatch(l -> l.msg.equals("OnMtuChanged 100 0"));
    }

    /**
     * Presses send, then waits 100 ms so the reply and any toast are in.
     */
    private static void send(Activity a) {
        a.findViewById(R.id.btnSendEditedMessage).performClick();
        FakeBoard.idleFor(100);
    }

    // the document picker the app started returns the file the user chose
    private static void pick(Activity a, String action, Uri doc) {
        // Takes the latest activity started for a result, checks it is the expected picker action,
        // and hands back RESULT_OK with the chosen Uri as data.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(doc));
        FakeBoard.idleFor(50);
    }

    private static List<String> log(Activity a) {
        // Reads only the rows the RecyclerView has laid out as children, so a log longer than the
        // screen would be cut short; the tall-screen qualifier leaves room for all rows.
        RecyclerView view = a.findViewById(R.id.messages_view);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            texts.add(((TextView) view.getChildAt(i).findViewById(R.id.message_body)).getText().toString());
        }
        return texts;
    }
}

