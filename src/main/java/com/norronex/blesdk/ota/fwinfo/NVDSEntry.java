/*
 * Holds one NVDS record and writes it back as tag, status, stored length bytes and data, the same
 * layout NVDS parses.
 */
package com.norronex.blesdk.ota.fwinfo;

import com.norronex.blesdk.util.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * NVDS data structure
 */
class NVDSEntry {
    byte tag; //1 byte
    byte status; //1 byte
    /**
     * Kept as read, so serialize reproduces the input encoding; it must match data's length for
     * the output to parse back.
     */
    byte[] flexibleLen; //may be 1 byte or 2 bytes
    byte[] data;

    public NVDSEntry() {
    }

    @Override
    public String toString() {
        return " Tag: " + Converter.byteArrayToHexString(new byte[]{tag})
                + " Status: " + status + "  Data: " + Converter.byteArrayToHexString(data)
                + " Length: " + data.length;
    }

    /**
     * serialize to byte array
     *
     * @return tag, status, length and data bytes
     * @throws IOException
     */
    public byte[] serialize() throws IOException {
        // Needs flexibleLen and data set; the constructor leaves both null.
        ByteArrayOutputStream outc = new ByteArrayOutputStream();
        outc.write(tag);
        outc.write(status);
        outc.write(flexibleLen);
        outc.write(data);
        return outc.toByteArray();
    }


    @Override
    public boolean equals(Object obj) {
        // Ignores flexibleLen, so the one-byte and two-byte encodings of the same length compare
        // equal.
        return obj instanceof NVDSEntry && this.tag == ((NVDSEntry) obj).tag &&
                this.status == ((NVDSEntry) obj).status &&
                Arrays.equals(this.data, ((NVDSEntry) obj).data);
    }
}
