/*
 * Extends ConnectRequest but retypes itself CreateBond after the parent sets Connect, and its
 * run() calls inHouseCreateBond instead of connecting.
 */
package com.norronex.blesdk.gattrequest.ext;

import com.norronex.blesdk.controller.BleGattHandler;
import com.norronex.blesdk.gattrequest.base.GattRequestType;

public class CreateBondRequest extends ConnectRequest {
    public CreateBondRequest(BleGattHandler ble) {
        super(ble);
        mRequestType = GattRequestType.CreateBond;
    }

    @Override
    public void run() {
        mBleGattHandler.inHouseCreateBond();
    }
}
