/*
 * Status bytes for a set-upgrade request; good is 0x03 here, while QueriedPartitionStatus uses
 * 0x04 for good.
 */
package com.norronex.blesdk.ota.CmdEvtCode;

public enum UpgradeSetUpgradeStatus {
    UPGRADE_SET_UPGRADE_STATUS_PROGRAMMED((byte) 0x02),
    UPGRADE_SET_UPGRADE_STATUS_GOOD((byte) 0x03),
    UPGRADE_SET_UPGRADE_STATUS_BAD((byte) 0x0F);

    private byte numVal;

    UpgradeSetUpgradeStatus(byte numVal) {
        this.numVal = numVal;
    }

    public byte getNumVal() {
        return numVal;
    }
}
