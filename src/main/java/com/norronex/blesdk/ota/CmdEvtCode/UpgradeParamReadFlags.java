/*
 * Holds the read-parameter flag selecting the active partition, as a single byte value.
 */
package com.norronex.blesdk.ota.CmdEvtCode;

public enum UpgradeParamReadFlags {
    UPGRADE_PARAM_READ_FLAGS_ACTIVE_PART((byte) 0x01);

    private byte numVal;

    UpgradeParamReadFlags(byte numVal) {
        this.numVal = numVal;
    }

    public byte getNumVal() {
        return numVal;
    }
}
