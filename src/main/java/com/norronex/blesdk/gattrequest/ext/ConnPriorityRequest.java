/*
 * Carries a caller-chosen priority and passes it to requestConnectionPriority on the handler's
 * BluetoothGatt when run, so getGatt() must be non-null then; type stays Unknown.
 */
package com.norronex.blesdk.gattrequest.ext;

import com.norronex.blesdk.controller.BleGattHandler;
import com.norronex.blesdk.gattrequest.base.GattRequest;

public class ConnPriorityRequest extends GattRequest {
    private int connPriority;

    public ConnPriorityRequest(BleGattHandler ble, int priority) {
        super(ble);
        connPriority = priority;
    }

    @Override
    public void run() {
        super.run();
        mBleGattHandler.getGatt().requestConnectionPriority(connPriority);
    }
}
