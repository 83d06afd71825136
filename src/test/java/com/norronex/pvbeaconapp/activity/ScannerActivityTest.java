/*
 * Opens ScannerActivity with two attached FakeBoards that differ in name, RSSI, family and
 * example, then checks list rows, sorting, clicks, the scan timeout and filtering. setUp builds
 * the boards, and scan opens the screen with a filter extra and makes both boards advertise. row
 * idles briefly before fetching a row's view, and opened pops the next started activity. Each test
 * gets fresh boards and a fresh activity.
 */
package com.norronex.pvbeaconapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norronex.blesdk.constants.NorronexExample;
import com.norronex.blesdk.constants.NorronexFamily;
import com.norronex.boardstub.FakeBoard;
import com.norronex.pvbeaconapp.R;
import com.norronex.pvbeaconapp.helper.SettingPrefHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The scanner screen with two boards of the stand-in advertising. */
@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
    private FakeBoard mSensor;
    private FakeBoard mBlinky;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mSensor = new FakeBoard("PV Sensor", "C0:FF:EE:00:00:01").withFamily(NorronexFamily.ATM32XX)
                .withExample(NorronexExample.PVB_SENSOR);
        // The sensor is stronger than Blinky (-40 against -70 dBm), which the RSSI sort and the
        // threshold test rely on.
        mSensor.setRssi(-40);
        mSensor.attach();
        mBlinky = new FakeBoard("Blinky", "C0:FF:EE:00:00:02").withFamily(NorronexFamily.ATM33XX)
                .withExample(NorronexExample.BLINKY);
        mBlinky.setRssi(-70);
        mBlinky.attach();
    }

    // Opens the scanner as its callers do; each board advertises a second time, so it is listed.
    private ScannerActivity scan(String filter) {
        // "ActivityScanFilter" carries either "EXTRA_NO" or an example's enum name, as the splash
        // and product screens pass it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScannerActivity.class)
                .putExtra("ActivityScanFilter", filter);
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
        mSensor.advertise();
        mBlinky.advertise();
        FakeBoard.idleFor(20);
        return activity;
    }

    private static View row(ScannerActivity activity, int position) {
        // Idling first lets pending list updates lay out; findViewHolderForAdapterPosition returns
        // null for a position not laid out, which would throw here.
        FakeBoard.idleFor(20);
        return ((RecyclerView) activity.findViewById(R.id.scanList)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String opened(ScannerActivity activity) {
        // Each call consumes one recorded intent; with nothing started the next line throws
        // NullPointerException.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        BluetoothDevice device = intent.getParcelableExtra("device");
        // getShortClassName drops the package prefix, giving e.g.
        // ".activity.FeatureSelectionActivity", then the device address when a device extra is
        // present.
        return intent.getComponent().getShortClassName() + (device == null ? "" : " " + device.getAddress());
    }

    @Test
    public void listsSortsAndOpensBoardsAndStopsAfterThePeriod() {
        ScannerActivity activity = scan("EXTRA_NO");
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.scanList)).getAdapter().getItemCount());
        // "Blinky" sorts before "PV Sensor", so it is row 0 in the default order.
        View blinky = row(activity, 0);   // by name, ascending
        assertEquals("Blinky|Address: C0:FF:EE:00:00:02|RSSI:-70|100 ms|Device Type: LE-Only|ATM33xx|Blinky",
                String.join("|", text(blinky, R.id.device_name), text(blinky, R.id.device_address),
                        text(blinky, R.id.device_rssi), text(blinky, R.id.device_discoveredPeriod),
                        text(blinky, R.id.device_type), text(blinky, R.id.part_num), text(blinky, R.id.app_type)));
        // -70 dBm is expected to map to the 50 % signal icon.
        assertEquals(R.drawable.ic_signal_50_percentl, shadowOf(((ImageView) blinky.findViewById(R.id.deviceRssiIcon))
                .getDrawable()).getCreatedFromResId());
        // Only the start of the scan-record hex is compared.
        assertTrue(text(blinky, R.id.device_scanrecord).startsWith("02 01 06 07 09 42 6C 69 6E 6B 79 06 FF 24 0A"));

        // Switching to RSSI and then descending puts the -40 dBm sensor first.
        shadowOf(activity).clickMenuItem(R.id.menu_sort_rssi);
        shadowOf(activity).clickMenuItem(R.id.menu_sort_descending);
        View sensor = row(activity, 0);
        assertEquals("PV Sensor|ATM32xx|PVB Sensor", String.join("|", text(sensor, R.id.device_name),
                text(sensor, R.id.part_num), text(sensor, R.id.app_type)));
        // A row click, its monitor button and the other row's connect button each start one
        // activity carrying that board's device.
        sensor.performClick();
        assertEquals(".activity.FeatureSelectionActivity C0:FF:EE:00:00:01", opened(activity));
        sensor.findViewById(R.id.btnItemMonitor).performClick();
        assertEquals(".activity.DeviceMonitorActivity C0:FF:EE:00:00:01", opened(activity));
        // After the sort, row 1 is Blinky.
        row(activity, 1).findViewById(R.id.btnItemConnect).performClick();
        assertEquals(".activity.FeatureSelectionActivity C0:FF:EE:00:00:02", opened(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_paired_devices);
        assertEquals(".activity.PairedDeviceActivity", opened(activity));

        // the scan period setting defaults to 30 s
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // The stop must fall in the last second: one active scan after 29 more seconds, none after
        // one more, and the scan item shown again so a user can restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(1, shadowOf(scanner).getActiveScans().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_scan).isVisible());
    }

    @Test
    public void hidesOtherExamplesAndRowsUnderTheRssiThresholdAtOnce() {
        ScannerActivity activity = scan("PVB_SENSOR");
        // Hidden rows stay in the adapter with GONE visibility, so positions keep name order: 0 is
        // Blinky, 1 the sensor.
        assertEquals(View.GONE, row(activity, 0).getVisibility());   // Blinky: another example
        assertEquals(View.VISIBLE, row(activity, 1).getVisibility());
        String key = SettingPrefHelper.getKeyScanRssiThrd();
        // The threshold is saved as a string, and rows are expected to update on the change
        // without any new advertisement.
        SettingPrefHelper.getPref().edit().putString(key, "-30").apply();
        assertEquals(View.GONE, row(activity, 1).getVisibility());   // PV Sensor at -40 dBm
        SettingPrefHelper.getPref().edit().putString(key, "-40").apply();
        // A threshold equal to the board's RSSI keeps it visible, so the bound is inclusive;
        // Blinky stays hidden by the example filter.
        assertEquals(View.VISIBLE, row(activity, 1).getVisibility());
        assertEquals(View.GONE, row(activity, 0).getVisibility());
    }
}
