/*
 * Events an observer receives from the handler: MTU result, connect and disconnect, discovered
 * services, characteristic changes and write status. Observers are registered per service id
 * through BleManager.registerObserver.
 */
package com.norronex.blesdk.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

public interface IBleManagerCallback {
    void OnMtuChanged(int mtu, int status);
    void OnDeviceConnected(BluetoothDevice device);
    void OnDeviceDisconnected(BluetoothDevice device);
    void OnServiceDiscovered(List<BluetoothGattService> serviceList);
    void OnCharacteristicChanged(BluetoothGattCharacteristic characteristic);
    void OnCharacteristicWrite(int status);
}
