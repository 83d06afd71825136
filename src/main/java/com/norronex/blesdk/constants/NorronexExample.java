/*
 * Decodes a one-byte example code into a named firmware example, with UNKNOWN as fallback.
 */
package com.norronex.blesdk.constants;

public enum NorronexExample {
    PVB_SENSOR, EVK, BEACON, HID_REMOTE, HID_KEYBOARD, HID_MOUSE, BLINKY, UNKNOWN;

    /**
     * Each ordinal equals its code, so 0x04 yields HID_KEYBOARD, while 0x07 or any negative byte
     * yields UNKNOWN.
     */
    public static NorronexExample fromNumber(byte num) {
        switch (num) {
            case 0x00:
                return PVB_SENSOR;
            case 0x01:
                return EVK;
            case 0x02:
                return BEACON;
            case 0x03:
                return HID_REMOTE;
            case 0x04:
                return HID_KEYBOARD;
            case 0x05:
                return HID_MOUSE;
            case 0x06:
                return BLINKY;
            default:
                return UNKNOWN;
        }
    }
}
