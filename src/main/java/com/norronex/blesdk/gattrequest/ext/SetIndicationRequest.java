/*
 * DescWrite-typed request that turns indication on or off for one characteristic by passing it and
 * the flag to the handler's inHouseSetupIndcation.
 */
package com.norronex.blesdk.gattrequest.ext;

import android.bluetooth.BluetoothGattCharacteristic;

import com.norronex.blesdk.controller.BleGattHandler;
import com.norronex.blesdk.gattrequest.base.GattRequest;
import com.norronex.blesdk.gattrequest.base.GattRequestType;

public class SetIndicationRequest extends GattRequest {
    private BluetoothGattCharacteristic targeCharc;
    /**
     * The true default is always replaced by the constructor argument.
     */
    private boolean enableNotify = true;    //如果为false则disable indication

    public SetIndicationRequest(BleGattHandler ble, BluetoothGattCharacteristic charc, boolean enableNotify) {
        super(ble);
        targeCharc = charc;
        mRequestType = GattRequestType.DescWrite;
        //设置mExtraDbgInfo为characteristic名字，方面查看log中知道是对哪一个characteristic开启或关闭indication
        mExtraDbgInfo = targeCharc.getUuid().toString();
        this.enableNotify = enableNotify;
    }

    @Override
    public void run() {
        mBleGattHandler.inHouseSetupIndcation(targeCharc, enableNotify);
    }
}
