/*
 * Result codes of the upgrade protocol as bytes 0x00 to 0x0D, with 0x00 meaning success and 0x01
 * pending.
 */
package com.norronex.blesdk.ota.CmdEvtCode;

public enum UpgradeStatus {
    UPGRADE_STATUS_SUCCESS((byte) 0x00),
    UPGRADE_STATUS_PENDING((byte) 0x01),
    UPGRADE_STATUS_INVALID_PARAM((byte) 0x02),
    UPGRADE_STATUS_UNSUPPORTED((byte) 0x03),
    UPGRADE_STATUS_WRITE_FAILED((byte) 0x04),
    UPGRADE_STATUS_ERASE_FAILED((byte) 0x05),
    UPGRADE_STATUS_BUSY((byte) 0x06),
    UPGRADE_STATUS_MISSING_FRAG((byte) 0x07),
    UPGRADE_STATUS_NOT_ERASED((byte) 0x08),
    UPGRADE_STATUS_INV_PART_STAT((byte) 0x09),
    UPGRADE_STATUS_WR_BUF_OVER((byte) 0x0A),
    UPGRADE_STATUS_RESP_OVER((byte) 0x0B),
    UPGRADE_STATUS_CANCELLED((byte) 0x0C),
    UPGRADE_STATUS_READ_FAILED((byte) 0x0D);

    /**
     * No reverse lookup exists here; to decode a received byte, compare it against getNumVal() of
     * each constant.
     */
    private byte numVal;

    UpgradeStatus(byte numVal) {
        this.numVal = numVal;
    }

    public byte getNumVal() {
        return numVal;
    }
}
