/*
 * Checks the splash, product-apps and about screens: which activity each button, long press and
 * bottom-bar item starts, with which extras and flags, and how the splash screen's permission
 * requests proceed. click and checkBottomBar read recorded started intents, and answer replies to
 * a recorded permission request as the system dialog would. The product-apps test also opens each
 * filtered scanner and checks which board examples it shows.
 */
package com.norronex.pvbeaconapp.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norronex.blesdk.constants.NorronexExample;
import com.norronex.blesdk.constants.NorronexFamily;
import com.norronex.blesdk.scanner.wrap.WrapScanResult;
import com.norronex.boardstub.FakeBoard;
import com.norronex.pvbeaconapp.BuildConfig;
import com.norronex.pvbeaconapp.R;
import com.norronex.pvbeaconapp.adapter.LeDeviceRecycleViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    /**
     * Returns null when the click started nothing; each call consumes one recorded intent.
     */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    // Home / Settings / About, tapped as a user taps the bottom bar's items.
    private static void checkBottomBar(Activity activity) {
        Intent home = click(activity, R.id.pageHome);
        assertEquals(SplashActivity.class.getName(), home.getComponent().getClassName());
        // With CLEAR_TOP, an existing SplashActivity in the task is brought back and the
        // activities above it are cleared instead of a new one stacking up.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(SettingsActivity.class.getName(), click(activity, R.id.pageSetting).getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), click(activity, R.id.pageAbout).getComponent().getClassName());
    }

    @Test
    public void splashOpensScannerProductAppsAdbTestAndBottomBar() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Otherwise the first recorded intent would be a permission request rather than the
        // button's.
        shadowOf(splash).clearNextStartedActivities();   // the permission requests

        Intent scanner = click(splash, R.id.btnBeacon);
        assertEquals(ScannerActivity.class.getName(), scanner.getComponent().getClassName());
        // "EXTRA_NO" is the no-filter value, which lists every board.
        assertEquals("EXTRA_NO", scanner.getStringExtra("ActivityScanFilter"));
        assertEquals(ProductAppsActivity.class.getName(), click(splash, R.id.btnApplication).getComponent().getClassName());

        // a real long press: finger down, held past the long-press timeout, lifted
        View app = splash.findViewById(R.id.btnApplication);
        // Both events share the down time; the up is timed after a 1000 ms idle, longer than the
        // platform's default long-press timeout.
        long down = SystemClock.uptimeMillis();
        app.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        app.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(splash);
        // The null check below shows the lift after the long press did not also start
        // ProductAppsActivity.
        assertEquals(AdbForwardTestActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertNull("the long press also clicked", shadow.getNextStartedActivity());

        // Run last so its intents are not mixed with the ones checked above.
        checkBottomBar(splash);
    }

    // the system's permission dialogs, answered: one request at a time, a denial asked again until it is final
    @Test
    public void splashAsksForBluetoothThenLocation() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Each array is one request; Bluetooth is asked first, location only once Bluetooth is
        // granted.
        String[] bluetooth = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // With a rationale to show, the Bluetooth denial leads to the same request again.
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(bluetooth[0], true);
        answer(splash, bluetooth, PackageManager.PERMISSION_DENIED);
        // Granting first makes the app's own permission check agree with the granted answer that
        // follows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(bluetooth);
        answer(splash, bluetooth, PackageManager.PERMISSION_GRANTED);
        // No rationale is set for location, so this denial counts as final and nothing further is
        // requested.
        answer(splash, location, PackageManager.PERMISSION_DENIED);   // "don't ask again": no rationale
        assertNull(shadowOf(splash).getNextStartedActivityForResult());
    }

    private static void answer(Activity activity, String[] asked, int result) {
        // Robolectric records requestPermissions as an intent started for result, with the asked
        // names in this extra.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(asked, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result}));
    }

    @Test
    public void productAppsOpenFilteredScannerAndDemos() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Each board carries a different example, so a filtered scanner should show exactly one of
        // them.
        FakeBoard[] boards = {
                new FakeBoard("Sensor", "C0:FF:EE:00:00:01").withFamily(NorronexFamily.ATM32XX)
                        .withExample(NorronexExample.PVB_SENSOR).attach(),
                new FakeBoard("Blinky", "C0:FF:EE:00:00:02").withFamily(NorronexFamily.ATM33XX)
                        .withExample(NorronexExample.BLINKY).attach()};
        ProductAppsActivity apps = Robolectric.buildActivity(ProductAppsActivity.class).setup().get();

        int[] buttons = {R.id.btnPvbSensor, R.id.btnBlinky};
        NorronexExample[] examples = {NorronexExample.PVB_SENSOR, NorronexExample.BLINKY};
        for (int i = 0; i < buttons.length; i++) {
            Intent intent = click(apps, buttons[i]);
            assertEquals(ScannerActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(examples[i].name(), intent.getStringExtra("ActivityScanFilter"));
            // the scanner opened by it lists that example's board alone
            ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
            for (FakeBoard board : boards) {
                board.advertise();
                board.advertise();
            }
            FakeBoard.idleFor(100);
            RecyclerView list = scanner.findViewById(R.id.scanList);
            List<NorronexExample> shown = new ArrayList<>();
            // Only results flagged as shown on the UI count, whatever else the adapter holds.
            for (WrapScanResult r : ((LeDeviceRecycleViewAdapter) list.getAdapter()).getScanResults()) {
                if (r.isShownOnUI()) {
                    shown.add(r.getNorronexExample());
                }
            }
            assertEquals(List.of(examples[i]), shown);
        }
        assertEquals(CubeDemoActivity.class.getName(), click(apps, R.id.btnCubeDemo).getComponent().getClassName());
        assertEquals(GattConnectTest.class.getName(), click(apps, R.id.btnGattConnectTest).getComponent().getClassName());
        checkBottomBar(apps);
    }

    @Test
    public void aboutShowsVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String version = ((TextView) about.findViewById(R.id.tvVersion)).getText().toString();
        // Only containment is checked, so the label may add text around the version name.
        assertTrue(version, version.contains(BuildConfig.VERSION_NAME));
    }
}
