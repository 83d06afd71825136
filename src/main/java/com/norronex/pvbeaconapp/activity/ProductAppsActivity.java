/*
 * Offers buttons that open the scanner with an example filter, the cube demo or the GATT
 * connection test, plus a bottom bar leading home, to settings and to the about screen. The
 * scanner buttons pass their filter in the ActivityScanFilter extra, which ScannerActivity turns
 * into a NorronexExample with valueOf.
 */
package com.norronex.pvbeaconapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.norronex.pvbeaconapp.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Product app list. The product examples with screens of their own open the scanner limited to
 * that example; the demo screens are started directly.
 */
public class ProductAppsActivity extends AppCompatActivity {


    private Button btnPvbSensor;
    private Button btnBlinky;
    private Button btnCubeDemo;
    private Button btnGattConnectTest;
    private BottomNavigationView bottomNavigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_apps);

        btnPvbSensor = findViewById(R.id.btnPvbSensor);
        btnPvbSensor.setOnClickListener((view) ->
        {
            Intent intent = new Intent(getApplicationContext(), ScannerActivity.class);
            // The value must be a NorronexExample constant name exactly, since ScannerActivity
            // calls valueOf on it and an unknown name throws IllegalArgumentException.
            intent.putExtra("ActivityScanFilter", "PVB_SENSOR");
            startActivity(intent);
        });

        btnBlinky = findViewById(R.id.btnBlinky);
        btnBlinky.setOnClickListener((view) ->
        {
            Intent intent = new Intent(getApplicationContext(), ScannerActivity.class);
            intent.putExtra("ActivityScanFilter", "BLINKY");
            startActivity(intent);
        });

        btnCubeDemo = findViewById(R.id.btnCubeDemo);
        btnCubeDemo.setOnClickListener((view) ->
        {
            // The demo screens are started without extras.
            Intent intent = new Intent(getApplicationContext(), CubeDemoActivity.class);
            startActivity(intent);
        });

        btnGattConnectTest = findViewById(R.id.btnGattConnectTest);
        btnGattConnectTest.setOnClickListener((view) ->
        {
            Intent intent = new Intent(getApplicationContext(), GattConnectTest.class);
            startActivity(intent);
        });

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Ids other than the three pages fall through and do nothing.
                switch (item.getItemId())
                {
                    case R.id.pageHome:
                        Intent intentHome = new Intent(ProductAppsActivity.this, SplashActivity.class);
                        // CLEAR_TOP finishes the activities above an existing SplashActivity in
                        // the task, so going home does not leave this screen on the back stack.
                        intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intentHome);
                        break;
                    case R.id.pageSetting:
                        // Settings and about open on top of this screen, so Back returns here.
                        Intent intentSetting = new Intent(ProductAppsActivity.this, SettingsActivity.class);
                        startActivity(intentSetting);
                        break;
                    case R.id.pageAbout:
                        Intent intentAbout = new Intent(ProductAppsActivity.this, AboutActivity.class);
                        startActivity(intentAbout);
                        break;
                }
                // Returning false leaves the tapped item unselected in the bar.
                return false;
            }
        });
    }
}
