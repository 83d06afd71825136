/*
 * The app start command (not a test of the app): starts SplashActivity under Robolectric, as
 * Android starts the launcher activity, with two board stand-ins (FakeBoard) in range, and prints
 * the texts of the first screen's buttons. Run: mvn -B test -Dtest=AppStart
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.norronex.boardstub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norronex.blesdk.constants.NorronexExample;
import com.norronex.blesdk.constants.NorronexFamily;
import com.norronex.blesdk.constants.NorronexGattUUID;
import com.norronex.pvbeaconapp.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppStart {

    @Test
    public void start() {
        // the phone: Bluetooth on, the permissions the app asks for granted
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        FakeBoard sensor = new FakeBoard("PV Sensor", "C0:FF:EE:00:00:01")
                .withFamily(NorronexFamily.ATM32XX).withExample(NorronexExample.PVB_SENSOR)
                .withServices(NorronexGattUUID.NORRONEX_ATCMD_SERVIE, NorronexGattUUID.NORRONEX_OTA_SERVICE)
                .attach();
        sensor.setTemperature(23.5f);
        sensor.setHumidity(45f);
        sensor.setAcceleration(0, 0, 1000);
        sensor.advertise();
        new FakeBoard("Blinky", "C0:FF:EE:00:00:02")
                .withFamily(NorronexFamily.ATM33XX).withExample(NorronexExample.BLINKY)
                .withServices(NorronexGattUUID.ECHO_SERVICE, NorronexGattUUID.NORRONEX_ATCMD_SERVIE)
                .attach();

        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        FakeBoard.idleFor(100);

        System.out.println("SplashActivity started. Buttons:");
        printButtons(activity.getWindow().getDecorView());
        BottomNavigationView bar = activity.findViewById(com.norronex.pvbeaconapp.R.id.bottom_navigation);
        Menu menu = bar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  [bottom bar] " + menu.getItem(i).getTitle());
        }
    }

    private static void printButtons(View view) {
        if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
            System.out.println("  [button] " + ((Button) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printButtons(group.getChildAt(i));
            }
        }
    }
}
