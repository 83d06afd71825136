/*
 * Checks how a scan result's manufacturer-specific data becomes a board family, an example kind
 * and sensor readings, and how the sort comparators order scan results. Each decoding test builds
 * a raw advertising record with wrap from byte arrays made by maf, then reads the decoded values
 * back through assertBoard. The sort test turns each sorted list into a string of address endings
 * with order, so one comparison checks a whole ordering.
 */
package com.norronex.blesdk.scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.norronex.blesdk.constants.NorronexExample;
import com.norronex.blesdk.constants.NorronexFamily;
import com.norronex.blesdk.constants.NorronexMafInfo;
import com.norronex.blesdk.scanner.sorter.SortOptionFactory;
import com.norronex.blesdk.scanner.wrap.WrapScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** WrapScanResult's reading of the manufacturer data, and SortOptionFactory's orders. */
@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {

    // A scan result whose record holds each {companyId, data...} as manufacturer-specific data.
    private static WrapScanResult wrap(String name, String address, int rssi, byte[]... mafs) {
        // The 64-byte buffer caps the whole record; ByteBuffer.put throws BufferOverflowException
        // if the structures written exceed it.
        ByteBuffer record = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06});
        for (byte[] maf : mafs) {
            // The length byte counts the 0xFF type byte plus the maf bytes, so a 5-byte maf is
            // written as 06 FF followed by its five bytes.
            record.put((byte) (maf.length + 1)).put((byte) 0xFF).put(maf);
        }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Only the bytes written so far go to ScanRecord.parseFromBytes, so no zero padding
        // follows the last structure; the timestamp is 0.
        return new WrapScanResult(new ScanResult(device, ScanRecord.parseFromBytes(Arrays.copyOf(record.array(),
                record.position())), rssi, 0));
    }

    /**
     * Lays out one manufacturer data entry: company ID low byte first, then high byte, then each
     * data value cut to its low 8 bits, so 0xE8 is stored as the byte -24 and reads back as 0xE8
     * when taken unsigned.
     */
    private static byte[] maf(int companyId, int... data) {
        byte[] bytes = new byte[2 + data.length];
        bytes[0] = (byte) companyId;
        bytes[1] = (byte) (companyId >> 8);
        for (int i = 0; i < data.length; i++) {
            bytes[2 + i] = (byte) data[i];
        }
        return bytes;
    }

    /**
     * Checks all seven decoded values at once, with the doubles compared within 1e-9.
     */
    private static void assertBoard(WrapScanResult r, NorronexFamily family, NorronexExample example,
                                    double temperature, double humidity, double x, double y, double z) {
        assertEquals(family, r.getNorronexFamily());
        assertEquals(example, r.getNorronexExample());
        assertEquals(temperature, r.getTemperature(), 1e-9);
        assertEquals(humidity, r.getHumidity(), 1e-9);
        assertEquals(x, r.getXAcceleration(), 1e-9);
        assertEquals(y, r.getYAcceleration(), 1e-9);
        assertEquals(z, r.getZAcceleration(), 1e-9);
    }

    @Test
    public void sensorMessageGivesItsValuesLittleEndian() {
        // 23.50 degC, 650.00 %RH (above int16: unsigned), X -1 g, Y 0.5 g, Z 1 g
        WrapScanResult r = wrap("s", "C0:00:00:00:00:01", -50, maf(NorronexMafInfo.ComID, 0x00, 0x11, 0x00,
                0x2E, 0x09, 0xE8, 0xFD, 0x18, 0xFC, 0xF4, 0x01, 0xE8, 0x03));
        // Header bytes 00, 11, 00 give ATM32XX and PVB_SENSOR. Readings are little-endian 16-bit
        // pairs: 2E 09 is 0x092E = 2350, or 23.50 in hundredths; E8 FD is 0xFDE8 = 65000 read
        // unsigned (650.00), where signed it would be -535; 18 FC is -1000 signed, -1.000 g in
        // thousandths; F4 01 is 500 and E8 03 is 1000.
        assertBoard(r, NorronexFamily.ATM32XX, NorronexExample.PVB_SENSOR, 23.5, 650.0, -1.0, 0.5, 1.0);
    }

    @Test
    public void familyComesFromThePlatformAndHarvestingBits() {
        // Bit 0x20 gives ATM33XX whatever the lower bits hold (0x31); without it, 0x10 and 0x01
        // together give ATM32XX, 0x10 alone gives ATM22XX, and 0x01 alone or no bits give UNKNOWN.
        int[] flags = {0x20, 0x31, 0x11, 0x10, 0x01, 0x00};
        NorronexFamily[] families = {NorronexFamily.ATM33XX, NorronexFamily.ATM33XX, NorronexFamily.ATM32XX,
                NorronexFamily.ATM22XX, NorronexFamily.UNKNOWN, NorronexFamily.UNKNOWN};
        for (int i = 0; i < flags.length; i++) {
            // a vendor-app message: family and example only, no sensor values
            WrapScanResult r = wrap("v", "C0:00:00:00:00:02", -50, maf(NorronexMafInfo.ComID, 0x01, flags[i], 0x06));
            assertBoard(r, families[i], NorronexExample.BLINKY, 0, 0, 0, 0, 0);
        }
    }

    @Test
    public void deprecatedCompanyIdIsReadOnlyWithoutTheCurrentOne() {
        // Only the deprecated company ID is present, so its example byte 0x02 is read as BEACON.
        assertEquals(NorronexExample.BEACON, wrap("d", "C0:00:00:00:00:03", -50,
                maf(NorronexMafInfo.DeprecatedComID, 0x01, 0x20, 0x02)).getNorronexExample());
        // With both IDs in one record, the current one's byte 0x01 (EVK) wins even though the
        // deprecated entry comes first.
        assertEquals(NorronexExample.EVK, wrap("d", "C0:00:00:00:00:03", -50,
                maf(NorronexMafInfo.DeprecatedComID, 0x01, 0x20, 0x02),
                maf(NorronexMafInfo.ComID, 0x01, 0x20, 0x01)).getNorronexExample());
    }

    @Test
    public void missingShortOrForeignDataGivesUnknownAndZeros() {
        String address = "C0:00:00:00:00:04";
        // These cases fall back to UNKNOWN and zero readings: no manufacturer data, a foreign
        // company ID (0x004C), a header cut to two bytes, an unrecognised message type 0x05, and a
        // null scan record.
        assertBoard(wrap("n", address, -50), NorronexFamily.UNKNOWN, NorronexExample.UNKNOWN, 0, 0, 0, 0, 0);
        assertBoard(wrap("n", address, -50, maf(0x004C, 0x00, 0x20, 0x00)),
                NorronexFamily.UNKNOWN, NorronexExample.UNKNOWN, 0, 0, 0, 0, 0);
        assertBoard(wrap("n", address, -50, maf(NorronexMafInfo.ComID, 0x00, 0x20)),
                NorronexFamily.UNKNOWN, NorronexExample.UNKNOWN, 0, 0, 0, 0, 0);
        assertBoard(wrap("n", address, -50, maf(NorronexMafInfo.ComID, 0x05, 0x20, 0x00)),
                NorronexFamily.UNKNOWN, NorronexExample.UNKNOWN, 0, 0, 0, 0, 0);
        // a sensor message cut after the header keeps the header's values only
        assertBoard(wrap("n", address, -50, maf(NorronexMafInfo.ComID, 0x00, 0x20, 0x00, 0x2E, 0x09)),
                NorronexFamily.ATM33XX, NorronexExample.PVB_SENSOR, 0, 0, 0, 0, 0);
        // A ScanResult built with a null record must decode without failing.
        assertBoard(new WrapScanResult(new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                null, -50, 0)), NorronexFamily.UNKNOWN, NorronexExample.UNKNOWN, 0, 0, 0, 0, 0);
    }

    @Test
    public void eachSortOptionOrdersBothWays() {
        // Name, RSSI and address ending are Beta -40 A, no name -90 B, and Alpha -70 C. Ascending
        // by name gives Alpha, Beta, then the unnamed one (CAB), and descending reverses that;
        // ascending RSSI runs -90, -70, -40 (BCA).
        List<WrapScanResult> results = Arrays.asList(wrap("Beta", "C0:00:00:00:00:0A", -40),
                wrap(null, "C0:00:00:00:00:0B", -90), wrap("Alpha", "C0:00:00:00:00:0C", -70));
        // a device without a name comes last when ascending
        assertEquals("CAB", order(results, SortOptionFactory.SortBy.DeviceName, true));
        assertEquals("BAC", order(results, SortOptionFactory.SortBy.DeviceName, false));
        assertEquals("BCA", order(results, SortOptionFactory.SortBy.RSSI, true));
        assertEquals("ACB", order(results, SortOptionFactory.SortBy.RSSI, false));
        assertEquals("ABC", order(results, SortOptionFactory.SortBy.Address, true));
        assertEquals("CBA", order(results, SortOptionFactory.SortBy.Address, false));
    }

    // the last letters of the sorted addresses
    private static String order(List<WrapScanResult> results, SortOptionFactory.SortBy by, boolean ascending) {
        // Each call sorts its own copy, so every ordering starts from the same input order and
        // leaves results untouched.
        List<WrapScanResult> sorted = new ArrayList<>(results);
        sorted.sort(SortOptionFactory.Inst().getComparator(by, ascending));
        StringBuilder s = new StringBuilder();
        for (WrapScanResult r : sorted) {
            // A MAC address string has 17 characters, so index 16 is its last hex digit, which
            // differs among the three test devices.
            s.append(r.getResult().getDevice().getAddress().charAt(16));
        }
        return s.toString();
    }
}
