/*
 * Drives the app's line-based test server end to end. Each test starts AdbForwardTestActivity
 * against a fake board that serves the AT command and OTA services, then opens a loopback socket
 * to port 9056. send and next frame every line with writeUTF and readUTF, and both count lines in
 * mLines, which the long test compares with the rows of the activity's log list. next advances the
 * fake board's clock while it waits, so Bluetooth events only happen while the test is reading.
 * Each command is answered first by an "Ack:" line echoing it, then by any "Event:" lines it
 * causes.
 */
package com.norronex.blesdk.adbforwardtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.google.protobuf.ByteString;
import com.norronex.blesdk.constants.NorronexGattUUID;
import com.norronex.blesdk.ota.image.AtmIsp;
import com.norronex.boardstub.FakeBoard;
import com.norronex.boardstub.FakeBoardOta;
import com.norronex.pvbeaconapp.R;
import com.norronex.pvbeaconapp.activity.AdbForwardTestActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TestServerTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:09";

    private FakeBoard mBoard;
    private ActivityController<AdbForwardTestActivity> mController;
    private Socket mSocket;
    private DataOutputStream mOut;
    private DataInputStream mIn;
    /**
     * Lines sent plus lines read on the current socket, counted by send and next, including those
     * inside connect.
     */
    private int mLines;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mBoard = new FakeBoard("PV", ADDRESS)
                .withServices(NorronexGattUUID.NORRONEX_ATCMD_SERVIE, NorronexGattUUID.NORRONEX_OTA_SERVICE).attach();
        mController = Robolectric.buildActivity(AdbForwardTestActivity.class).setup();
        open();
    }

    // connects to the server, waiting for it to listen
    private void open() throws Exception {
        mSocket = null;
        // The server may not be listening yet when setUp runs, so a refused connect is retried
        // every 20 ms; the hundred-and-first failure (i == 100, about two seconds in) is rethrown
        // to fail the test.
        for (int i = 0; mSocket == null; i++) {
            try {
                mSocket = new Socket(InetAddress.getLoopbackAddress(), 9056);
            } catch (IOException e) {
                if (i == 100) throw e;
                Thread.sleep(20);
            }
        }
        // Bounds each blocking read to five seconds, so a missing reply fails the test with a
        // timeout instead of hanging it.
        mSocket.setSoTimeout(5000);
        mOut = new DataOutputStream(mSocket.getOutputStream());
        mIn = new DataInputStream(mSocket.getInputStream());
    }

    @After
    public void tearDown() throws IOException {
        mController.pause().stop().destroy();
        mSocket.close();
    }

    private void send(String line) throws IOException {
        // writeUTF sends a two-byte length and then the modified UTF-8 bytes, the same framing
        // next reads back with readUTF.
        mOut.writeUTF(line);
        mOut.flush();
        mLines++;
    }

    // the next line from the server, running the app and the board while it comes
    private String next() throws IOException {
        long end = System.currentTimeMillis() + 30000;
        // Waits up to 30 s of wall time for the first byte, running the fake board and the app in
        // 10 ms steps; if nothing came, readUTF still blocks up to the 5 s socket timeout and then
        // throws.
        while (mIn.available() == 0 && System.currentTimeMillis() < end) {
            FakeBoard.idleFor(10);
        }
        mLines++;
        // trim lets the comparisons ignore any whitespace or line ends around the payload.
        return mIn.readUTF().trim();
    }

    /**
     * Connects to ADDRESS and consumes the four lines that follow (the Ack, the connect event and
     * two OTA query progress lines), so the caller's next read is the answer to its own next
     * command.
     */
    private void connect() throws IOException {
        send("Command:Connect,Param:" + ADDRESS);
        assertEquals("Ack:Connect,Param:" + ADDRESS, next());
        assertEquals("Event:Connect,Param:" + ADDRESS, next());
        // then the SDK queries the board's OTA information: that task's progress comes too
        assertTrue(next().startsWith("Event:StartOTA,Param:OnTaskProgress:Query"));
        assertTrue(next().startsWith("Event:StartOTA,Param:OnTaskProgress:Query"));
    }

    @Test
    public void serverAnswersEveryCommandOverOneConnection() throws Exception {
        // StartOTA later names this file only by its bare name, so the archive has to exist before
        // that command is sent.
        writeArchive("fw.atm");

        send("Command:DisableBTAdapter,Param:");
        assertEquals("Ack:DisableBTAdapter,Param:", next());
        send("Command:GetBTAdapterStatus,Param:");
        assertEquals("Ack:GetBTAdapterStatus,Param:", next());
        assertEquals("Event:GetBTAdapterStatus,Param:false", next());
        send("Command:EnableBTAdapter,Param:");
        assertEquals("Ack:EnableBTAdapter,Param:", next());
        send("Command:GetBTAdapterStatus,Param:");
        assertEquals("Ack:GetBTAdapterStatus,Param:", next());
        assertEquals("Event:GetBTAdapterStatus,Param:true", next());

        send("Command:Scan,Param:");
        assertEquals("Ack:Scan,Param:", next());
        // A scan result arrives before advertise is called, so the board attached in setUp is seen
        // once already.
        assertEquals("Event:Scan,Param:" + ADDRESS, next());
        mBoard.advertise();
        assertEquals("Event:Scan,Param:" + ADDRESS, next());
        send("Command:StopScan,Param:");
        assertEquals("Ack:StopScan,Param:", next());
        // After StopScan this advertisement must bring no Scan event: the next line read has to be
        // the Ack of the following Connect.
        mBoard.advertise();

        // not an address: Ack only, no event before the next command's Ack
        send("Command:Connect,Param:nowhere");
        assertEquals("Ack:Connect,Param:nowhere", next());
        connect();

        send("Command:WriteAT,Param:AT+NAME?");
        assertEquals("Ack:WriteAT,Param:AT+NAME?", next());
        assertEquals("Event:WriteAT,Param:0D 0A 50 56 0D 0A", next());

        send("Command:StartOTA,Param:fw.atm");
        assertEquals("Ack:StartOTA,Param:fw.atm", next());
        int progress = 0;
        // Every line up to the success event is consumed; only OnTaskProgress lines are counted,
        // and at least one is required.
        for (String line = next(); !line.equals("Event:StartOTA,Param:OnFirmwareUpdatedSuccess"); line = next()) {
            if (line.startsWith("Event:StartOTA,Param:OnTaskProgress:")) progress++;
        }
        assertTrue(progress > 0);
        // The updated partition must begin with the "2.0.0" that writeArchive put at the start of
        // the app image.
        assertTrue(new String(mBoard.getOta().readPartition(true), StandardCharsets.US_ASCII).startsWith("2.0.0"));
        // the board then restarts into the new firmware
        assertEquals("Event:Disconnect,Param:" + ADDRESS, next());

        // The board is back after its restart, so a second connect again yields the Ack, the
        // connect event and the two query progress lines.
        connect();
        send("Command:Disconnect,Param:");
        assertEquals("Ack:Disconnect,Param:", next());
        assertEquals("Event:Disconnect,Param:" + ADDRESS, next());

        // a line without ",Param:" is a command with an empty parameter
        send("Command:GetBTAdapterStatus");
        assertEquals("Ack:GetBTAdapterStatus,Param:", next());
        assertEquals("Event:GetBTAdapterStatus,Param:true", next());

        // the screen lists the start hint and every line received and sent
        FakeBoard.idleFor(0);
        RecyclerView list = mController.get().findViewById(R.id.logList);
        // mLines holds every send and next of this test, both connect calls included; the extra
        // one is the start hint.
        assertEquals(1 + mLines, list.getAdapter().getItemCount());
    }

    @Test
    public void startOtaParametersAreChecked() throws Exception {
        // The first has one flag, the second one flag too many, the third both flags false; each
        // gets the Ack and then "Not valid cmd".
        for (String param : new String[]{"fw.atm;true", "fw.atm;true;true;x", "fw.atm;false;false"}) {
            send("Command:StartOTA,Param:" + param);
            assertEquals("Ack:StartOTA,Param:" + param, next());
            assertEquals("Event:StartOTA,Param:Not valid cmd", next());
        }
        // one of the two flags is enough: no answer beyond the Ack while no board is connected
        send("Command:StartOTA,Param:fw.atm;false;true");
        assertEquals("Ack:StartOTA,Param:fw.atm;false;true", next());
        // This Ack arriving straight after the previous one shows no event was sent for the
        // accepted StartOTA.
        send("Command:GetBTAdapterStatus,Param:");
        assertEquals("Ack:GetBTAdapterStatus,Param:", next());
    }

    @Test
    public void serverTakesANewClientAfterTheLinkIsReset() throws Exception {
        // Lingering on with a zero timeout makes close reset the connection instead of ending it
        // gracefully, which is the case the server must survive.
        mSocket.setSoLinger(true, 0);
        mSocket.close();
        // time for the server to see the reset and listen anew
        Thread.sleep(300);
        open();
        send("Command:GetBTAdapterStatus,Param:");
        assertEquals("Ack:GetBTAdapterStatus,Param:", next());
    }

    // An archive as the build tools make it: the app image, and the NVDS at the board's NVDS offset.
    private static void writeArchive(String name) throws IOException {
        // 0x2000 bytes of the pattern i * 13 + 1, truncated to a byte, so a misplaced or skipped
        // chunk changes the written image.
        byte[] app = new byte[0x2000];
        for (int i = 0; i < app.length; i++) {
            app[i] = (byte) (i * 13 + 1);
        }
        // The version string with its terminating zero overwrites the first six bytes; the test
        // reads it back from the board after the update.
        System.arraycopy("2.0.0\0".getBytes(StandardCharsets.US_ASCII), 0, app, 0, 6);
        byte[] nvds = {'N', 'V', 'D', 'S', 0x02, 0x06, 0x04, 0x20, 0x4E, 0x00, 0x00};
        // One LoadFlash command carries the app image and one LoadFlashNvds command places the
        // NVDS bytes in the fake board's NVDS region; the platform family is set in the meta.
        AtmIsp.Archive archive = AtmIsp.Archive.newBuilder()
                .setMeta(AtmIsp.Meta.newBuilder().setPlatform(AtmIsp.Platform.newBuilder().setFamily("atm2")))
                .addScript(AtmIsp.Archive.Command.newBuilder().setLoadFlash(AtmIsp.LoadFlash.newBuilder()
                        .setCommonLoadFlash(AtmIsp.CommonLoadFlash.newBuilder()
                                .setCommonLoad(AtmIsp.CommonLoad.newBuilder().setImage(ByteString.copyFrom(app))))))
                .addScript(AtmIsp.Archive.Command.newBuilder().setLoadFlashNvds(AtmIsp.LoadFlashNvds.newBuilder()
                        .setCommonLoadFlash(AtmIsp.CommonLoadFlash.newBuilder()
                                .setCommonLoad(AtmIsp.CommonLoad.newBuilder().setImage(ByteString.copyFrom(nvds)))
                                .setRegionStart(FakeBoardOta.NVDS_OFFSET).setRegionSize(FakeBoardOta.NVDS_SIZE))))
                .build();
        // The app's external files directory is where the archive is written before StartOTA is
        // given its bare name.
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            archive.writeTo(out);
        }
    }
}
