/*
 * Tests the OTA layer's parsers and the ordering rules of its task queue. The first three tests
 * feed bytes straight to QueryInformation, NVDS and CRC. The others call connect, which attaches a
 * fake board with only the OTA service and registers an observer that writes each completed task's
 * class name and each task error into mEvents. connect also waits for the query tasks that run
 * after connecting. Each of these tests then starts an OTA step and, after a fixed idle time,
 * reads mEvents and the fake board's flash partitions.
 */
package com.norronex.blesdk.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.net.Uri;

import com.google.protobuf.ByteString;
import com.norronex.blesdk.constants.NorronexGattUUID;
import com.norronex.blesdk.controller.BleManager;
import com.norronex.blesdk.ota.callback.OnATTaskObserver;
import com.norronex.blesdk.ota.fwinfo.NVDS;
import com.norronex.blesdk.ota.fwinfo.NVDS_STATUS;
import com.norronex.blesdk.ota.fwinfo.NvdsProcessRule;
import com.norronex.blesdk.ota.fwinfo.QueryInformation;
import com.norronex.blesdk.ota.image.AtmIsp;
import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;
import com.norronex.blesdk.ota.taskmanagment.task.base.ATTask;
import com.norronex.blesdk.ota.taskmanagment.task.progressMap.TaskProgressTag;
import com.norronex.blesdk.util.CRC;
import com.norronex.blesdk.util.Converter;
import com.norronex.boardstub.FakeBoard;
import com.norronex.boardstub.FakeBoardOta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OtaRulesTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:16";
    /**
     * Filled by the observer installed in connect, and emptied there once the connect-time tasks
     * are checked.
     */
    private final List<String> mEvents = new ArrayList<>();
    private FakeBoard mBoard;

    @Test
    public void parsesQueryInformation() {
        // v2, streaming + optional erase, 4K buffer and erase unit, 64 x 16K flash, 32 x 16K partition,
        // NVDS at 0x074000 (bits 8..31), 12K; MTU 247 and SDK 5.3.0.1 present
        QueryInformation q = new QueryInformation(new byte[]{2, 0x11, 0x22, 0x02, 16, 16, 1, 64, 0, 32, 0,
                0x40, 0x07, 0, 12, 4, 0, 0, 0, 0, 0, (byte) 247, 0, 5, 3, 0, 1});
        assertTrue(q.optionalErase && q.bootLegacy && !q.noTestBoot);
        assertEquals(4096, q.bufferSize);
        assertEquals(4096, q.eraseSize);
        // 64 units of 16K: 64 * 16384 = 0x100000.
        assertEquals(0x100000, q.capacity);
        // The pair 32, 0 read little-endian is 32 units of 16K, 0x80000.
        assertEquals(0x80000, q.partitionSize);
        // The bytes 0x40, 0x07, 0 read little-endian give 0x000740; placed at bits 8..31 that is
        // 0x74000.
        assertEquals(0x74000, q.nvdsOffset);
        // 12 units of 1K give 0x3000.
        assertEquals(0x3000, q.nvdsSize);
        assertEquals(4, q.activeStatus);
        assertEquals(247, q.exchangedMtu);
        assertEquals("5.3.0.1", q.sdkVersion);
        // MCUboot, no test boot, small memory model (partition in 1K units); 21 bytes: no MTU, no SDK
        q = new QueryInformation(new byte[]{3, 0x68, 0, 0, 16, 16, 1, 64, 0, 0, 2, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0});
        assertTrue(!q.bootLegacy && q.noTestBoot && !q.optionalErase);
        // The pair 0, 2 read little-endian is 0x200 = 512 units of 1K, the same 0x80000 as the 16K
        // case above.
        assertEquals(0x80000, q.partitionSize);
        // With only 21 bytes the optional MTU and SDK fields are absent and fall back to 0 and the
        // empty string.
        assertEquals(0, q.exchangedMtu);
        assertEquals("", q.sdkVersion);
    }

    @Test
    public void parsesMergesAndSerialisesNvds() throws Exception {
        // 0xFF padding skipped, a non-OK entry dropped, a length with bit 7 set continues: 0x85 0x01 = 133
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write(new byte[]{'N', 'V', 'D', 'S', 0x01, 0x06, 0x06, 0x4A, 0x3B, 0x2C, 0x1D, 0x0E, (byte) 0xC0,
                (byte) 0xFF, 0x02, 0x00, 0x01, 0x09, 0x0D, 0x06, (byte) 0x85, 0x01});
        // The 133 data bytes of tag 0x0D: the low seven bits of 0x85 give 5, and the next byte
        // 0x01 adds 1 * 128.
        raw.write(new byte[133]);
        NVDS device = new NVDS(raw.toByteArray());
        assertEquals(NVDS_STATUS.NVDS_OK, device.nvdsStatus);
        byte[] expected = raw.toByteArray();
        // Serialising keeps the magic and tag 0x01 (bytes 0..12) and drops bytes 13..17, the 0xFF
        // pad and the non-OK tag 0x02 entry, so the output is five bytes shorter.
        expected = concat(Arrays.copyOf(expected, 13), Arrays.copyOfRange(expected, 18, expected.length));
        assertArrayEquals(expected, device.nvdsToBytes());
        // A wrong magic, or data cut at 60 bytes so that the 133-byte entry runs past the end,
        // marks the NVDS corrupt.
        assertEquals(NVDS_STATUS.NVDS_CORRUPT, new NVDS(new byte[]{'N', 'V', 'D', 'X'}).nvdsStatus);
        assertEquals(NVDS_STATUS.NVDS_CORRUPT, new NVDS(Arrays.copyOf(raw.toByteArray(), 60)).nvdsStatus);

        // merge: the device's BD address stays, other archive tags win or are added; a protected
        // tag the device lacks (user data support) is not taken
        NVDS archive = new NVDS(new byte[]{'N', 'V', 'D', 'S', 0x01, 0x06, 0x06, 1, 2, 3, 4, 5, 6,
                0x02, 0x06, 0x01, 0x05, 0x0D, 0x06, 0x01, 0x07, (byte) 0xE5, 0x06, 0x01, 0x00});
        // The device side is re-parsed from the serialised bytes. In the result, tag 0x01 keeps
        // the device's data, tag 0x02 comes from the archive, tag 0x0D's 133 bytes give way to the
        // archive's single 0x07, and tag 0xE5 is absent.
        byte[] merged = new NVDS(new NVDS(expected), archive, NvdsProcessRule.SDK_52_LEGACY).nvdsToBytes();
        assertArrayEquals(new byte[]{'N', 'V', 'D', 'S', 0x01, 0x06, 0x06, 0x4A, 0x3B, 0x2C, 0x1D, 0x0E, (byte) 0xC0,
                0x02, 0x06, 0x01, 0x05, 0x0D, 0x06, 0x01, 0x07}, merged);

        // SDK 5.3+: the five old bond fields become one 88-byte bond meta entry under the peer IRK tag
        byte[][] fields = {fill(1, 0x11), fill(7, 0x22), fill(23, 0x33), fill(28, 0x44), fill(28, 0x55)};
        byte[] tags = {0x39, 0x3C, (byte) 0xA1, (byte) 0xAB, 0x3E};
        ByteArrayOutputStream bonded = new ByteArrayOutputStream();
        bonded.write(new byte[]{'N', 'V', 'D', 'S'});
        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        meta.write(new byte[]{(byte) 0xA1, 0x06, 88});
        for (int i = 0; i < tags.length; i++) {
            bonded.write(new byte[]{tags[i], 0x06, (byte) fields[i].length});
            bonded.write(fields[i]);
            meta.write(fields[i]);
        }
        meta.write(0);
        // The archive has no entries, so only the conversion rule can change the device's bonds;
        // the hex form lets contains search for the meta entry as one byte run.
        merged = new NVDS(new NVDS(bonded.toByteArray()), new NVDS(new byte[]{'N', 'V', 'D', 'S'}),
                NvdsProcessRule.SDK_53_PLUS).nvdsToBytes();
        assertTrue(Converter.byteArrayToHexString(merged).contains(Converter.byteArrayToHexString(meta.toByteArray())));
    }

    @Test
    public void crcChainsOverChunks() {
        CRC crc = new CRC();
        byte[] data = "123456789".getBytes();
        assertEquals(0x25D4061F, crc.crcFinalize(crc.crcUpdate(crc.crcInit(), data)));
        // Updating over the first four bytes and then the last five must match a single pass, so a
        // running value can be carried between chunks and finalised once.
        int first = crc.crcUpdate(crc.crcInit(), Arrays.copyOf(data, 4));
        assertEquals(0x25D4061F, crc.crcFinalize(crc.crcUpdate(first, Arrays.copyOfRange(data, 4, 9))));
    }

    @Test
    public void boardErrorStopsTaskQueue() {
        OtaTaskManager ota = connect();
        // the running bank is good, not in first boot: the board refuses to mark it good, so the
        // queued version query and reboot never run
        ota.setUpgradeStatusGood();
        FakeBoard.idleFor(200);
        assertEquals(Arrays.asList("TaskLockSession", "TaskSetUpgradeStatus 09"), mEvents);
        assertTrue(mBoard.isConnected());
    }

    @Test
    public void verifyAfterMismatchStopsUpdate() throws Exception {
        OtaTaskManager ota = connect();
        // 0x2345 bytes reach past 0x2000, so the sector the observer erases holds part of the
        // image.
        byte[] image = new byte[0x2345];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 5 + 3);
        }
        byte[] archive = AtmIsp.Archive.newBuilder()
                .addScript(AtmIsp.Archive.Command.newBuilder().setLoadFlash(AtmIsp.LoadFlash.newBuilder()
                        .setCommonLoadFlash(AtmIsp.CommonLoadFlash.newBuilder()
                                .setCommonLoad(AtmIsp.CommonLoad.newBuilder().setImage(ByteString.copyFrom(image))))))
                .addScript(nvdsCommand())
                .build().toByteArray();
        // Both flags are true; the observer's erase then lands between the chunk writes and the
        // verify.
        ota.startFota(new ByteArrayInputStream(archive), archive.length, true, true);
        FakeBoard.idleFor(300);
        assertTrue(mEvents.toString(), mEvents.contains("TaskVerifyChunks Checksum Verification Failed!!!"));
        // stopped there: the NVDS is not written, nothing is set programmed, no reboot
        assertFalse(mEvents.contains("TaskSetUpgradeStatus"));
        // The NVDS area of that partition still holds the erased value 0xFF, so the archive's NVDS
        // was never written.
        assertEquals((byte) 0xFF, mBoard.getOta().readPartition(false)[FakeBoardOta.NVDS_OFFSET]);
        assertTrue(mBoard.isConnected());
        // programming again verifies first and rewrites from the chunk that differs
        ota.programBinArea();
        FakeBoard.idleFor(300);
        // Only the image's own length is compared; the test wrote nothing further into the
        // partition.
        assertArrayEquals(image, Arrays.copyOf(mBoard.getOta().readPartition(false), image.length));
    }

    @Test
    public void readNvdsTakesBothAreasToTheirLastChunk() {
        OtaTaskManager ota = connect();
        // both NVDS areas used up to their last byte: one long entry, then tag 0x20 in the last chunk
        int filler = FakeBoardOta.NVDS_SIZE - 13;
        ByteArrayOutputStream full = new ByteArrayOutputStream();
        // The length takes two bytes: the low seven bits with bit 7 set, then the rest shifted
        // right by seven.
        full.writeBytes(new byte[]{'N', 'V', 'D', 'S', 0x10, 0x06, (byte) (0x80 | (filler & 0x7F)), (byte) (filler >> 7)});
        full.writeBytes(new byte[filler]);
        full.writeBytes(new byte[]{0x20, 0x06, 0x02, 0x01, 0x02});
        // Both partitions get the same contents, so the comparison logged after readNvds finds
        // nothing lost, changed or added.
        mBoard.getOta().writePartition(true, FakeBoardOta.NVDS_OFFSET, full.toByteArray());
        mBoard.getOta().writePartition(false, FakeBoardOta.NVDS_OFFSET, full.toByteArray());
        ota.readNvds();
        // A whole second of fake time for reading both areas chunk by chunk.
        FakeBoard.idleFor(1000);

        // compared in the log: both read whole, every entry equal
        StringBuilder log = new StringBuilder();
        // The comparison result is only visible in the log, so the messages logged under the
        // AtmLogger tag are joined and searched.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AtmLogger")) {
            log.append(item.msg);
        }
        assertTrue(log.toString().contains("---Lost---\n---Differences---\n---Added---\n---Equals---\ntag 0x10"));
        assertTrue(log.toString().contains("tag 0x20, status 0x06, data: 01 02 \n"));
    }

    @Test
    public void startFotaTakesTheArchiveLastGiven() throws Exception {
        OtaTaskManager ota = connect();
        byte[] archive = AtmIsp.Archive.newBuilder()
                .addScript(nvdsCommand())
                .build().toByteArray();
        // No idle time follows either start, so this checks only which input is read, not the
        // update itself; the archive holds just the NVDS command.
        ota.startFota(new ByteArrayInputStream(archive), archive.length, false, true);
        // then a file: the file is read, not the spent stream
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fw.atm");
        Files.write(file.toPath(), archive);
        ota.startFota(Uri.fromFile(file), false, true);
        // a file that isn't there is no archive
        assertThrows(IOException.class, () -> ota.startFota(Uri.fromFile(new File(file.getParent(), "none.atm")), false, true));
    }

    /**
     * Grants permissions, attaches the board and builds the managers, then connects and idles 1400
     * ms. It asserts that exactly the query and version query tasks completed, then clears mEvents
     * so each test sees only its own events.
     */
    private OtaTaskManager connect() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mBoard = new FakeBoard("OTA", ADDRESS).withServices(NorronexGattUUID.NORRONEX_OTA_SERVICE).attach();
        BleManager bleManager = new BleManager(RuntimeEnvironment.getApplication());
        OtaTaskManager ota = new OtaTaskManager(bleManager);
        ota.registerObserver("OtaRulesTest", new OnATTaskObserver() {
            @Override
            public void OnTaskCompleted(ATTask task) {
                mEvents.add(task.getClass().getSimpleName());
                if (task.getTaskProgressTag() == TaskProgressTag.WriteAtmFwAreaChunks) {
                    // between the write and the verify: erase the board's sector at 0x2000 (chunk 1)
                    mBoard.getOta().onMailboxWrite(new byte[]{0x40, 0, 0, 0x20, 0, 0, 1, 0, 0, 0});
                }
            }

            @Override
            public void OnTaskError(ATTask task, String errorInfo) {
                // Errors are recorded as the task's class name, a space and the error text, the
                // form the tests search for.
                mEvents.add(task.getClass().getSimpleName() + " " + errorInfo);
            }

            @Override
            public void OnFirmwareUpdatedSuccess() {
                mEvents.add("success");
            }

            @Override
            public void OnOverAllProgress(float progress) {
            }

            @Override
            public void OnReconnecting() {
            }

            @Override
            public void OnTaskProgress(ATTask task, float progress) {
            }

            @Override
            public void OnUserDataUpdated() {
            }
        });
        bleManager.connect(ADDRESS);
        FakeBoard.idleFor(1400);
        assertEquals(Arrays.asList("TaskQuery", "TaskQueryVersion"), mEvents);
        mEvents.clear();
        return ota;
    }

    // the archive's NVDS, for the board's NVDS area
    private static AtmIsp.Archive.Command nvdsCommand() {
        // The image is only the four magic bytes, an NVDS with no entries, placed in the fake
        // board's NVDS region.
        return AtmIsp.Archive.Command.newBuilder().setLoadFlashNvds(AtmIsp.LoadFlashNvds.newBuilder()
                .setCommonLoadFlash(AtmIsp.CommonLoadFlash.newBuilder().setRegionStart(FakeBoardOta.NVDS_OFFSET)
                        .setRegionSize(FakeBoardOta.NVDS_SIZE).setCommonLoad(AtmIsp.CommonLoad.newBuilder()
                                .setImage(ByteString.copyFromUtf8("NVDS"))))).build();
    }

    private static byte[] fill(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // Copies a with room for b, then appends b after it.
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
