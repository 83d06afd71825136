/*
 * Connects to the Bluetooth LE device passed in the launching intent. Once the device's GATT
 * services are discovered, it shows only the feature buttons that match services the device
 * offers. onCreate hides the buttons, builds a BleManager and registers this activity as its
 * observer. setDevice then starts the connection while a spinner dialog covers the wait.
 * BleManager reports back through the IBleManagerCallback methods, whose view work is posted to a
 * main-looper Handler. Each button passes the same device on to another screen, and onStop and
 * onRestart drop and restore the link as this screen leaves and returns to view.
 */
package com.norronex.pvbeaconapp.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norronex.blesdk.constants.NorronexGattUUID;
import com.norronex.blesdk.controller.BleManager;
import com.norronex.blesdk.controller.IBleManagerCallback;
import com.norronex.blesdk.pvbeacon.xml.ATCommandLoader;
import com.norronex.pvbeaconapp.R;
import com.norronex.pvbeaconapp.helper.SettingPrefHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;

public class FeatureSelectionActivity extends AppCompatActivity implements IBleManagerCallback {

    private static final String TAG = "FeatureSelectionActivity";
    /**
     * Delay in milliseconds before the discovered services are applied to the views in
     * OnServiceDiscovered.
     */
    private static final int DELAY_UI_UPDATE = 100;

    private BluetoothDevice mDevice;
    /**
     * Set true when setDevice starts a connection and cleared in OnDeviceConnected, when
     * mIsConnected becomes true.
     */
    private boolean mIsConnecting = false;
    private boolean mIsConnected = false;
    private BleManager mBleManager;
    private TextView mConnectionState;

    /**
     * Bound to the main looper so that BleManager callbacks can update views through post and
     * postDelayed.
     */
    private Handler mHandler;
    private ProgressDialog progressDialog;
    private Button btnConfig, btnOta, btnBlinky;
    private BottomNavigationView bottomNavigationView;

