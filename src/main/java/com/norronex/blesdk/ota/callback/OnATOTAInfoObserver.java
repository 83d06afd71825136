package com.norronex.blesdk.ota.callback;

/**
 * Observer for OTA information querying
 */
public interface OnATOTAInfoObserver {
    /**
     * called when firmware version is read back
     *
     * @param version read from remote
     */
    void OnFwVersionQueried(String version);

    /**
     * called when OTA protocol version is read back
     * @param version OTA protocol version read from remote
     */
    void OnOtaProtocolVersion(int version);
}
