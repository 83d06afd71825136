/*
 * Tests the sensor monitor and the cube demo screens. The monitor test walks from the scanner list
 * to the monitor for one sensor board, feeds it advertisements and a phone magnetic-field event,
 * and checks texts, charts, the axis image, the 3D rotation, the repeating filtered scan, the menu
 * and the connect button. The cube test sends a rotation vector and compares each surface view's
 * drawn matrix with SensorManager's own. drawnMatrix catches the matrix a renderer hands to GL,
 * and monitorScan picks the monitor's scan out of the active scans.
 */
package com.norronex.pvbeaconapp.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.norronex.blesdk.constants.NorronexExample;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class MonitorAndCubeTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The shadowed SensorManager through which the tests add sensors and send events.
     */
    private final SensorManager mSensors = mApp.getSystemService(SensorManager.class);

    @Before
    public void phone() {
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void monitorFollowsSensorBoard() {
        // A monitor period of "1" (one second) and non-stop monitoring are stored before any
        // screen opens.
        mApp.getSharedPreferences(SettingsFragment.PREFERENCES_NAME, 0).edit()
                .putString(mApp.getString(R.string.key_monitor_period), "1")
                .putBoolean(mApp.getString(R.string.key_non_stop_monitor), true).commit();
        // A magnetic field sensor is added so the monitor has one to listen to for its 3D view.
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(mSensors).addSensor(magnet);
        // The board advertises as a PVB_SENSOR board at 22 degrees and 40 %RH, the readings taken
        // when the scan starts.
        FakeBoard board = new FakeBoard("PV Sensor", "C0:FF:EE:00:00:07").withExample(NorronexExample.PVB_SENSOR);
        board.setTemperature(22f);
        board.setHumidity(40f);
        board.attach();

        // the scanner lists the board from its second advertisement; its monitor button opens the monitor
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        board.advertise();
        FakeBoard.idleFor(50);
        RecyclerView list = scanner.findViewById(R.id.scanList);
        // Measuring and laying out the list creates its view holders; without a layout,
        // findViewHolderForAdapterPosition finds none.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnItemMonitor).performClick();
        Intent intent = shadowOf(scanner).getNextStartedActivity();
        assertEquals(DeviceMonitorActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<DeviceMonitorActivity> controller = Robolectric.buildActivity(DeviceMonitorActivity.class, intent).setup();
        DeviceMonitorActivity monitor = controller.get();

        // the first reading came from the scan's start; two more with changed readings
        board.setRssi(-40);
        board.setTemperature(25f);
        board.setHumidity(55f);
        board.setAcceleration(100, -1000, 200);
        board.advertise();
        board.setTemperature(24f);
        board.setHumidity(50f);
        board.advertise();
        FakeBoard.idleFor(50);
        assertEquals("PV Sensor", text(monitor, R.id.device_name));
        assertEquals("Address: C0:FF:EE:00:00:07", text(monitor, R.id.device_address));
        // The RSSI text comes from the newest advertisement, set to -40.
        assertEquals("RSSI:-40", text(monitor, R.id.device_rssi));
        assertEquals("100 ms", text(monitor, R.id.device_discoveredPeriod));
        // The record starts with the flags structure 02 01 06, then 0A 09: a complete local name
        // of ten bytes, the type byte plus the nine characters of PV Sensor.
        assertTrue(text(monitor, R.id.device_scanrecord).startsWith("02 01 06 0A 09"));
        // Each chart holds three points, one from the scan start plus two advertisements, and ends
        // with the newest reading.
        assertChart(monitor, R.id.chartRssi, 3, -40f);
        assertChart(monitor, R.id.chartTemp, 3, 24f);
        assertChart(monitor, R.id.chartHumid, 3, 50f);
        LineChart temp = monitor.findViewById(R.id.chartTemp);
        LineChart humid = monitor.findViewById(R.id.chartHumid);
        assertEquals(12f, temp.getAxisLeft().getAxisMinimum(), 0.01f);
        assertEquals(35f, temp.getAxisLeft().getAxisMaximum(), 0.01f);
        assertEquals(30f, humid.getAxisLeft().getAxisMinimum(), 0.01f);
        assertEquals(65f, humid.getAxisLeft().getAxisMaximum(), 0.01f);
        // Accelerations arrive in thousandths of g, so 100, -1000 and 200 show as 0.10, -1.00 and
        // 0.20 g.
        assertEquals("X: 0.10 g", text(monitor, R.id.tvXGravity));
        assertEquals("Y: -1.00 g", text(monitor, R.id.tvYGravity));
        assertEquals("Z: 0.20 g", text(monitor, R.id.tvZGravity));
        ImageView axis = monitor.findViewById(R.id.sensorGravityAxis);
        // Y has the largest magnitude and is negative, and the image shown is the negative-Y axis.
        assertEquals(R.drawable.ic_my_axis_y_neg, shadowOf(axis.getDrawable()).getCreatedFromResId());

        // the 3D view: the phone's magnetic field with the board's gravity
        float[] field = {0f, 20f, -40f};
        shadowOf(mSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnet).setValues(field).build());
        float[] expected = new float[16];
        // The expected matrix combines the board's gravity in g with the phone's field;
        // getRotationMatrix returns false when it cannot build one, which this assert rules out.
        assertTrue(SensorManager.getRotationMatrix(expected, null, new float[]{0.1f, -1f, 0.2f}, field));
        assertArrayEquals(expected, drawnMatrix(monitor.mySimpleRender), 1e-6f);

        // non-stop monitoring: the scan ends after the 1 s monitor period and starts again
        ShadowBluetoothLeScanner.ScanParams scan = monitorScan();
        // Idling past the one-second period must yield a new filtered scan object rather than the
        // first one.
        FakeBoard.idleFor(1100);
        ShadowBluetoothLeScanner.ScanParams again = monitorScan();
        assertTrue(again != null && again != scan);

        // stop and scan from the menu
        shadowOf(monitor).clickMenuItem(R.id.menu_stop);
        // Stopping leaves no filtered scan; scanning again filters on this board's address.
        assertNull(monitorScan());
        shadowOf(monitor).clickMenuItem(R.id.menu_scan);
        assertEquals(board.getDevice().getAddress(), monitorScan().scanFilters().get(0).getDeviceAddress());

        // the connect button opens the AT console for this board
        monitor.findViewById(R.id.btnItemConnect).performClick();
        intent = shadowOf(monitor).getNextStartedActivity();
        assertEquals(DeviceConfigActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(board.getDevice(), intent.getParcelableExtra("device"));

        controller.destroy();
        // Destroying the screen must unregister it from the sensor manager.
        assertFalse(shadowOf(mSensors).hasListener(monitor));
    }

    @Test
    public void cubeViewsTakeRotationMatrix() {
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(mSensors).addSensor(rotation);
        CubeDemoActivity cube = Robolectric.buildActivity(CubeDemoActivity.class).setup().get();
        float[] vector = {0.1f, 0.2f, 0.3f};
        shadowOf(mSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(vector).build());
        float[] expected = new float[16];
        SensorManager.getRotationMatrixFromVector(expected, vector);
        for (int id : new int[]{R.id.my_surface_view, R.id.glSurfaceView}) {
            // Both GL views are checked, each renderer read from GLSurfaceView's private mRenderer
            // field.
            GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(cube.findViewById(id), "mRenderer");
            // Zero tolerance: each renderer must draw exactly the matrix
            // getRotationMatrixFromVector gives for the same vector.
            assertArrayEquals(expected, drawnMatrix(renderer), 0f);
        }
    }

    private static String text(DeviceMonitorActivity monitor, int id) {
        return ((TextView) monitor.findViewById(id)).getText().toString();
    }

    private static void assertChart(DeviceMonitorActivity monitor, int id, int points, float last) {
        // Checks the first data set's entry count and the Y value of its last entry within 0.001.
        ILineDataSet set = ((LineChart) monitor.findViewById(id)).getData().getDataSetByIndex(0);
        assertEquals(points, set.getEntryCount());
        assertEquals(last, set.getEntryForIndex(points - 1).getY(), 0.001f);
    }

    // the monitor's scan is the one filtered by address (the scanner's has no filter)
    private static ShadowBluetoothLeScanner.ScanParams monitorScan() {
        // Returns the first active scan that has a filter, or null when there is none.
        for (ShadowBluetoothLeScanner.ScanParams scan
                : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans()) {
            if (!scan.scanFilters().isEmpty()) return scan;
        }
        return null;
    }

    // the matrix a renderer turns its cube by, as it hands it to GL when drawing a frame
    private static float[] drawnMatrix(GLSurfaceView.Renderer renderer) {
        // The one-slot array lets the lambda store the matrix; if glMultMatrixf is called more
        // than once the last array wins, and if it is never called the result is null.
        float[][] matrix = new float[1][];
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, method, args) -> {
                    // Every other GL call is absorbed by returning null.
                    if (method.getName().equals("glMultMatrixf")) matrix[0] = (float[]) args[0];
                    return null;
                });
        renderer.onDrawFrame(gl);
        return matrix[0];
    }
}
