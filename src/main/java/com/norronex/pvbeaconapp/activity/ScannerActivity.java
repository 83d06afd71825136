/*
 * Scans for BLE boards for a set period and keeps a sorted, filtered list of them in a
 * RecyclerView. onCreate reads the example filter, builds the list and the BleScanner, registers
 * for preference changes and starts a scan; scanLeDevice(true) reloads the settings, clears the
 * list and posts mStopScanRunnable to end the scan after the configured period, while
 * scanLeDevice(false) cancels that post and stops. Each result is added to the adapter on the UI
 * thread, then every row's shown flag is recomputed from the RSSI threshold and the filter.
 * mIsScanning decides which menu items show, and tapping a row opens a device screen with the
 * device as an extra.
 */
package com.norronex.pvbeaconapp.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norronex.blesdk.constants.NorronexExample;
import com.norronex.blesdk.scanner.BleScanner;
import com.norronex.blesdk.scanner.ILeScanCallback;
import com.norronex.blesdk.scanner.sorter.SortOptionFactory;
import com.norronex.blesdk.scanner.wrap.WrapScanResult;
import com.norronex.pvbeaconapp.R;
import com.norronex.pvbeaconapp.adapter.LeDeviceRecycleViewAdapter;
import com.norronex.pvbeaconapp.helper.SettingPrefHelper;

/**
 * Lists the advertising boards for the scan period of the settings. The "ActivityScanFilter"
 * extra is "EXTRA_NO" or the name of the NorronexExample whose boards alone are shown.
 */
public class ScannerActivity extends AppCompatActivity implements ILeScanCallback, LeDeviceRecycleViewAdapter.OnItemClickedHandler {
    private static final String TAG = "ScannerActivity";

    private BleScanner mBleScanner;
    private LeDeviceRecycleViewAdapter mDeviceAdapter;
    private RecyclerView mDeviceView;
    private BottomNavigationView bottomNavigationView;
    private Handler mHandler;
    private boolean mIsScanning = false;
    /**
     * null shows every example.
     */
    private NorronexExample mExampleFilter;

