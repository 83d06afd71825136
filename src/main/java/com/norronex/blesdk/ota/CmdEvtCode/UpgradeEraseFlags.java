/*
 * Holds the erase-command flag requesting erase verification as a byte value.
 */
package com.norronex.blesdk.ota.CmdEvtCode;

public enum UpgradeEraseFlags {
    UPGRADE_ERASE_FLAGS_VERIFY_ERASE((byte) 0x01),

    ;

    private byte numVal;

    UpgradeEraseFlags(byte numVal) {
        this.numVal = numVal;
    }

    public byte getNumVal() {
        return numVal;
    }
}
