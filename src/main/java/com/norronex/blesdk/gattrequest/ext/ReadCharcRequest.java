/*
 * Holds one characteristic and, when run, hands it to the handler's inHouseRead.
 */
package com.norronex.blesdk.gattrequest.ext;

import android.bluetooth.BluetoothGattCharacteristic;

import com.norronex.blesdk.controller.BleGattHandler;
import com.norronex.blesdk.gattrequest.base.GattRequest;
import com.norronex.blesdk.gattrequest.base.GattRequestType;

/**
 * Typed CharcRead, so onCharacteristicRead finishes it. The read goes through the handler's
 * inHouseRead.
 */
public class ReadCharcRequest extends GattRequest {
    private BluetoothGattCharacteristic targetCharc;

    public ReadCharcRequest(BleGattHandler ble, BluetoothGattCharacteristic charc) {
        super(ble);
        // Stored without any check, so a null characteristic reaches inHouseRead unchanged when
        // run executes.
        targetCharc = charc;
        mRequestType = GattRequestType.CharcRead;
    }

    @Override
    public void run() {
        mBleGattHandler.inHouseRead(targetCharc);
    }
}
