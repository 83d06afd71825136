/*
 * ReadRssi-typed request that calls readRemoteRssi() on the handler's BluetoothGatt; the RSSI
 * value comes back through the platform's asynchronous callback, not from run.
 */
package com.norronex.blesdk.gattrequest.ext;

import com.norronex.blesdk.controller.BleGattHandler;
import com.norronex.blesdk.gattrequest.base.GattRequest;
import com.norronex.blesdk.gattrequest.base.GattRequestType;

public class ReadRemoteRssiRequest extends GattRequest{
    public ReadRemoteRssiRequest(BleGattHandler ble) {
        super(ble);
        mRequestType = GattRequestType.ReadRssi;
    }

    @Override
    public void run() {
        mBleGattHandler.getGatt().readRemoteRssi();
    }
}
