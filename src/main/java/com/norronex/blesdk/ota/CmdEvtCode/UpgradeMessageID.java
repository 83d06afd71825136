/*
 * Names the one-byte message identifiers of the upgrade protocol, from status and completion
 * through write, copy, read, erase and reboot; getVal yields the raw byte.
 */
package com.norronex.blesdk.ota.CmdEvtCode;

public enum UpgradeMessageID {
    UPGRADE_MESSAGE_ID_STATUS((byte) 0x01),
    UPGRADE_MESSAGE_ID_COMPLETION((byte) 0x02),
    UPGRADE_MESSAGE_ID_CANCEL((byte) 0x0F),
    UPGRADE_MESSAGE_ID_QUERY_INFO((byte) 0x10),
    UPGRADE_MESSAGE_ID_QUERY_VERSION((byte) 0x11),
    UPGRADE_MESSAGE_ID_LOCK_SESSION((byte) 0x12),
    UPGRADE_MESSAGE_ID_UNLOCK_SESSION((byte) 0x13),
    UPGRADE_MESSAGE_ID_WRITE_START((byte) 0x20),
    UPGRADE_MESSAGE_ID_WRITE_CONT((byte) 0x21),
    UPGRADE_MESSAGE_ID_COPY((byte) 0x22),
    UPGRADE_MESSAGE_ID_READ((byte) 0x30),
    UPGRADE_MESSAGE_ID_GET_PROGRAMMED_STATE((byte) 0x31),
    UPGRADE_MESSAGE_ID_ERASE((byte) 0x40),
    UPGRADE_MESSAGE_ID_SET_UPGRADE((byte) 0x50),
    UPGRADE_MESSAGE_ID_REBOOT((byte) 0x51),
    /**
     * The cast makes 0xF0 the signed Java byte -16, so compare it with getVal() rather than with
     * the int literal 0xF0.
     */
    UPGRADE_MESSAGE_ID_PENDING_MSG((byte) 0xF0)
    ;

    private byte numVal;

    UpgradeMessageID(byte numVal) {
        this.numVal = numVal;
    }

    public byte getVal() {
        return this.numVal;
    }
}
