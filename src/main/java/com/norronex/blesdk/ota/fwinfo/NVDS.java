/*
 * Parses, merges and re-serializes a non-volatile data store image: a 4-byte magic header followed
 * by entries of tag, status, a 1- or 2-byte length and data. Parsing fills a tag-ordered map of
 * NVDSEntry, keeps only entries whose status is OK, and records in nvdsStatus whether the whole
 * image was read. Merging starts from partition 1's entries and lays partition 2's over them,
 * except for tags in a static protected set shared by every instance. Under the SDK 5.3+ rule, the
 * old per-field bond tags of partition 1 are first packed into 88-byte bond metadata entries.
 * nvdsToBytes writes the map back in the same layout, and the dump methods render entries or a
 * comparison as hex text.
 */
package com.norronex.blesdk.ota.fwinfo;

import android.util.Log;

import com.norronex.blesdk.util.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Non volatile data structure format and encode/decode operation
 */
public class NVDS {
    /**
     * Header every image must begin with; parseRawNVDSBytes checks the four bytes one by one and
     * nvdsToBytes writes them first.
     */
    private static final byte[] MAGIC_NUMBER = {0x4E, 0x56, 0x44, 0x53};
    /**
     * Parsing keeps only entries with this status byte, and the bond metadata entries built here
     * are given it.
     */
    private static final byte NVDS_STATUS_OK = 0x06;
    /**
     * A tag byte of this value is read as a single filler byte: parsing steps over it without
     * reading a status or a length.
     */
    private static final byte NVDS_NO_TAG = (byte) 0xFF;
    private static final int MAGIC_NUMBER_LENGTH = 4;
    /**
     * NVDS_OK after a full parse or a merge, NVDS_CORRUPT after a bad header or a truncated entry,
     * and null after the no-argument constructor.
     */
    public NVDS_STATUS nvdsStatus;
    /**
     * Entries keyed by tag; parsing and merging build a TreeMap, so iteration follows signed byte
     * order, with 0x80 to 0xFF before 0x00 to 0x7F.
     */
    Map<Byte, NVDSEntry> nvdsHash;
    /**
     * Static, so all instances and all merges share it, and tags are only ever added. A tag
     * protected once, including the bond metadata tags added by an SDK 5.3+ merge, stays protected
     * for every later merge.
     */
    private static Set<Byte> notOverWrittenTags = new HashSet<>();


    /**
     * Leaves nvdsHash and nvdsStatus null, so nvdsToBytes and dumpEntrySet need the map to be set
     * first.
     */
    public NVDS() {

    }

    /**
     * A null, short or wrongly headed input gives an empty map with NVDS_CORRUPT status rather
     * than an exception.
     */
    public NVDS(byte[] nvdsData) {
        nvdsHash = parseRawNVDSBytes(nvdsData);
    }

    /**
     * Both partitions need non-null maps; partition1NVDS's own map can lose its old bond tags
     * during the merge.
     */
    public NVDS(NVDS partition1NVDS, NVDS partition2NVDS, NvdsProcessRule processRule) {
        nvdsHash = merge(partition1NVDS, partition2NVDS, processRule);
        nvdsStatus = NVDS_STATUS.NVDS_OK;
    }

