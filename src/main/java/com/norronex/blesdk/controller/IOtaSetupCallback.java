/*
 * One-method callback registered through BleManager.registerOtaSetupCallback to signal that OTA
 * setup is ready.
 */
package com.norronex.blesdk.controller;

public interface IOtaSetupCallback {
    void OnOtaSetupReady();
}
