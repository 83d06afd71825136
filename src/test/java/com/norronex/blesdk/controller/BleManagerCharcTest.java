/*
 * Checks BleManager's characteristic calls and BleGattHandler's connect handling against a fake
 * board that offers the echo service. setUp attaches the board; each test then connects and lets
 * the fake board run for a fixed time with FakeBoard.idleFor before asserting. The board records
 * every write, read, subscription and connect it sees, and Recorder keeps what the observers
 * receive.
 */
package com.norronex.blesdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.norronex.blesdk.constants.NorronexGattUUID;
import com.norronex.boardstub.FakeBoard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleManagerCharcTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:10";
    private FakeBoard mBoard;
    private BleManager mBle;
    private final Recorder mRecorder = new Recorder();

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mBoard = new FakeBoard("Board", ADDRESS).withServices(NorronexGattUUID.ECHO_SERVICE).attach();
        mBle = new BleManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void writeReadAndNotifyReachTheBoardsCharacteristics() {
        // Registering before connect lets the recorder see every characteristic change that
        // follows discovery.
        mBle.registerObserver("test", mRecorder);
        mBle.connect(mBoard.getDevice().getAddress());
        // 500 ms of fake board time lets the connection and discovery finish before isConnected is
        // checked.
        FakeBoard.idleFor(500);
        assertTrue(mBle.isConnected());

        assertTrue(mBle.writeCharc(NorronexGattUUID.ECHO_SERVICE, NorronexGattUUID.ECHO_RW_CHARAC, "hi".getBytes()));
        // The device information service answers this read although only the echo service was
        // passed to withServices.
        assertTrue(mBle.readCharc(NorronexGattUUID.DEVICE_INFO_SERVICE, NorronexGattUUID.MAF_NAME_CHARC));
        mBle.enableCharcNotify(NorronexGattUUID.ECHO_SERVICE, NorronexGattUUID.ECHO_NOTIFY_CHARC);
        FakeBoard.idleFor(100);

        UUID notify = UUID.fromString(NorronexGattUUID.ECHO_NOTIFY_CHARC);
        assertEquals(Arrays.asList("hi"), mBoard.getEchoWrites());
        assertEquals(Arrays.asList(UUID.fromString(NorronexGattUUID.MAF_NAME_CHARC)), mBoard.getReads());
        // once by the SDK's own setup after discovery, once by enableCharcNotify: the board's echo
        // characteristic takes notifications only
        assertEquals(Arrays.asList(notify, notify), mBoard.getSubscriptions());
        // the echo came back as a notification; the value read reaches the observers too
        assertEquals(Arrays.asList(NorronexGattUUID.ECHO_NOTIFY_CHARC + "=hi", NorronexGattUUID.MAF_NAME_CHARC + "=Norronex"),
                mRecorder.mChanged);
    }

    @Test
    public void secondConnectWhileConnectingOpensNoSecondLinkAndAutoMtuIsRequested() {
        BleGattHandler handler = new BleGattHandler(RuntimeEnvironment.getApplication());
        handler.registerObserver("test", mRecorder);
        handler.setAutoRequestMtu(true);
        // With auto MTU on, the handler asks for 185 once connected, and the recorder's
        // OnMtuChanged must end up holding 185.
        handler.setAutoRequestMtuSize(185);
        handler.setDevice(ADDRESS);
        // The second request comes while the first connect is still pending; the board's connect
        // count must stay at 1.
        handler.enqueueConnectRequest();
        handler.enqueueConnectRequest();
        FakeBoard.idleFor(500);
        assertTrue(handler.isConnected());
        assertEquals(1, mBoard.getConnectCount());
        assertEquals(185, mRecorder.mMtu);
    }

    @Test
    public void charcCallsRefuseWhatTheBoardDoesNotServe() {
        // Before any connection there is no service to look up, so the write is refused with
        // false.
        assertFalse(mBle.writeCharc(NorronexGattUUID.ECHO_SERVICE, NorronexGattUUID.ECHO_RW_CHARAC, "x".getBytes()));
        mBle.connect(mBoard.getDevice().getAddress());
        FakeBoard.idleFor(500);

        // read-only characteristic, characteristic of another service, service the board lacks
        assertFalse(mBle.writeCharc(NorronexGattUUID.DEVICE_INFO_SERVICE, NorronexGattUUID.MAF_NAME_CHARC, "x".getBytes()));
        assertFalse(mBle.writeCharc(NorronexGattUUID.DEVICE_INFO_SERVICE, NorronexGattUUID.ECHO_RW_CHARAC, "x".getBytes()));
        assertFalse(mBle.readCharc(NorronexGattUUID.NORRONEX_OTA_SERVICE, NorronexGattUUID.NORRONEX_DTS_MAILBOX_CHARACTERISTIC));
        FakeBoard.idleFor(100);
        // None of the refused calls may reach the board: no echo write and no read are recorded.
        assertTrue(mBoard.getEchoWrites().isEmpty() && mBoard.getReads().isEmpty());
    }

    /**
     * Keeps characteristic changes as "uuid=value" strings in arrival order, and the last MTU
     * reported; the other callbacks are ignored.
     */
    private static class Recorder implements IBleManagerCallback {
        final List<String> mChanged = new ArrayList<>();
        int mMtu;

        @Override
        public void OnMtuChanged(int mtu, int status) {
            mMtu = mtu;
        }

        @Override
        public void OnCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            // The value is decoded with the platform's default charset, enough for the ASCII
            // payloads used here.
            mChanged.add(characteristic.getUuid() + "=" + new String(characteristic.getValue()));
        }

        @Override
        public void OnDeviceConnected(BluetoothDevice device) {
        }

        @Override
        public void OnDeviceDisconnected(BluetoothDevice device) {
        }

        @Override
        public void OnServiceDiscovered(List<BluetoothGattService> serviceList) {
        }

        @Override
        public void OnCharacteristicWrite(int status) {
        }
    }
}
