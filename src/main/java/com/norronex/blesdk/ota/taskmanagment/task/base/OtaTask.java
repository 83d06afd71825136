/*
 * Adds byte-layout builders for the upgrade protocol on top of ATTask. Subclasses call them inside
 * genPackets to build the parameter bytes for erase, write-start, write-continue and read
 * commands. Each builder writes its fields in a fixed order into a ByteArrayOutputStream;
 * readSingle also wraps its result in an ATPacket with the READ message id.
 */
package com.norronex.blesdk.ota.taskmanagment.task.base;

import com.norronex.blesdk.ota.CmdEvtCode.UpgradeEraseFlags;
import com.norronex.blesdk.ota.CmdEvtCode.UpgradeMessageID;
import com.norronex.blesdk.ota.CmdEvtCode.UpgradeParamReadFlags;
import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;
import com.norronex.blesdk.ota.taskmanagment.packet.ATPacket;
import com.norronex.blesdk.util.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class OtaTask extends ATTask {
	protected OtaTaskManager otaTaskManager; 

	public final static int UPGRADE_PARAM_WRITE_START_LENGTH = 9;
	public final static int UPGRADE_MSG_COMMAND_HEADER_LENGTH = 1;
	/**
	 * Matches the header bytes writeContinue places before the fragment: reqSeqNo, fragSeqNo and a
	 * two-byte fragOffset.
	 */
	public final static int UPGRADE_PARAM_WRITE_CONTINUE_LENGTH = 4;

	public OtaTask(OtaTaskManager taskManager) {
		super(taskManager);
		otaTaskManager = taskManager;
	}
	protected byte[] eraseSector(byte[] payload, boolean isVerify) {
		// The flags byte comes first, with the verify bit ORed in only when isVerify is set; the
		// payload follows unchanged.
		byte flags = 0;
    	if(isVerify)
    		flags = (byte) (flags | UpgradeEraseFlags.UPGRADE_ERASE_FLAGS_VERIFY_ERASE.getNumVal());
    	
    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
    	stream.write(flags);
		try {
	    	stream.write(payload);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stream.toByteArray();
	}
	
	protected byte[] descriptor(int offset, int length) { 
    	// Offset bytes come before length bytes, each in the width and byte order Converter gives
    	// by default.
    	byte[] offsetBytes = Converter.intToBytes(offset);
    	byte[] lengthBytes = Converter.intToBytes(length);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
    	try {
    		stream.write(offsetBytes);
			stream.write(lengthBytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return stream.toByteArray();
	}

	protected byte[] writeStart(byte type, int reqSeqNo, int imgFragCount, int firstFragStartOffset, byte[] firstFragMsg, int imgLen) {
		writeLog(TAG, "Write Start: " +
				"Req Seq: " + reqSeqNo +
				" frag count: " + imgFragCount +
				" start offset " + firstFragStartOffset +
				" total Length: " + imgLen +
				" start length: " + firstFragMsg.length);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			// Field order: type, first-fragment offset, image length in two bytes, fragment count,
			// request sequence number, then the first fragment's bytes.
			stream.write(type);
			stream.write(Converter.intToBytes(firstFragStartOffset));
			stream.write(Converter.intToBytes(imgLen,2));
			stream.write(Converter.intToByte(imgFragCount));
			stream.write(Converter.intToByte(reqSeqNo));
			stream.write(firstFragMsg);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stream.toByteArray();
	}

	/**
	 * Field order is request sequence number, fragment sequence number, and fragOffset in two bytes,
	 * followed by the fragment bytes.
	 */
	protected byte[] writeContinue(int reqSeqNo, int fragSeqNo, int fragOffset, byte[] fragMsg) {
		writeLog(TAG, "Write Continue: " +
				"Req Seq: " + reqSeqNo +
				" frag seq: " + fragSeqNo +
				" frag offset " + fragOffset +
				" frag Length: " + fragMsg.length);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {

			stream.write(Converter.intToByte(reqSeqNo));
			stream.write(Converter.intToByte(fragSeqNo));
			stream.write(Converter.intToBytes(fragOffset,2));
			// The result is the four header bytes plus the fragment, so a 16-byte fragment gives
			// 20 bytes.
			stream.write(fragMsg);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return stream.toByteArray();
	}

	protected ATPacket readSingle(int ptr, int len, boolean is_input_ptr_active) {
    	byte flags = 0;
		// Sets the active-part bit only when the pointer refers to the active part.
		if(is_input_ptr_active)
			flags = (byte) (flags | UpgradeParamReadFlags.UPGRADE_PARAM_READ_FLAGS_ACTIVE_PART.getNumVal());
		byte[] cmd = readParam(flags, ptr, len);
		return new ATPacket(UpgradeMessageID.UPGRADE_MESSAGE_ID_READ.getVal(), cmd);
	}

	protected byte[] readParam(byte flags, int ptr, int len) {
		// The layout is one flags byte, a four-byte pointer and a two-byte length, 7 bytes in all.
		// If a write fails, the method returns null instead of a partial array.
		byte[] ptrBytes = Converter.intToBytes(ptr, 4);
		byte[] lenBytes = Converter.intToBytes(len, 2);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(flags);
		try {
			stream.write(ptrBytes);
			stream.write(lenBytes);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return stream.toByteArray();
	}
}
