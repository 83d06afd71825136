package com.norronex.blesdk.ota.fwinfo;

import com.norronex.blesdk.util.Converter;

import java.util.Arrays;

/**
 * parsed information of QC command
 */
public class QueryInformation {
    public int version;
    public int capabilities;
    public boolean optionalErase;
    public boolean bootLegacy = true;
    public boolean noTestBoot;
    public boolean hybrid;
    public byte[] boardID;
    public int bufferSize;
    public int eraseSize;
    public int flashType;
    public int capacity;
    public int partitionSize;
    public int nvdsOffset;
    public int nvdsSize;
    public byte activeStatus;
    public byte inactiveStatus;
    public byte[] debug;
    public int exchangedMtu;
    public String sdkVersion = "";

    /**
     * construct from byte array
     *
     * @param qcIndArray value of QC ind
     */
    public QueryInformation(byte[] qcIndArray) {
        // Needs at least 21 bytes. MTU needs 23 and the SDK version needs 27.
        processQueryResults(qcIndArray);
    }

    /**
     * QC Ind information, byte layout:
     * <pre>
     *  [0]       version
     *  [1]       upgrade capabilities, see UpgdCapFlag
     *  [2..3]    board ID
     *  [4]       streaming buffer size, multiple of 256 bytes
     *  [5]       erase unit size, multiple of 256 bytes
     *  [6]       flash type
     *  [7..8]    total flash size, multiple of 16K
     *  [9..10]   partition size, multiple of 16K (1K with small memory model)
     *  [11..13]  NVDS offset, bits 8..31
     *  [14]      NVDS size, number of 1K
     *  [15]      active partition status
     *  [16]      inactive partition status
     *  [17..20]  debug field
     *  [21..22]  MTU exchanged with the central, if present
     *  [23..26]  sdk version, if present
     * </pre>
     *
     * @param info qc ind data
     */
    public void processQueryResults(byte[] info) {
        // Bytes are sign-extended. For example, info[1] = 0x88 gives capabilities = -120, yet the
        // low flag bits still test correctly: small memory model and hybrid are both true.
        version = info[0];
        capabilities = info[1];
        optionalErase = (capabilities & UpgdCapFlag.OPTIONAL_ERASE) != 0;
        bootLegacy = (capabilities & UpgdCapFlag.UPGRADE_MCUBOOT) == 0;
        noTestBoot = (capabilities & UpgdCapFlag.NO_TEST_BOOT) != 0;
        hybrid = (capabilities & UpgdCapFlag.HYBRID_PART) != 0;
        boardID = Arrays.copyOfRange(info, 2, 4);
        // For example, 0x04 gives 4 * 256 = 1024 bytes.
        bufferSize = (info[4] & 0xFF) * 256;
        eraseSize = (info[5] & 0xFF) * 256;
        flashType = info[6];

        // For example, bytes 0x40 0x00 give 64 * 16K = 1048576 bytes.
        capacity = (info[7] & 0xFF | ((info[8] & 0xFF) << 8)) * (16) * 1024;
        int mul = 16;
        // With the small memory model, partition size counts in 1K units instead of 16K.
        if ((capabilities & UpgdCapFlag.SMALL_MEM_MODEL) != 0) {
            mul = 1;
        }
        partitionSize =
                (info[9] & 0xFF | ((info[10] & 0xFF) << 8)) * mul * 1024;


        // The low byte is always zero. For example, 0x40 0x07 0x00 gives 0x00074000. If info[13]
        // is 0x80 or more, the result is negative.
        nvdsOffset = (info[11] & 0xFF) << 8
                | 0
                | ((info[12] & 0xFF) << 16)
                | ((info[13] & 0xFF) << 24);
        nvdsSize = (info[14] & 0xFF) * 1024;
        activeStatus = info[15];
        inactiveStatus = info[16];
        debug = new byte[]{info[17], info[18], info[19], info[20]};

        // When this method is called again with a shorter array, exchangedMtu and sdkVersion keep
        // their earlier values.
        if (info.length > 22) {
            exchangedMtu = (info[21] & 0xFF) | (info[22] & 0xFF) << 8;
        }

        if (info.length > 26) {
            // Each byte is printed signed, so a byte of 0x80 or more shows as a negative number.
            sdkVersion = String.format("%d.%d.%d.%d", info[23], info[24], info[25], info[26]);

        }
    }

    @Override
    public String toString() {
        return "QueryInformation:\n" +
                "version: " + version + "\n" +
                "capabilities: " + capabilities + "\n" +
                "optional erase: " + optionalErase + "\n" +
                "legacy boot: " + bootLegacy + "\n" +
                "no test boot: " + noTestBoot + "\n" +
                "hybrid: " + hybrid + "\n" +
                "boardID: " + Converter.byteArrayToHexString(boardID) + "\n" +
                "bufferSize: " + bufferSize + "\n" +
                "eraseSize: " + eraseSize + "\n" +
                "flashType " + flashType + "\n" +
                "capacity: " + capacity + String.format("(0x%08X)", capacity) + "\n" +
                "partitionSize: " + partitionSize + String.format("(0x%08X)", partitionSize) + "\n" +
                "nvdsOffset: " + nvdsOffset + String.format("(0x%08X)", nvdsOffset) + "\n" +
                "nvdsSize: " + nvdsSize + String.format("(0x%08X)", nvdsSize) + "\n" +
                "activeStatus " + activeStatus + "\n" +
                "inactiveStatus: " + inactiveStatus + "\n" +
                "debug: " + Converter.byteArrayToHexString(debug) + "\n" +
                "exchangedMtu: " + exchangedMtu + "\n" +
                "sdk version: " + sdkVersion + "\n";
    }

    /**
     * Capabilities flag bits
     */
    static class UpgdCapFlag {
        static final int STREAM = 0x01;
        static final int DUAL_BUFFER = 0x02;
        static final int SMALL_MEM_MODEL = 0x08;
        static final int OPTIONAL_ERASE = 0x10;
        static final int UPGRADE_MCUBOOT = 0x20;
        static final int NO_TEST_BOOT = 0x40;
        static final int HYBRID_PART = 0x80;
    }
}
