/*
 * Calls disconnect() on the handler's BluetoothGatt when run; needs getGatt() non-null and keeps
 * the Unknown type.
 */
package com.norronex.blesdk.gattrequest.ext;

import com.norronex.blesdk.controller.BleGattHandler;
import com.norronex.blesdk.gattrequest.base.GattRequest;

public class DisconnectRequest extends GattRequest {
    public DisconnectRequest(BleGattHandler ble) {
        super(ble);
    }
    @Override
    public void run() {
        mBleGattHandler.getGatt().disconnect();
    }
}
