/*
 * Connect-typed request whose run() calls the empty base run and then the handler's
 * inHouseConnect; it holds no address, so the device is whatever the handler holds.
 */
package com.norronex.blesdk.gattrequest.ext;

import com.norronex.blesdk.controller.BleGattHandler;
import com.norronex.blesdk.gattrequest.base.GattRequest;
import com.norronex.blesdk.gattrequest.base.GattRequestType;

public class ConnectRequest extends GattRequest {
    public ConnectRequest(BleGattHandler ble) {
        super(ble);
        mRequestType = GattRequestType.Connect;
    }

    @Override
    public void run() {
        super.run();
        mBleGattHandler.inHouseConnect();
    }
}
