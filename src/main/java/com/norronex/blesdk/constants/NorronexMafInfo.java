/*
 * Manufacturer IDs, advertisement type bytes and flag bits.
 */
package com.norronex.blesdk.constants;

public class NorronexMafInfo {
    public final static int ComID = 2596; //0x0a24
    /**
     * Same two bytes as ComID in swapped order: 0x0a24 becomes 0x240a.
     */
    public final static int DeprecatedComID = 9226; //0x240a

    //advertisement packet
    public static final byte ADV_MAF_ID_PV_SENSOR = 0x00;
    public static final byte ADV_MAF_ID_VENDOR_APP = 0x01;

    /**
     * Single-bit masks: 0x01, 0x10 and 0x20 share no bits, so each can be tested with & on one
     * flags byte.
     */
    public static final byte ADV_SUPPORT_HARV_BIT = 0x01;
    public static final byte ADV_PLATFORM_ATMX2_BIT = 0x10;
    public static final byte ADV_PLATFORM_ATM33_BIT = 0x20;
}
