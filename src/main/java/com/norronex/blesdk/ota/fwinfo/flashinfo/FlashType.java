/*
 * Defines the flash kinds as enum constants, each carrying a one-byte code that getNumVal returns;
 * RRAM uses 0x20 rather than continuing the 0x1 to 0x9 run.
 */
package com.norronex.blesdk.ota.fwinfo.flashinfo;

public enum FlashType {
	UNKNOWN				((byte) 0),
	INTEL_28F320C3		((byte) 0x1),
	INTEL_28F800C3		((byte) 0x2),
	NUMONYX_M25P128		((byte) 0x3),
	MICRON				((byte) 0x4),
	MACRONIX			((byte) 0x5),
	WINBOND				((byte) 0x6),
	GIGA				((byte) 0x7),
	FUDAN				((byte) 0x8),
	PUYA				((byte) 0x9),
    RRAM                ((byte) 0x20);
	private byte numVal;
	FlashType(byte val) {
		numVal = val;
	}


	public byte getNumVal() {
		return numVal;
	}
}
