/*
 * Holds the copy-command flag bit for data checking as an int value.
 */
package com.norronex.blesdk.ota.CmdEvtCode;

public enum UpgradeCopyFlags {
    UPGRADE_COPY_FLAGS_DATA_CHECK(0x00000001),

    ;

    private int numVal;

    UpgradeCopyFlags(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }
}
