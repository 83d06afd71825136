/*
 * Base for GATT operation requests. A subclass keeps its parameters, may overwrite mRequestType,
 * and overrides run() to start one operation through the handler. isFinished starts false and
 * becomes true only through setFinished.
 */
package com.norronex.blesdk.gattrequest.base;

import com.norronex.blesdk.controller.BleGattHandler;

public abstract class GattRequest implements Runnable {
    protected boolean isFinished;
    protected BleGattHandler mBleGattHandler;
    protected GattRequestType mRequestType;
    //debug info
    protected String mExtraDbgInfo = "";

    public GattRequest(BleGattHandler ble) {
        mBleGattHandler = ble;
        // Stays Unknown in subclasses that set no type, such as DisconnectRequest and both
        // priority requests.
        mRequestType = GattRequestType.Unknown;
    }

    public void setFinished(){
        isFinished = true;
    }

    public boolean isFinished(){
        return isFinished;
    }

    public GattRequestType getRequestType(){
        return mRequestType;
    }

    public String getExtraDbgInfo(){
        return mExtraDbgInfo;
    }

    @Override
    public void run() {

    }
}
