/*
 * Holds GATT service, characteristic and descriptor UUIDs as lowercase strings and maps some of
 * them to readable names through a static table filled once at class load.
 */
package com.norronex.blesdk.constants;

import java.util.HashMap;

public class NorronexGattUUID {
    public final static String NORRONEX_OTA_SERVICE = "a0e78d39-75b5-4182-8fdc-c4b7365c9062";             // OTA
    public final static String NORRONEX_DTS_MAILBOX_CHARACTERISTIC = "cb91b0d6-3080-dbfb-876b-407db045e52b";
    public final static String NORRONEX_ATCMD_SERVIE = "41746d6f-7369-6350-562d-626561636f6e";
    public final static String NORRONEX_ATCMD_INPUT_CHARC = "41746d6f-7369-6300-0000-000000000001";

    public final static String MAF_NAME_CHARC = "00002a29-0000-1000-8000-00805f9b34fb";

    // for Echo service
    public final static String ECHO_SERVICE = "41746d6f-7369-6320-4563-686f53560004";
    public final static String ECHO_NOTIFY_CHARC = "41746d6f-7369-6320-4563-686f43484e54";
    public final static String ECHO_RW_CHARAC = "41746d6f-7369-6320-4563-686f43485257";

    /**
     * Standard Bluetooth descriptor that configures notifications and indications for a
     * characteristic.
     */
    public final static String CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";
    public final static String DEVICE_INFO_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    public final static String NORRONEX_RF_SOURCE_SERVIE = "41746d6f-7369-6352-462d-736f75726365";

    /**
     * Keys are lowercase UUID strings; the echo, RF source and descriptor UUIDs are not
     * registered, so lookup falls back for them.
     */
    private static HashMap<String, String> attributes = new HashMap();

    static {
        attributes.put(NORRONEX_OTA_SERVICE, "Norronex OTA Service");
        attributes.put(NORRONEX_DTS_MAILBOX_CHARACTERISTIC, "Norronex MailBox Charc.");

        attributes.put(NORRONEX_ATCMD_SERVIE, "Norronex AT Cmd Service");
        attributes.put(NORRONEX_ATCMD_INPUT_CHARC, "Norronex AT Cmd Input");

        attributes.put(DEVICE_INFO_SERVICE, "Device Information Service");
        attributes.put(MAF_NAME_CHARC, "MAF. Name Charc.");
    }

    /**
     * Lowercases the input before the lookup, so an uppercase UUID still matches; a null uuid
     * throws NullPointerException, and an unregistered one such as the echo service UUID returns
     * defaultName.
     */
    public static String lookup(String uuid, String defaultName) {
        String s = attributes.get(uuid.toLowerCase());
        return s != null ? s : defaultName;
    }
}
