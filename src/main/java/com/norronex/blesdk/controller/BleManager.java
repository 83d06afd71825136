/*
 * Single front end for the SDK that builds one BleGattHandler from the given Context and forwards
 * connection, MTU, priority, AT/OTA/echo commands and characteristic calls to it. The constructor
 * writes the version string through the handler's logger. connect and reConnect both check
 * isConnected first. When connected, connect returns false and reConnect does nothing. Otherwise
 * connect sets the device before handing over a connect request, and reConnect calls clearTask
 * first.
 */
package com.norronex.blesdk.controller;

import android.content.Context;
import android.util.Log;

import com.norronex.blesdk.logger.AtmLogger;

import java.io.File;

public class BleManager {
    private static  final String TAG = "BleManager";

    /**
     * Written to the handler's log once each time a BleManager is constructed.
     */
    private static final String VERSION_NAME = "1.0.0.37";

    private BleGattHandler bleGattHandler;
    private Context mCtx;

    public BleManager(Context ctx) {
        this.mCtx = ctx;
        // The handler must exist before the next line, because Logger() is taken from it.
        bleGattHandler = new BleGattHandler(this.mCtx);
        bleGattHandler.Logger().writeLog(TAG, VERSION_NAME);
    }

    public void registerObserver(String serviceId, IBleManagerCallback mBleManagerCallback){
        bleGattHandler.registerObserver(serviceId, mBleManagerCallback);
    }

    public void registerOtaSetupCallback(IOtaSetupCallback mOtaSetupCallback){
        bleGattHandler.registerOtaSetupCallback(mOtaSetupCallback);
    }

    /**
     * 连接设备
     */
    public boolean connect(String address) {
        // When already connected, the address is not applied, so calling connect with a different
        // address while connected is ignored.
        if (isConnected()){
            Log.d(TAG, "is connected, should not execute gatt connect");
            return false;
        } else {
            bleGattHandler.setDevice(address);
            bleGattHandler.enqueueConnectRequest();
            // True only reports that a connect request was handed to the handler.
            return true;
        }
    }

    /**
     * 重连：未连接时清空任务队列并重新发起连接
     */
    public void reConnect() {
        if (isConnected()){
            return;
        } else {
            // reConnect sets no address, so it relies on whatever device an earlier connect gave
            // the handler.
            bleGattHandler.clearTask();
            bleGattHandler.enqueueConnectRequest();
        }
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        bleGattHandler.disconnect();
    }

    public void closeGatt() {
        // Checked because getGatt can return null, in which case closeGatt does nothing.
        if (bleGattHandler.getGatt() != null) {
            bleGattHandler.getGatt().close();
        }
    }

    public void sendAtCmd(String cmd){
        bleGattHandler.sendAtCmd(cmd);
    }

    public void sendOtaCmd(byte[] value){
        bleGattHandler.sendOtaCmd(value);
    }

    public void sendEchoCmd(byte[] value){
        bleGattHandler.sendEchoCmd(value);
    }

    public void requestMtu(int mtu){
        Log.d(TAG, "requestMtu: " + mtu);
        // No connection check here, unlike requestConnPriority.
        bleGattHandler.enqueueMtuChangeRequest(mtu);
    }

    public void requestConnPriority(int priority){
        if (!isConnected()){
            return;
        }
        Log.d(TAG, "requestConnPriority: " + priority);
        bleGattHandler.requestConnPriority(priority);
    }

    public void setConnPriority(int priority){
        // Passes the value on without the isConnected check that requestConnPriority makes.
        bleGattHandler.setConnPriority(priority);
    }

    public boolean isConnected(){
        return bleGattHandler.isConnected();
    }

    public AtmLogger Logger(){
        return bleGattHandler.Logger();
    }

    public File getCurrentLogFile(){
        return bleGattHandler.Logger().getCurrentLogFile();
    }

    public Context getContext(){
        return mCtx;
    }

    public boolean writeCharc(String serviceId, String charcId, byte[] value){
        return bleGattHandler.writeCharc(serviceId, charcId, value);
    }

    public boolean readCharc(String serviceId, String charcId){
        return bleGattHandler.readCharc(serviceId, charcId);
    }

    public void enableCharcNotify(String serviceId, String charcId){
        bleGattHandler.enableCharcNotify(serviceId, charcId);
    }
}
