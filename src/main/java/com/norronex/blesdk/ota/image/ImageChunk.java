/*
 * Public, mutable holder for one piece of an image: its offset, length, byte array and CRC value,
 * stored exactly as passed.
 */
package com.norronex.blesdk.ota.image;

public class ImageChunk {
	public int offset;
	public int length;
	public byte[] data;
	public int crc;
	public ImageChunk(int offset, int length, byte[] data, int crc) {
		super();
		this.offset = offset;
		this.length = length;
		this.data = data;
		this.crc = crc;
	}
}