    /**
     * One instance is both posted and removed, so removeCallbacks in scanLeDevice(false) finds the
     * pending stop.
     */
    private final Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
        }
    };

    // Kept in a field: SharedPreferences holds its listeners weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
            // Only a threshold change re-filters the current rows at once; other settings are read
            // at the next scanLeDevice(true).
            if (SettingPrefHelper.getKeyScanRssiThrd().equals(key)) {
                applyFilters();
                mDeviceAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        mHandler = new Handler(Looper.getMainLooper());

        String filter = getIntent().getStringExtra("ActivityScanFilter");
        if (filter != null && !filter.equals("EXTRA_NO")) {
            // valueOf throws IllegalArgumentException for a name that is not a NorronexExample
            // constant, so onCreate ends with that exception.
            mExampleFilter = NorronexExample.valueOf(filter);
        }

        initUI();
        mBleScanner = new BleScanner(this);
        mBleScanner.setLeScanCallback(this);

        SettingPrefHelper.loadPref(this);
        SettingPrefHelper.getPref().registerOnSharedPreferenceChangeListener(mPrefListener);
        // Scanning comes last because scanLeDevice(true) clears the adapter built in initUI and
        // the scanner needs its callback set before results arrive.
        scanLeDevice(true);
    }

    private void initUI() {
        mDeviceAdapter = new LeDeviceRecycleViewAdapter(this, this);
        mDeviceView = findViewById(R.id.scanList);
        mDeviceView.setLayoutManager(new LinearLayoutManager(this));
        mDeviceView.setAdapter(mDeviceAdapter);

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
                        Intent intent = new Intent(ScannerActivity.this, SplashActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case R.id.pageSetting:
                        intent = new Intent(ScannerActivity.this, SettingsActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.pageAbout:
                        intent = new Intent(ScannerActivity.this, AboutActivity.class);
                        startActivity(intent);
                        break;
                }
                return false;
            }
        });
    }

    private void scanLeDevice(boolean enable) {
        if (enable) {
            // Settings changed since the last scan apply to this one.
            SettingPrefHelper.loadPref(this);
            // A new scan lists the boards again from their second advertisement.
            mDeviceAdapter.clear();
            mDeviceAdapter.notifyDataSetChanged();
            mIsScanning = true;
            // The mode is set before the scan starts, since BleScanner passes its stored settings
            // to startScan.
            mBleScanner.setScanSettings(SettingPrefHelper.getScannerMode());
            // With a period of 10 s, the stop runs 10000 ms after this call.
            mBleScanner.scanLeDevice(true);
            // The scan period is in seconds.
            mHandler.postDelayed(mStopScanRunnable, SettingPrefHelper.getScanPeriod() * 1000);
        } else {
            // Cancelling the timed stop keeps it from firing later, after a manual stop or during
            // a scan started again.
            mHandler.removeCallbacks(mStopScanRunnable);
            mBleScanner.scanLeDevice(false);
            mIsScanning = false;
        }
        // Rebuilds the options menu so the scan and stop items follow mIsScanning.
        invalidateOptionsMenu();
    }

    /**
     * Hides the rows under the RSSI threshold and, with a filter, the other examples.
     */
    private void applyFilters() {
        int rssiThrd = SettingPrefHelper.getScanRssiThrd();
        for (WrapScanResult result : mDeviceAdapter.getScanResults()) {
            // A row is shown only when both hold: with a threshold of -70, a board at -75 is
            // hidden whatever its example, and one at -60 is shown if it matches the filter or
            // there is no filter.
            result.setShownOnUI(result.getResult().getRssi() >= rssiThrd
                    && (mExampleFilter == null || result.getNorronexExample() == mExampleFilter));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.scanner_menu, menu);
        // While stopped only scan is offered; while scanning, stop shows and the refresh item
        // spins with the indeterminate progress view.
        if (!mIsScanning) {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(true);
            menu.findItem(R.id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_scan).setVisible(false);
            menu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_indeterminate_progress);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_scan:
                scanLeDevice(true);
                break;
            case R.id.menu_stop:
                scanLeDevice(false);
                break;
            case R.id.menu_sort_name:
                mDeviceAdapter.setSorter(SortOptionFactory.SortBy.DeviceName);
                // Each sort change is followed by notifyDataSetChanged so the rows are redrawn in
                // the new order.
                mDeviceAdapter.notifyDataSetChanged();
                break;
            case R.id.menu_sort_rssi:
                mDeviceAdapter.setSorter(SortOptionFactory.SortBy.RSSI);
                mDeviceAdapter.notifyDataSetChanged();
                break;
            case R.id.menu_sort_address:
                mDeviceAdapter.setSorter(SortOptionFactory.SortBy.Address);
                mDeviceAdapter.notifyDataSetChanged();
                break;
            case R.id.menu_sort_ascending:
                mDeviceAdapter.setSorter(true);
                mDeviceAdapter.notifyDataSetChanged();
                break;
            case R.id.menu_sort_descending:
                mDeviceAdapter.setSorter(false);
                mDeviceAdapter.notifyDataSetChanged();
                break;
            case R.id.menu_paired_devices:
                startActivity(new Intent(this, PairedDeviceActivity.class));
                break;
            // The up arrow enabled in initUI acts as Back.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Every item is reported handled, including ids not matched above.
        return true;
    }

    /**
     * Left empty: BleScanner delivers results only through onScanResult.
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // The adapter and list are changed only on the UI thread, so the work is posted there;
        // runOnUiThread runs it at once when already on that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDeviceAdapter.addScanResult(result);
                // Filters run over all rows after each add, so the new row gets its shown flag
                // before the redraw.
                applyFilters();
                mDeviceAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void OnWholeViewClicked(int position) {
        // A tap on the row and the connect button both open the feature selection screen for that
        // device.
        openDevice(FeatureSelectionActivity.class, position);
    }

    @Override
    public void OnConnectClicked(int position) {
        openDevice(FeatureSelectionActivity.class, position);
    }

    @Override
    public void OnMonitorClicked(int position) {
        openDevice(DeviceMonitorActivity.class, position);
    }

    private void openDevice(Class<?> activity, int position) {
        // NO_POSITION comes from a row that is no longer bound.
        if (position == RecyclerView.NO_POSITION)
            return;
        Intent intent = new Intent(this, activity);
        // The BluetoothDevice of the tapped row goes in the device extra for the opened screen.
        intent.putExtra("device", mDeviceAdapter.getDevice(position));
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Stopping first cancels both the pending timed stop and the scan, and the listener
        // registered in onCreate is removed before the activity goes.
        scanLeDevice(false);
        SettingPrefHelper.getPref().unregisterOnSharedPreferenceChangeListener(mPrefListener);
        super.onDestroy();
    }
}
