/*
 * ServiceDiscover-typed request that starts discoverServices() on the handler's BluetoothGatt;
 * discovered services arrive later through the platform's asynchronous GATT callback, not from
 * run.
 */
package com.norronex.blesdk.gattrequest.ext;

import com.norronex.blesdk.controller.BleGattHandler;
import com.norronex.blesdk.gattrequest.base.GattRequest;
import com.norronex.blesdk.gattrequest.base.GattRequestType;

public class DiscoverServiceRequest extends GattRequest {
    public DiscoverServiceRequest(BleGattHandler ble) {
        super(ble);
        mRequestType = GattRequestType.ServiceDiscover;
    }

    @Override
    public void run() {
        mBleGattHandler.getGatt().discoverServices();
    }
}
