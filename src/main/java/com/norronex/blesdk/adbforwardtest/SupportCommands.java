/*
 * Holds the command names a PC may send after "Command:". TestServer matches them exactly, with
 * case, and reuses them as event names in its replies, so renaming one changes both sides of the
 * protocol.
 */
package com.norronex.blesdk.adbforwardtest;

public class SupportCommands {

	public static final String CMD_START_OTA = "StartOTA";
	public static final String CMD_CHECK_ARCHIVE = "CheckArchive";

	public static final String CMD_SCAN = "Scan";
	public static final String CMD_STOP_SCAN = "StopScan";

	public static final String CMD_DISCONNECT = "Disconnect";
	public static final String CMD_CONNECT = "Connect";

	public static final String CMD_WRITE_AT = "WriteAT";

	public static final String CMD_GET_BT_ADAPTER_STATUS = "GetBTAdapterStatus";
	public static final String CMD_DISABLE_BT_ADAPTER = "DisableBTAdapter";
	public static final String CMD_ENABLE_BT_ADAPTER = "EnableBTAdapter";

}