    /**
     * Output order follows the map's signed tag order, not the order of the parsed input. Entries
     * dropped in parsing, such as filler or entries whose status is not OK, are not written back.
     * Each entry writes the length bytes it was stored with.
     */
    public byte[] nvdsToBytes() throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        outStream.write(MAGIC_NUMBER);
        for (Map.Entry<Byte, NVDSEntry> entry : nvdsHash.entrySet()) {
            outStream.write(entry.getValue().serialize());
        }
        return outStream.toByteArray();
    }

    private static void addBondMetaEntry(Map<Byte, NVDSEntry> targetNVDS,
                                         List<byte[]> bondMetaFields, byte metaTagKey) {
        // Null when the fields don't make up a full 88-byte record; nothing is added then, and the
        // slot keeps whatever retMap already holds.
        NVDSEntry metaEntry = createBondMeta(bondMetaFields, metaTagKey);
        if (metaEntry != null) {
            targetNVDS.put(metaEntry.tag, metaEntry);
        }
    }

    private static Map<Byte, NVDSEntry> merge(NVDS partition1NVDS, NVDS partition2NVDS,
                                              NvdsProcessRule processRule) {
        //Merge two NVDS structures.
        //For duplicate entries, entries of partition1NVDS will be overwritten
        Map<Byte, NVDSEntry> retMap = new TreeMap<>(partition1NVDS.nvdsHash);
        //not over write bd address, user data support and iBeacon tx power
        notOverWrittenTags.add(SpecialNvdsTag.NVDS_TAG_BD_ADDRESS);
        notOverWrittenTags.add(SpecialNvdsTag.EZS_USER_DATA_SUPPORT);
        notOverWrittenTags.add(SpecialNvdsTag.EZS_IBEACON_TX_POWER);
        /* duplicate entries with bond info are possible */
        if (processRule.equals(NvdsProcessRule.SDK_53_PLUS)) {
            // Each slot is handled on its own. A slot whose metadata tag already holds 88 bytes
            // yields only four fields, so createBondMeta returns null for it.
            List<byte[]> meta0 = extractBondMetaData(partition1NVDS, SpecialNvdsTag.TAGS_META_0);
            List<byte[]> meta1 = extractBondMetaData(partition1NVDS, SpecialNvdsTag.TAGS_META_1);
            List<byte[]> meta2 = extractBondMetaData(partition1NVDS, SpecialNvdsTag.TAGS_META_2);
            addBondMetaEntry(retMap, meta0, SpecialNvdsTag.NVDS_TAG_BLE_BOND_META0);
            addBondMetaEntry(retMap, meta1, SpecialNvdsTag.NVDS_TAG_BLE_BOND_META1);
            addBondMetaEntry(retMap, meta2, SpecialNvdsTag.NVDS_TAG_BLE_BOND_META2);
            // Protecting the metadata tags keeps partition 2's bond entries from replacing
            // partition 1's bonds; because the set is static, they stay protected in later
            // SDK_52_LEGACY merges too.
            notOverWrittenTags.add(SpecialNvdsTag.NVDS_TAG_BLE_BOND_META0);
            notOverWrittenTags.add(SpecialNvdsTag.NVDS_TAG_BLE_BOND_META1);
            notOverWrittenTags.add(SpecialNvdsTag.NVDS_TAG_BLE_BOND_META2);
        }
        // Partition 2's entries replace same-tagged entries of partition 1 or are added as new
        // ones; partition 2's protected tags are dropped even when partition 1 lacks them.
        for (NVDSEntry entry : partition2NVDS.nvdsHash.values()) {
            if (!notOverWrittenTags.contains(entry.tag)) {
                retMap.put(entry.tag, entry);
            }
        }
        return retMap;
    }

    /**
     * Removes the collected tags from nvds's own map, so the NVDS passed in is changed. Fields
     * come back in allTags order (bonded flag, peer address, IRK, peer LTK, LTK), and absent tags
     * are skipped.
     */
    private static List<byte[]> extractBondMetaData(NVDS nvds, byte[] allTags) {
        List<byte[]> metaRawData = new ArrayList<>();
        NVDSEntry entry;
        for (byte tag : allTags) {
            // Each slot's IRK tag doubles as that slot's metadata tag, so the entry's length tells
            // the two formats apart.
            if (isNewBondMetaKey(tag)) {
                entry = nvds.nvdsHash.get(tag);
                // already in new bond metadata format (88 bytes), keep it
                if (entry != null && entry.data.length ==
                        SpecialNvdsTag.NVDS_LEN_BLE_BOND_META) {
                    continue;
                }
            }
            // old bond metadata format, move the data out
            entry = nvds.nvdsHash.remove(tag);
            if (entry != null) {
                metaRawData.add(entry.data);
            }
        }
        return metaRawData;
    }

    /**
     * Needs exactly five fields, one for each tag of a slot. For example, fields of 1, 7, 23, 28
     * and 28 bytes join to 87 bytes, and the trailing zero makes 88, which passes the check. A
     * slot with one missing tag gives four fields and null.
     */
    private static NVDSEntry createBondMeta(List<byte[]> meteDatas, byte metaTagKey) {
        if (meteDatas.size() != SpecialNvdsTag.TAGS_META_0.length) {
            return null;
        }
        NVDSEntry entry = new NVDSEntry();
        entry.tag = metaTagKey;
        entry.status = NVDS_STATUS_OK;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        for (byte[] data : meteDatas) {
            try {
                outStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        outStream.write(0);
        entry.data = outStream.toByteArray();
        if (entry.data.length != SpecialNvdsTag.NVDS_LEN_BLE_BOND_META) {// error
            return null;
        }
        // Because of the 88-byte check above, the single-byte branch is the one taken, and the
        // length byte is 0x58. The two-byte form puts the low 7 bits in the first byte and bit 7
        // in the second.
        if (entry.data.length > 127) {
            entry.flexibleLen = new byte[2];
            entry.flexibleLen[0] = (byte) (entry.data.length & 0x7f);
            entry.flexibleLen[1] = (byte) ((entry.data.length & 0x80) >> 7);
        } else {
            entry.flexibleLen = new byte[1];
            entry.flexibleLen[0] = (byte) entry.data.length;
        }
        return entry;
    }

    /**
     * Sorts entries by tag: lost ones are only in nvds1, differences are in both but unequal,
     * added ones are only in nvds2, and equals are the rest. Differences list nvds1's entry.
     * Equality compares tag, status and data, not the length bytes.
     */
    public static String dumpCompareResultToString(NVDS nvds1, NVDS nvds2) {
        Map<Byte, NVDSEntry> nvdsHash1 = new TreeMap<>(nvds1.nvdsHash);
        Map<Byte, NVDSEntry> nvdsHash2 = new TreeMap<>(nvds2.nvdsHash);

        Map<Byte, NVDSEntry> lost = new TreeMap<>();
        Map<Byte, NVDSEntry> diff = new TreeMap<>();
        Map<Byte, NVDSEntry> add = new TreeMap<>();
        Map<Byte, NVDSEntry> equals = new TreeMap<>();

        // build lost and diff
        for (Map.Entry<Byte, NVDSEntry> entry : nvds1.nvdsHash.entrySet()) {
            if (!nvdsHash2.containsKey(entry.getKey())) {
                lost.put(entry.getKey(), entry.getValue());
            } else {
                if (!nvdsHash2.get(entry.getKey()).equals(entry.getValue())) {
                    diff.put(entry.getKey(), entry.getValue());
                } else {
                    equals.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // build add
        for (Map.Entry<Byte, NVDSEntry> entry : nvds2.nvdsHash.entrySet()) {
            if (!nvdsHash1.containsKey(entry.getKey())) {
                add.put(entry.getKey(), entry.getValue());
            }
        }

        StringBuilder dump = new StringBuilder("---Comparison Dump---\n");
        String lostEntries = dumpEntrySetToString(lost);
        String diffEntries = dumpEntrySetToString(diff);
        String addEntries = dumpEntrySetToString(add);
        String equalsEntries = dumpEntrySetToString(equals);

        String gap = "---Lost---\n";
        dump.append(gap).append(lostEntries);
        gap = "---Differences---\n";
        dump.append(gap).append(diffEntries);
        gap = "---Added---\n";
        dump.append(gap).append(addEntries);
        gap = "---Equals---\n";
        dump.append(gap).append(equalsEntries);
        return dump.toString();
    }

    /**
     * One line per entry, in tag order, with status and data in hex.
     */
    private static String dumpEntrySetToString(Map<Byte, NVDSEntry> map) {
        StringBuilder dump = new StringBuilder();
        for (NVDSEntry entry : map.values()) {
            String log = String.format("tag 0x%02X, status 0x%02X, data: %s \n",
                    entry.tag, entry.status, Converter.byteArrayToHexString(entry.data));
            dump.append(log);
        }
        return dump.toString();
    }

    private Map<Byte, NVDSEntry> parseRawNVDSBytes(byte[] data) {
        Map<Byte, NVDSEntry> nvdsEntryMap = new TreeMap<>();
        int i;
        int j;
        if (data == null || data.length < MAGIC_NUMBER_LENGTH ||
                data[0] != MAGIC_NUMBER[0] || data[1] != MAGIC_NUMBER[1] ||
                data[2] != MAGIC_NUMBER[2] || data[3] != MAGIC_NUMBER[3]) {
            Log.e("NVDS", "MAGIC NUMBER ERROR");
            nvdsStatus = NVDS_STATUS.NVDS_CORRUPT;
            return nvdsEntryMap;
        }

        // Each step reads a tag, then a status and a first length byte; a later entry with the
        // same tag replaces the earlier one in the map.
        for (i = MAGIC_NUMBER_LENGTH; i < data.length; ) {
            NVDSEntry nvdsEntry = new NVDSEntry();
            nvdsEntry.tag = data[i++];
            // Only the tag byte is consumed, so a run of 0xFF padding is skipped one byte at a
            // time.
            if (nvdsEntry.tag == NVDS_NO_TAG) {
                continue;
            }
            // The status byte and the first length byte must both be present.
            if (data.length - i < 2) {
                return truncatedEntry(nvdsEntryMap);
            }
            nvdsEntry.status = data[i++];
            int len = data[i++] & 0xFF;
            // high bit set: length continues in the next byte
            if ((0x80 & data[i - 1]) == 0x80) {
                // The continuation length byte must be present too.
                if (i >= data.length) {
                    return truncatedEntry(nvdsEntryMap);
                }
                byte lenLow = data[i - 1];
                byte lenHigh = data[i++];
                // Bytes 0xD8 0x00 give 0x58 = 88, and bytes 0x80 0x01 give 0 + 128 = 128. lenHigh
                // is sign-extended, so a second byte of 0x80 or more gives a negative length,
                // which the next check rejects.
                len = (lenLow & 0x7F) + (lenHigh << 7);
                nvdsEntry.flexibleLen = new byte[]{lenLow, lenHigh};
            } else {
                nvdsEntry.flexibleLen = new byte[]{(byte) len};
            }

            // The data must fit in the remaining bytes; otherwise parsing stops with the entries
            // read so far and CORRUPT status.
            if (len < 0 || len > data.length - i) {
                return truncatedEntry(nvdsEntryMap);
            }
            byte[] value = new byte[len];
            for (j = 0; j < value.length; j++) {
                value[j] = data[i++];
            }
            nvdsEntry.data = value;
            // Entries with any other status are consumed but not stored, so they are not in
            // nvdsToBytes output.
            if (nvdsEntry.status == NVDS_STATUS_OK) {
                nvdsEntryMap.put(nvdsEntry.tag, nvdsEntry);
            }
        }
        nvdsStatus = NVDS_STATUS.NVDS_OK;
        return nvdsEntryMap;
    }

    /**
     * Returns the partial map as it is, so callers keep the entries read before the short entry.
     */
    private Map<Byte, NVDSEntry> truncatedEntry(Map<Byte, NVDSEntry> nvdsEntryMap) {
        Log.e("NVDS", "ENTRY LENGTH ERROR");
        nvdsStatus = NVDS_STATUS.NVDS_CORRUPT;
        return nvdsEntryMap;
    }

    /**
     * Same line format as dumpEntrySetToString, after a leading newline; needs nvdsHash to be set.
     */
    public String dumpEntrySet() {
        StringBuilder dump = new StringBuilder("\n");
        for (NVDSEntry entry : nvdsHash.values()) {
            String log = String.format("tag 0x%02X, status 0x%02X, data: %s \n",
                    entry.tag, entry.status, Converter.byteArrayToHexString(entry.data));
            dump.append(log);
        }
        return dump.toString();
    }

    /**
     * Adds to the shared protected list used by every later merge. Each tag is kept once.
     */
    public static void configNonOverWrittenTags(List<Byte> tags) {
        notOverWrittenTags.addAll(tags);
    }


    /**
     * The three metadata tags are the same values as the three slots' peer IRK tags.
     */
    private static boolean isNewBondMetaKey(byte key) {
        return key == SpecialNvdsTag.NVDS_TAG_BLE_BOND_META0 ||
                key == SpecialNvdsTag.NVDS_TAG_BLE_BOND_META1 ||
                key == SpecialNvdsTag.NVDS_TAG_BLE_BOND_META2;
    }
}
