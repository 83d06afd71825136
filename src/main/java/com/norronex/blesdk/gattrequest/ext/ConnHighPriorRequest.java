/*
 * Parameterless request whose run() asks the handler for high connection priority; its type stays
 * Unknown.
 */
package com.norronex.blesdk.gattrequest.ext;

import com.norronex.blesdk.controller.BleGattHandler;
import com.norronex.blesdk.gattrequest.base.GattRequest;

public class ConnHighPriorRequest extends GattRequest {

    public ConnHighPriorRequest(BleGattHandler ble) {
        super(ble);
    }

    @Override
    public void run() {
        mBleGattHandler.requestHighConnectionPriority();
    }
}
