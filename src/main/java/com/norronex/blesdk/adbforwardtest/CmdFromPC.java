/*
 * Parses a line like "Command:Connect,Param:AA:BB:CC:DD:EE:FF" into the command "Connect" and its
 * param. The param is empty when the line has no comma.
 */
package com.norronex.blesdk.adbforwardtest;

public class CmdFromPC {

	private static final String HEADER_CMD = "Command:";
	private static final String HEADER_PARAM = "Param:";
	private String param;
	private String command;
	
	public CmdFromPC(String cmdRaw) {
		// The limit of 2 keeps any later commas inside the param. Each part is assumed to start
		// with its header, because substring only drops that many characters and does not check
		// them.
		String[] parts = cmdRaw.trim().split(",", 2);
		command = parts[0].substring(HEADER_CMD.length());
		param = parts.length > 1 ? parts[1].substring(HEADER_PARAM.length()) : "";
	}

	public String getParam() {
		return param;
	}

	public String getCommand() {
		return command;
	}
}
