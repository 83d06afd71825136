/*
 * Names the NVDS tags of three bond slots, five tags per slot, plus the device address and the two
 * tags NVDS.merge keeps from partition 1. It also holds the sizes used to check bond metadata.
 */
package com.norronex.blesdk.ota.fwinfo;

/**
 * Structured tags in NVDS
 */
public class SpecialNvdsTag {
    public static final byte NVDS_TAG_PERIPH_BONDED = 0x39;
    public static final byte NVDS_TAG_PEER_LTK = (byte) 0xAB;
    public static final byte NVDS_TAG_LTK = (byte) 0x3E;
    public static final byte NVDS_TAG_PEER_BD_ADDRESS = (byte) 0x3C;
    public static final byte NVDS_TAG_PEER_IRK = (byte) 0xA1;

    public static final byte NVDS_TAG_PERIPH_BONDED_2 = (byte) 0x41;
    public static final byte NVDS_TAG_PEER_LTK_2 = (byte) 0xAC;
    public static final byte NVDS_TAG_LTK_2 = (byte) 0x04;
    public static final byte NVDS_TAG_PEER_BD_ADDRESS_2 = (byte) 0x43;
    public static final byte NVDS_TAG_PEER_IRK_2 = (byte) 0xA2;

    public static final byte NVDS_TAG_PERIPH_BONDED_3 = (byte) 0x42;
    public static final byte NVDS_TAG_PEER_LTK_3 = (byte) 0xAD;
    public static final byte NVDS_TAG_LTK_3 = (byte) 0x03;
    public static final byte NVDS_TAG_PEER_BD_ADDRESS_3 = (byte) 0x44;
    public static final byte NVDS_TAG_PEER_IRK_3 = (byte) 0xA6;

    /**
     * Each slot's peer IRK tag is reused, so in an SDK 5.3+ image that tag holds either an old IRK
     * or an 88-byte metadata record; NVDS tells them apart by length.
     */
    public static final byte NVDS_TAG_BLE_BOND_META0 = NVDS_TAG_PEER_IRK;    //sdk53 and later
    public static final byte NVDS_TAG_BLE_BOND_META1 = NVDS_TAG_PEER_IRK_2;  //sdk53 and later
    public static final byte NVDS_TAG_BLE_BOND_META2 = NVDS_TAG_PEER_IRK_3;  //sdk53 and later

    public static final byte NVDS_TAG_BD_ADDRESS = 0x01;

    public static final int NVDS_LEN_PEER_BD_ADDRESS = 7;
    public static final byte NVDS_DEFAULT_VAL_PEER_PRIV = 0x00;
    public static final int NVDS_LEN_PEER_PRIV = 1;
    public static final int NVDS_LEN_LTK = 28;
    public static final int NVDS_LEN_PERIPH_BONDED = 1;

    public static final int NVDS_LEN_PEER_IRK = 23;

    /**
     * Made of one slot's five old fields, joined in TAGS_META order, plus one zero byte, so the
     * fields must total 87 bytes.
     */
    public static final int NVDS_LEN_BLE_BOND_META = 88;//sdk53 and later

    /**
     * The order here sets the byte order inside the metadata record built by NVDS.createBondMeta,
     * and the array's length, five, is the field count it requires.
     */
    public static final byte[] TAGS_META_0 = {NVDS_TAG_PERIPH_BONDED, NVDS_TAG_PEER_BD_ADDRESS,
            NVDS_TAG_PEER_IRK, NVDS_TAG_PEER_LTK, NVDS_TAG_LTK};
    public static final byte[] TAGS_META_1 = {NVDS_TAG_PERIPH_BONDED_2, NVDS_TAG_PEER_BD_ADDRESS_2,
            NVDS_TAG_PEER_IRK_2, NVDS_TAG_PEER_LTK_2, NVDS_TAG_LTK_2};
    public static final byte[] TAGS_META_2 = {NVDS_TAG_PERIPH_BONDED_3, NVDS_TAG_PEER_BD_ADDRESS_3,
            NVDS_TAG_PEER_IRK_3, NVDS_TAG_PEER_LTK_3, NVDS_TAG_LTK_3};
    // user data support and iBeacon tags
    public static final byte EZS_USER_DATA_SUPPORT = (byte) 0xE5;
    /**
     * NVDS.merge adds these two tags and NVDS_TAG_BD_ADDRESS to the protected set on every merge,
     * so partition 1's values are kept.
     */
    public static final byte EZS_IBEACON_TX_POWER = (byte) 0xE4;
}
