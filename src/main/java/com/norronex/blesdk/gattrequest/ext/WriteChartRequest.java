/*
 * CharcWrite-typed request that stores a characteristic and a byte array and, when run, passes
 * both to the handler's inHouseWrite.
 */
package com.norronex.blesdk.gattrequest.ext;

import android.bluetooth.BluetoothGattCharacteristic;

import com.norronex.blesdk.controller.BleGattHandler;
import com.norronex.blesdk.gattrequest.base.GattRequest;
import com.norronex.blesdk.gattrequest.base.GattRequestType;

public class WriteChartRequest extends GattRequest {
    private BluetoothGattCharacteristic mBluetoothGattCharacteristic;
    private byte[] mValue;

    public WriteChartRequest(BleGattHandler ble, BluetoothGattCharacteristic mBluetoothGattCharacteristic, byte[] value) {
        super(ble);
        mRequestType = GattRequestType.CharcWrite;
        this.mBluetoothGattCharacteristic = mBluetoothGattCharacteristic;
        // The array reference is stored as given, so changes the caller makes before run are what
        // inHouseWrite receives.
        this.mValue = value;
    }

    @Override
    public void run() {
        mBleGattHandler.inHouseWrite(mBluetoothGattCharacteristic, mValue);
    }
}
