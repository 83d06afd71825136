package com.norronex.blesdk.scanner;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/**
 * Receives what BleScanner hears. Results come through onScanResult.
 */
public interface ILeScanCallback {
    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onScanResult(int callbackType, ScanResult result);
}
