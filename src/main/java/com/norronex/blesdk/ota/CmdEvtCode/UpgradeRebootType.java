/*
 * Gives the reboot request's type byte: 0x00 for a normal reboot, 0x01 for first boot.
 */
package com.norronex.blesdk.ota.CmdEvtCode;

public enum UpgradeRebootType {
    UPGRADE_REBOOT_TYPE_NORMAL((byte)0x00),
    UPGRADE_REBOOT_TYPE_FIRST_BOOT((byte)0x01);

    private byte numVal;

    UpgradeRebootType(byte numVal) {
        this.numVal = numVal;
    }

    public byte getNumVal() {
        return numVal;
    }
}
