/*
 * Drives OtaCmdUnittestActivity against a FakeBoard to check a firmware update from a picked
 * archive, and the debug screen's parsing of a skip-tag file. pickAndStart writes bytes to the
 * app's files directory, answers the file picker with a FileProvider Uri and presses start.
 * archive builds the protobuf archive whose first script command loads the image and whose second
 * loads NVDS data. The update test first feeds two refused files and checks that neither partition
 * changed, then runs a real update and checks toasts, progress texts, the reported version,
 * reconnection, partition status and flash contents.
 */
package com.norronex.pvbeaconapp.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.protobuf.ByteString;
import com.norronex.blesdk.constants.NorronexGattUUID;
import com.norronex.blesdk.ota.CmdEvtCode.QueriedPartitionStatus;
import com.norronex.blesdk.ota.image.AtmIsp;
import com.norronex.blesdk.util.Converter;
import com.norronex.boardstub.FakeBoard;
import com.norronex.boardstub.FakeBoardOta;
import com.norronex.pvbeaconapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OtaUpdateTest {
    /**
     * Set only by updatesBoardFromArchive; the skip-tag test builds its activity with no board and
     * no device extra.
     */
    private FakeBoard mBoard;
    private OtaCmdUnittestActivity mActivity;

    @Test
    public void updatesBoardFromArchive() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mBoard = new FakeBoard("OTA", "C0:FF:EE:00:00:06").withServices(NorronexGattUUID.NORRONEX_OTA_SERVICE).attach();
        // The device extra hands the activity the board to connect to; setup() runs it through
        // create, start and resume.
        mActivity = Robolectric.buildActivity(OtaCmdUnittestActivity.class,
                new Intent().putExtra("device", mBoard.getDevice())).setup().get();
        // The version assertion below relies on the board's version having reached the screen
        // within this 1400 ms idle.
        FakeBoard.idleFor(1400);
        assertEquals("FW Ver.: 1.0.0", text(R.id.tvFwVersion));

        // a wrong name and a file that isn't an archive are refused and leave the board as it was
        byte[] inactive = mBoard.getOta().readPartition(false);
        byte[] active = mBoard.getOta().readPartition(true);
        // Same bytes as the next pick, so only the .bin name decides this refusal.
        pickAndStart("fw.bin", "not an archive".getBytes(StandardCharsets.US_ASCII));
        FakeBoard.idleFor(100);
        assertEquals("Need to input *.ezf", ShadowToast.getTextOfLatestToast());
        // With the right extension the same bytes fail to parse as an archive, which gives the
        // second toast.
        pickAndStart("fw.ezf", "not an archive".getBytes(StandardCharsets.US_ASCII));
        FakeBoard.idleFor(100);
        assertEquals("Can't resolve ATM", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(inactive, mBoard.getOta().readPartition(false));
        assertArrayEquals(active, mBoard.getOta().readPartition(true));

        // odd size: the last 8K chunk, 4K buffer window and packet are partial
        byte[] image = new byte[0x2345];
        for (int i = 0; i < image.length; i++) {
            // A position-dependent pattern, so a shifted or dropped block would fail the flash
            // comparison.
            image[i] = (byte) (i * 7 + 1);
        }
        // The first six bytes become "2.0.0" and a terminating zero; the version text is expected
        // to read 2.0.0 after the update.
        System.arraycopy("2.0.0\0".getBytes(StandardCharsets.US_ASCII), 0, image, 0, 6);
        // Passed into the archive unchanged; the final assertions check what the board's NVDS area
        // holds afterwards.
        byte[] nvds = {'N', 'V', 'D', 'S', 0x01, 0x06, 0x06, 1, 2, 3, 4, 5, 6, 0x02, 0x06, 0x04, 0x20, 0x4E, 0, 0,
                0x30, 0x06, 0x01, 0x07};
        // Records every overall-progress value shown, for the ordering checks after the update.
        List<Float> overall = new ArrayList<>();
        ((TextView) mActivity.findViewById(R.id.txtProgressOverall)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Strips the " %" suffix, so "37.50 %" becomes 37.5; any other text format would
                // throw NumberFormatException here.
                overall.add(Float.parseFloat(s.toString().replace(" %", "")));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        pickAndStart("fw.ezf", archive(image, nvds).toByteArray());
        // Polls at most 30 times 200 ms, six seconds in all, and stops as soon as the success
        // toast shows.
        for (int i = 0; i < 30 && !"Firmware Updated Successfully".equals(ShadowToast.getTextOfLatestToast()); i++) {
            FakeBoard.idleFor(200);
        }
        assertEquals("Firmware Updated Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("QueryAfterFirstBoot, 100.00 %", text(R.id.txtProgress));
        assertEquals("100.00 %", text(R.id.txtProgressOverall));
        // Sorting a copy and comparing it with the recorded list proves overall progress never
        // went down between updates.
        List<Float> sorted = new ArrayList<>(overall);
        sorted.sort(null);
        assertEquals(sorted, overall);
        // The first shown value must be under 5, so progress starts near zero; the whole list is
        // the failure message.
        assertTrue(overall.toString(), overall.get(0) < 5);
        assertEquals("FW Ver.: 2.0.0", text(R.id.tvFwVersion));
        // rebooted into the new bank, reconnected by itself, marked good
        assertEquals(2, mBoard.getConnectCount());
        assertEquals(QueriedPartitionStatus.Good.rawVal(), mBoard.getOta().getActiveStatus());
        byte[] flash = mBoard.getOta().readPartition(true);
        // Only the image-length prefix of the active partition is compared; bytes beyond it are
        // not checked.
        assertArrayEquals(image, Arrays.copyOf(flash, image.length));
        // Hex text of the 64 bytes from the NVDS offset, searched by substring below.
        String nvdsArea = Converter.byteArrayToHexString(Arrays.copyOfRange(flash, FakeBoardOta.NVDS_OFFSET,
                FakeBoardOta.NVDS_OFFSET + 64));
        // The 01 entry is expected with bytes other than the 1..6 given in the archive, and the
        // raw 1..6 run must be absent.
        assertTrue(nvdsArea, nvdsArea.contains("01 06 06 4A 3B 2C 1D 0E C0"));
        // The 02 and 30 entries are expected byte for byte as given in the archive.
        assertTrue(nvdsArea, nvdsArea.contains("02 06 04 20 4E 00 00") && nvdsArea.contains("30 06 01 07"));
        assertFalse(nvdsArea, nvdsArea.contains("01 02 03 04 05 06"));
    }

    @Test
    public void skipTagFilePassesBlankLinesAndReportsTypos() throws Exception {
        // No device extra and no Bluetooth setup: only the debug screen's file parsing is
        // exercised.
        mActivity = Robolectric.buildActivity(OtaCmdUnittestActivity.class).setup().get();
        Uri tags = Uri.parse("content://docs/tags.txt");
        // The content resolver returns these bytes for the Uri: two tags, a blank line and an
        // invalid token.
        shadowOf(mActivity.getContentResolver()).registerInputStream(tags,
                new ByteArrayInputStream("7E, 7F\n\nzz\n".getBytes(StandardCharsets.US_ASCII)));
        // The skip-tags button is reached through the debug command menu item.
        shadowOf(mActivity).clickMenuItem(R.id.menu_debug_cmd);
        mActivity.findViewById(R.id.btnConfigSkipTags).performClick();
        // Answers the picker started by the button with the registered Uri.
        shadowOf(mActivity).receiveResult(shadowOf(mActivity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(tags));
        // The invalid token must appear quoted in the toast; the toast text doubles as the failure
        // message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("\"zz\""));
    }

    /**
     * Builds a two-command archive for platform family "atm2": a flash load of the image, then an
     * NVDS load whose region start and size come from FakeBoardOta's constants.
     */
    private static AtmIsp.Archive archive(byte[] image, byte[] nvds) {
        return AtmIsp.Archive.newBuilder()
                .setMeta(AtmIsp.Meta.newBuilder().setPlatform(AtmIsp.Platform.newBuilder().setFamily("atm2")))
                .addScript(AtmIsp.Archive.Command.newBuilder().setLoadFlash(AtmIsp.LoadFlash.newBuilder()
                        .setCommonLoadFlash(AtmIsp.CommonLoadFlash.newBuilder()
                                .setCommonLoad(AtmIsp.CommonLoad.newBuilder().setImage(ByteString.copyFrom(image))))))
                .addScript(AtmIsp.Archive.Command.newBuilder().setLoadFlashNvds(AtmIsp.LoadFlashNvds.newBuilder()
                        .setCommonLoadFlash(AtmIsp.CommonLoadFlash.newBuilder()
                                .setRegionStart(FakeBoardOta.NVDS_OFFSET).setRegionSize(FakeBoardOta.NVDS_SIZE)
                                .setCommonLoad(AtmIsp.CommonLoad.newBuilder().setImage(ByteString.copyFrom(nvds))))))
                .build();
    }

    // the file picker answers with a content Uri (here the app's FileProvider); both area switches stay on
    private void pickAndStart(String name, byte[] content) throws Exception {
        // FileProvider.getUriForFile throws IllegalArgumentException unless the provider's
        // configured paths cover getFilesDir().
        File file = new File(mActivity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        // The open-file button starts an activity for result, which is answered right after.
        mActivity.findViewById(R.id.btnOpenFile).performClick();
        shadowOf(mActivity).receiveResult(shadowOf(mActivity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(mActivity, "com.norronex.fileprovider", file)));
        // The selected-file text must show the plain file name, not the content Uri.
        assertEquals(name, text(R.id.tvSelectedFile));
        // Results are observed by the caller through toasts and idling.
        mActivity.findViewById(R.id.btnStartFota).performClick();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }
}
