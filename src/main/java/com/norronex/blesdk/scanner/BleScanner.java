package com.norronex.blesdk.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the platform BluetoothLeScanner and hands each result to the ILeScanCallback.
 */
public class BleScanner {
    private static final String TAG = "BleScanner";

    private BluetoothAdapter mBluetoothAdapter;
    private ILeScanCallback mLeScanCallback;
    private ScanSettings mScanSettings;
    /**
     * null lets every device through.
     */
    private List<ScanFilter> mScanFilters;

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (mLeScanCallback != null)
                mLeScanCallback.onScanResult(callbackType, result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d(TAG, "scan failed: " + errorCode);
        }
    };

    public BleScanner(Context ctx) {
        BluetoothManager bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        setScanSettings();
    }

    public void setLeScanCallback(ILeScanCallback callback) {
        mLeScanCallback = callback;
    }

    /**
     * Low latency, so that every advertisement of a followed device is heard.
     */
    public void setScanSettings() {
        setScanSettings(ScanSettings.SCAN_MODE_LOW_LATENCY);
    }

    /**
     * scanMode is a ScanSettings mode, e.g. SCAN_MODE_BALANCED (1).
     */
    public void setScanSettings(int scanMode) {
        mScanSettings = new ScanSettings.Builder().setScanMode(scanMode).build();
    }

    /**
     * Takes effect at the next scanLeDevice(true).
     */
    public void setScanFilterAddress(String address) {
        mScanFilters = new ArrayList<>();
        mScanFilters.add(new ScanFilter.Builder().setDeviceAddress(address).build());
    }

    public void scanLeDevice(boolean enable) {
        // The platform gives no scanner while Bluetooth is off.
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            Log.d(TAG, "no LE scanner, Bluetooth is off");
            return;
        }
        if (enable) {
            scanner.startScan(mScanFilters, mScanSettings, mScanCallback);
        } else {
            scanner.stopScan(mScanCallback);
        }
    }
}
