/*
 * Wraps one message in either direction. The two-argument constructor builds an outgoing message
 * whose raw bytes are the message id followed by the parameters. The byte-array constructor parses
 * a reply laid out as one leading byte, then the message id, the status and the parameters.
 */
package com.norronex.blesdk.ota.taskmanagment.packet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ATPacket {
	private byte[] raw;
	private byte msgId;
	private byte[] parameters;
	private byte status;
	private boolean isStatusSuccess;
	public ATPacket(byte msgId, byte[] parameters) 
	{
		this.msgId = msgId;
		this.parameters = parameters;
		try {
			this.raw = createMessage(msgId, parameters);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public ATPacket(byte[] raw) {
		this.raw = raw;
		// Input shorter than 3 bytes keeps only raw, leaving msgId and status at 0 and parameters
		// null. For example, [x, 0x05, 0x00, 0xAA] gives msgId 0x05, status 0x00 and parameters
		// [0xAA].
		if(raw.length >= 3) {
			//TODO 
			//should check message id
			this.msgId = raw[1];
			this.status = raw[2];
			this.parameters = new byte[raw.length - 3];
			System.arraycopy(raw, 3, parameters, 0, parameters.length);
			
		}
	}

	public byte Status() {
		return status;
	}
	
	public void setStatusSucces() {
		isStatusSuccess = true;
	}
	public boolean isStatusSuccess() {
		return isStatusSuccess;
	}
	
	public byte[] getRaw() {
		return raw;
	}

	public byte[] getParameters() {
		return parameters;
	}
	public byte getMsgId() {
		return msgId;
	}
	
	/**
	 * A null parameters array yields the single id byte.
	 */
	public static byte[] createMessage(byte msgId, byte[] parameters) throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(msgId);
		if(parameters != null) {
			stream.write(parameters);
		}
		return stream.toByteArray();
	}
}
