package com.norronex.pvbeaconapp.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.norronex.pvbeaconapp.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;

/**
 * Entry screen. It opens the scanner, the product app list or, on a long press, the ADB forward
 * test screen, and it asks for Bluetooth and location permissions each time it is created.
 */
public class SplashActivity extends AppCompatActivity {


    private Button btnScanner;
    private Button btnApplication;
    private BottomNavigationView bottomNavigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);



        btnScanner = findViewById(R.id.btnBeacon);
        btnScanner.setOnClickListener((view) ->
        {
            Intent intent = new Intent(getApplicationContext(), ScannerActivity.class);
            intent.putExtra("ActivityScanFilter", "EXTRA_NO");
            startActivity(intent);
        });

        btnApplication = findViewById(R.id.btnApplication);
        btnApplication.setOnClickListener((view) ->
        {
            Intent intent = new Intent(getApplicationContext(), ProductAppsActivity.class);
            startActivity(intent);
        });

        btnApplication.setOnLongClickListener((view) ->
        {
            Intent intent = new Intent(getApplicationContext(), AdbForwardTestActivity.class);
            startActivity(intent);
            return true;
        });

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId())
                {
                    case R.id.pageHome:
                        Intent intentHome = new Intent(SplashActivity.this, SplashActivity.class);
                        // Home relaunches this screen with flags that clear the activities stacked
                        // above it.
                        intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intentHome);
                        break;
                    case R.id.pageSetting:
                        Intent intentSetting = new Intent(SplashActivity.this, SettingsActivity.class);
                        startActivity(intentSetting);
                        break;
                    case R.id.pageAbout:
                        Intent intentAbout = new Intent(SplashActivity.this, AboutActivity.class);
                        startActivity(intentAbout);
                        break;
                }
                // Returning false means the tapped item is not marked as selected, so the
                // highlight in the bottom bar does not move.
                return false;
            }
        });

        // makes sure the app's external files directory exists
        getExternalFilesDir(null);
        checkPermission();
    }

    /**
     * On Android 12 and later, the Bluetooth scan and connect permissions are requested first, and
     * location is checked on every version once they are granted, as only one request can be
     * pending. Both requests use code 1, so onRequestPermissionsResult cannot tell which pair
     * answered.
     */
    public void checkPermission()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (checkSelfPermission(BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{BLUETOOTH_SCAN,
                                BLUETOOTH_CONNECT,
                        }, 1);
                return;
            }
        }

        if (checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String [] permissions, int[] grantResults)
    {
        // A cancelled request (fewer than two results) stops here. A grant goes on to the next
        // pair. A denial in the first two entries asks again, unless the denial is final: the
        // system would then deny at once, without a dialog.
        switch(requestCode){
            case 1:{
                // if request is cancelled, result arrays are empty.
                if (grantResults.length < 2) {
                    return;
                }
                if(grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED){
                    // permission denied, ask again unless it is denied for good.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])
                            && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1])) {
                        return;
                    }
                }
                checkPermission();
                return;
            }
            default:
                checkPermission();
        }
    }


}
