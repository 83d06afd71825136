/*
 * MtuChange-typed request that asks the handler's BluetoothGatt for the stored MTU; getRequestMtu
 * exposes the value asked for, which the remote side may answer with a different MTU.
 */
package com.norronex.blesdk.gattrequest.ext;

import com.norronex.blesdk.controller.BleGattHandler;
import com.norronex.blesdk.gattrequest.base.GattRequest;
import com.norronex.blesdk.gattrequest.base.GattRequestType;

public class MtuChangeRequest extends GattRequest {
    //请求的mtu，默认23
    private int mRequestMtu     = 23;

    public MtuChangeRequest(BleGattHandler ble, int mtu) {
        super(ble);
        mRequestType = GattRequestType.MtuChange;
        // Always overwrites the default 23, so that default is never what getRequestMtu returns.
        mRequestMtu = mtu;
    }

    @Override
    public void run() {
        mBleGattHandler.getGatt().requestMtu(mRequestMtu);
    }

    public int getRequestMtu(){
        return mRequestMtu;
    }
}