    private TextView deviceName, deviceAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feature_selection);
        initUI();
        // initUI must run first, because the button fields are assigned there. The buttons stay
        // hidden until OnServiceDiscovered finds a matching service.
        setButtonVisibility(View.INVISIBLE);
        mHandler = new Handler(Looper.getMainLooper());

        mBleManager = new BleManager(this);
        // Registering before setDevice starts the connection puts this activity in place to
        // receive the connection and discovery callbacks.
        mBleManager.registerObserver(TAG, this);

        // If the "device" extra is absent, mDevice is null and setDevice returns without
        // connecting, so the spinner below still appears.
        mDevice = getIntent().getParcelableExtra("device");
        setDevice(mDevice);
        showProgressDialog();
    }

    private void initUI() {

        deviceName = findViewById(R.id.deviceName);
        deviceAddress = findViewById(R.id.deviceAddress);

        mConnectionState = findViewById(R.id.connection_state);
        mConnectionState.setText("Checking Service...");
        btnConfig = findViewById(R.id.btnConfigAt);
        // Each feature button passes the device under the same "device" extra that this activity
        // was started with.
        btnConfig.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FeatureSelectionActivity.this, DeviceConfigActivity.class);
                        intent.putExtra("device", mDevice);
                        startActivity(intent);
                    }
                }
        );

        btnOta = findViewById(R.id.btnOta);
        btnOta.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FeatureSelectionActivity.this, OtaCmdUnittestActivity.class);
                        intent.putExtra("device", mDevice);
                        startActivity(intent);
                    }
                }
        );

        btnBlinky = findViewById(R.id.btnBlinky);
        btnBlinky.setOnClickListener(item -> {
            Intent intent = new Intent(this, BlinkyActivity.class);
            intent.putExtra("device", this.mDevice);
            this.startActivity(intent);
        });

        // The action bar can be absent, so the up arrow is enabled only when it exists. Taps on it
        // arrive in onOptionsItemSelected as android.R.id.home.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.pageHome:
                        Intent intent = new Intent(FeatureSelectionActivity.this, SplashActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing splash
                        // instance instead of stacking a new one on top.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case R.id.pageSetting:
                        intent = new Intent(FeatureSelectionActivity.this, SettingsActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.pageAbout:
                        intent = new Intent(FeatureSelectionActivity.this, AboutActivity.class);
                        startActivity(intent);
                        break;
                }
                // Returning false leaves the tapped item unselected, so the bar never marks a page
                // as current.
                return false;
            }
        });
    }

    private void setButtonVisibility(int visibiltiy) {
        btnOta.setVisibility(visibiltiy);
        btnConfig.setVisibility(visibiltiy);
        btnBlinky.setVisibility(visibiltiy);
    }

    /**
     * Returns early when device is null, or when it is the current device and already connected.
     * From onCreate, mDevice already equals device, so only isConnected decides whether a
     * connection starts.
     */
    public void setDevice(BluetoothDevice device) {
        if ( device == null)
            return;

        if ((device == mDevice) && mBleManager.isConnected()) {
            return;
        }
        mDevice = device;
        deviceName.setText(mDevice.getName() == null ? "Unknown" : mDevice.getName());
        deviceAddress.setText(mDevice.getAddress());

        // Preferences are loaded before the priority is read, so the saved setting applies to this
        // connection.
        SettingPrefHelper.loadPref(this);
        mBleManager.setConnPriority(SettingPrefHelper.getConnPriority());
        mBleManager.connect(mDevice.getAddress());
        mIsConnecting = true;
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Checking supported services");
        // Being cancellable lets the user close the spinner before discovery finishes. Otherwise
        // OnServiceDiscovered or onBackPressed dismisses it.
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returning true consumes every menu item, including ones the switch does not match.
        return true;
    }

    @Override
    public void OnDeviceConnected(final BluetoothDevice device) {
        // The flags are written on the calling thread, while the view changes are posted through
        // mHandler onto the main thread.
        mIsConnected = true;
        mIsConnecting = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Rebuilds the options menu now that the connection state has changed.
                invalidateOptionsMenu();
                deviceName.setText(device.getName() == null ? "Unknown" : device.getName());
            }
        });
    }

    @Override
    public void OnDeviceDisconnected(BluetoothDevice device) {

    }

    @Override
    public void OnServiceDiscovered(List<BluetoothGattService> services) {

        // The body runs on the main thread DELAY_UI_UPDATE ms after discovery is reported.
        mHandler.postDelayed( () -> {
            mConnectionState.setText("Service Discovered:");
            progressDialog.dismiss();

            int serviceCnt = 0;
            for (BluetoothGattService service : services) {
                String uuid = service.getUuid().toString();
                // UUIDs are compared ignoring case. Each continue stops a matched service from
                // being tested against the later UUIDs.
                if (uuid.compareToIgnoreCase(NorronexGattUUID.NORRONEX_ATCMD_SERVIE) == 0) {
                    btnConfig.setVisibility(View.VISIBLE);
                    serviceCnt++;
                    //Load from xml file
                    ATCommandLoader.Inst(this).loadDefaultEntries("at_command_entry.xml");
                    continue;
                }
                if (uuid.compareToIgnoreCase(NorronexGattUUID.NORRONEX_RF_SOURCE_SERVIE) == 0) {
                    btnConfig.setVisibility(View.VISIBLE);
                    serviceCnt++;
                    //Load from xml file
                    ATCommandLoader.Inst(this).loadDefaultEntries("at_command_rf_source_entry.xml");
                    continue;
                }
                if (uuid.compareToIgnoreCase(NorronexGattUUID.NORRONEX_OTA_SERVICE) == 0) {
                    btnOta.setVisibility(View.VISIBLE);
                    serviceCnt++;
                    continue;
                }
                if (uuid.compareToIgnoreCase(NorronexGattUUID.ECHO_SERVICE) == 0) {
                    btnBlinky.setVisibility(View.VISIBLE);
                    serviceCnt++;
                }
            }
            // For example, a device exposing only generic services leaves serviceCnt at 0. The
            // status then replaces "Service Discovered:" with the not-found message, and every
            // button stays hidden.
            if (serviceCnt == 0) {
                mConnectionState.setText("No supported services found.");
            }
        }, DELAY_UI_UPDATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The same disconnect and close pair also runs in onStop.
        mBleManager.disconnect();
        mBleManager.closeGatt();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Dismissing the spinner as the activity finishes keeps it from outliving the screen when
        // back is pressed during discovery.
        progressDialog.setCancelable(true);
        progressDialog.dismiss();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Pairs with onStop: opening a feature screen stops this one and closes its GATT, and
        // coming back asks BleManager to connect again.
        mBleManager.reConnect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mBleManager.disconnect();
        mBleManager.closeGatt();
    }

    @Override
    public void OnCharacteristicWrite(int status) {

    }

    @Override
    public void OnCharacteristicChanged(BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void OnMtuChanged(int mtu, int status) {

    }
}
