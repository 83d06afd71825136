/*
 * Drives the app's connection screens under Robolectric against FakeBoard instances: feature
 * selection showing buttons per discovered service, the Blinky screen's LED switches, the
 * bonded-device list and the repeated connect-and-close test screen. Each test attaches boards,
 * builds the activity with the board's device in the "device" extra, lets time pass with
 * FakeBoard.idleFor, then checks views, toasts and what the board recorded. Before each test,
 * bluetoothOn grants Bluetooth and location permissions and enables the adapter.
 */
package com.norronex.pvbeaconapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norronex.blesdk.constants.NorronexGattUUID;
import com.norronex.boardstub.FakeBoard;
import com.norronex.pvbeaconapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {

    @Before
    public void bluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Puts the device under the key "device", the same key the paired-device list puts on the
     * intent it starts.
     */
    private static Intent withDevice(BluetoothDevice device) {
        return new Intent().putExtra("device", device);
    }

    private static int visibility(FeatureSelectionActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void featureSelectionShowsTheButtonsOfTheBoardsServices() {
        FakeBoard board = new FakeBoard("EVK", "C0:FF:EE:00:00:01")
                .withServices(NorronexGattUUID.NORRONEX_ATCMD_SERVIE, NorronexGattUUID.ECHO_SERVICE).attach();
        FakeBoard plain = new FakeBoard("Plain", "C0:FF:EE:00:00:02").attach();

        // Both screens are built before any idling, so both connections and service discoveries
        // run within the same 500 ms.
        FeatureSelectionActivity activity = Robolectric.buildActivity(FeatureSelectionActivity.class,
                withDevice(board.getDevice())).setup().get();
        FeatureSelectionActivity none = Robolectric.buildActivity(FeatureSelectionActivity.class,
                withDevice(plain.getDevice())).setup().get();
        FakeBoard.idleFor(500);

        assertTrue(board.isConnected() && plain.isConnected());
        assertEquals("Service Discovered:", ((TextView) activity.findViewById(R.id.connection_state)).getText().toString());
        // The board offering the AT command and echo services shows the config and Blinky buttons;
        // OTA stays hidden because no such service was added.
        assertEquals(View.VISIBLE, visibility(activity, R.id.btnConfigAt));
        assertEquals(View.VISIBLE, visibility(activity, R.id.btnBlinky));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.btnOta));
        // A board with no services gets this message and keeps all three buttons hidden.
        assertEquals("No supported services found.",
                ((TextView) none.findViewById(R.id.connection_state)).getText().toString());
        for (int id : new int[]{R.id.btnConfigAt, R.id.btnOta, R.id.btnBlinky}) {
            assertEquals(View.INVISIBLE, visibility(none, id));
        }
    }

    @Test
    public void blinkySwitchesLedsByEchoAndToastsTheBoardsEcho() {
        FakeBoard board = new FakeBoard("Blinky", "C0:FF:EE:00:00:03").withServices(NorronexGattUUID.ECHO_SERVICE).attach();
        BlinkyActivity activity = Robolectric.buildActivity(BlinkyActivity.class, withDevice(board.getDevice())).setup().get();
        FakeBoard.idleFor(1000);

        Switch led0 = activity.findViewById(R.id.switchLed0);
        Switch led1 = activity.findViewById(R.id.switchLed1);
        // After connecting, the screen turns both LEDs on by writing "led0 on" then "led1 on" to
        // the echo service, and the toast shows the last echo.
        assertTrue(led0.isChecked() && led1.isChecked());
        assertEquals(Arrays.asList("led0 on", "led1 on"), board.getEchoWrites());
        assertEquals("led1 on", ShadowToast.getTextOfLatestToast());

        // Turning LED 1 off is the third echo write, and its echo becomes the newest toast.
        led1.performClick();
        FakeBoard.idleFor(100);
        assertEquals("led1 off", board.getEchoWrites().get(2));
        assertEquals("led1 off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pairedDevicesListsBondedBoardsAndOpensFeatureSelection() {
        FakeBoard bonded = new FakeBoard("Bonded", "C0:FF:EE:00:00:04").attach();
        bonded.bond();
        // This board is attached but not bonded, so the list must leave it out and hold just one
        // row.
        new FakeBoard("Stranger", "C0:FF:EE:00:00:05").attach();

        PairedDeviceActivity activity = Robolectric.buildActivity(PairedDeviceActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.pairedList);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Bonded", ((TextView) row.findViewById(R.id.device_name)).getText().toString());

        // A row click must start feature selection with the bonded device in the "device" extra.
        row.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeatureSelectionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(bonded.getDevice(), started.getParcelableExtra("device"));
    }

    @Test
    public void gattConnectTestCyclesConnectAndCloseToTheFixedAddress() throws InterruptedException {
        // The board uses 11:22:33:44:55:66 because the screen connects to that fixed address, not
        // to one passed in.
        FakeBoard board = new FakeBoard("Target", "11:22:33:44:55:66").attach();
        ActivityController<GattConnectTest> controller = Robolectric.buildActivity(GattConnectTest.class).setup();
        GattConnectTest activity = controller.get();

        activity.findViewById(R.id.btnFakeConnect).performClick();
        // The click only schedules the first connection 400 ms ahead, so nothing has connected
        // yet.
        assertEquals(0, board.getConnectCount());   // queued, 400 ms ahead
        FakeBoard.idleFor(400);
        // The cycles run on the screen's own "GattTest" looper thread, so the test polls in real
        // time, up to 5 s, until two closes are seen.
        long end = System.currentTimeMillis() + 5000;
        while (board.getCloseCount() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Connects must be at least as many as closes.
        assertTrue(board.getCloseCount() >= 2 && board.getConnectCount() >= board.getCloseCount());

        // the queued cycles would go on for minutes: leaving the screen ends its looper thread
        controller.destroy();
        // Every looper thread named GattTest is joined for up to 5 s and must then be dead, since
        // destroying the screen is what ends it.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("GattTest")) {
                looper.getThread().join(5000);
                assertFalse(looper.getThread().isAlive());
            }
        }
    }
}
