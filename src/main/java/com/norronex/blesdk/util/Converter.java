/*
 * Converts between integers and little-endian byte arrays, and between byte arrays and hex text.
 * Every method is static, and the only shared state is the hex digit table.
 */
package com.norronex.blesdk.util;

import java.util.Locale;

public class Converter {

    private static final char[] mChars = "0123456789ABCDEF".toCharArray();

    public static byte[] intToBytes(int n) {
        return intToBytes(n, 4);
    }

    /**
     * Writes the low N bytes of n, least significant first: 0x12345678 with N=4 gives 78 56 34 12.
     * With N above 4 the bytes repeat, because int shifts use only the low five bits of the shift
     * count.
     */
    public static byte[] intToBytes(int n, int N) {
        byte[] b = new byte[N];

        for (int i = 0; i < N; i++) {
            b[i] = (byte) ((n >> (i * 8)) & 0xFF);
        }
        return b;
    }

    public static byte[] shortToBytes(short n) {
        byte[] b = new byte[2];
        for (int i = 0; i < 2; i++) {
            b[i] = (byte) (n >> (i * 8));
        }
        return b;
    }

    /**
     * Reads bytes little-endian, the inverse of intToBytes: {0x78,0x56} gives 0x5678.
     */
    public static int bytesToInt(byte[] bytes) {
        int num = 0;
        for (int i = 0; i < bytes.length; i++) {
            int shift = i * 8;
            num += ((bytes[i] & 0xff) << shift);
        }
        return num;
    }

    public static String byteArrayToHexString(byte[] array) {
        if (array == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two uppercase digits and a space, so {0x0A,0xFF} yields "0A FF" after
        // the trim.
        for (int i = 0; i < array.length; ++i) {
            sb.append(mChars[(array[i] & 0xFF) >> 4]);
            sb.append(mChars[array[i] & 0x0F]);
            sb.append(' ');
        }
        return sb.toString().trim().toUpperCase(Locale.US);
    }

    /**
     * Expects an even number of hex digits and no separators.
     */
    public static byte[] hexStringToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static int BytesToU16(byte h, byte l) {
        return (((h & 0xFF) << 8) + (l & 0xFF));
    }

    public static byte intToByte(int n) {
        return (byte) (n & 0xFF);
    }
}
