/*
 * Names two int flag bits for the get-programmed-state request, 0x1 and 0x2, each in a separate
 * bit.
 */
package com.norronex.blesdk.ota.CmdEvtCode;

public enum UpgradeGetProgrammedStateFlags {
    UPGRADE_GET_PROGRAM_STATE_ACTIVE_PART(0x00000001),
    UPGRADE_GET_PROGRAM_STATE_ERASED(0x00000002),
    ;

    private int numVal;

    UpgradeGetProgrammedStateFlags(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }
}
