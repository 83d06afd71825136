package com.norronex.blesdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.norronex.blesdk.constants.NorronexGattUUID;
import com.norronex.boardstub.FakeBoard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleManagerCharcTest {
    private FakeBoard mBoard;
    private BleManager mBle;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mBoard = new FakeBoard("Board", "C0:FF:EE:00:00:10").withServices(NorronexGattUUID.ECHO_SERVICE).attach();
        mBle = new BleManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void writeReadAndNotifyReachTheBoardsCharacteristics() {
        mBle.connect(mBoard.getDevice().getAddress());
        FakeBoard.idleFor(500);
        assertTrue(mBle.isConnected());

        assertTrue(mBle.writeCharc(NorronexGattUUID.ECHO_SERVICE, NorronexGattUUID.ECHO_RW_CHARAC, "hi".getBytes()));
        assertTrue(mBle.readCharc(NorronexGattUUID.DEVICE_INFO_SERVICE, NorronexGattUUID.MAF_NAME_CHARC));
        mBle.enableCharcNotify(NorronexGattUUID.ECHO_SERVICE, NorronexGattUUID.ECHO_NOTIFY_CHARC);
        FakeBoard.idleFor(100);

        UUID notify = UUID.fromString(NorronexGattUUID.ECHO_NOTIFY_CHARC);
        assertEquals(Arrays.asList("hi"), mBoard.getEchoWrites());
        assertEquals(Arrays.asList(UUID.fromString(NorronexGattUUID.MAF_NAME_CHARC)), mBoard.getReads());
        // once by the SDK's own setup after discovery, once by enableCharcNotify
        assertEquals(Arrays.asList(notify, notify), mBoard.getSubscriptions());
    }

    @Test
    public void charcCallsRefuseWhatTheBoardDoesNotServe() {
        assertFalse(mBle.writeCharc(NorronexGattUUID.ECHO_SERVICE, NorronexGattUUID.ECHO_RW_CHARAC, "x".getBytes()));
        mBle.connect(mBoard.getDevice().getAddress());
        FakeBoard.idleFor(500);

        // read-only characteristic, characteristic of another service, service the board lacks
        assertFalse(mBle.writeCharc(NorronexGattUUID.DEVICE_INFO_SERVICE, NorronexGattUUID.MAF_NAME_CHARC, "x".getBytes()));
        assertFalse(mBle.writeCharc(NorronexGattUUID.DEVICE_INFO_SERVICE, NorronexGattUUID.ECHO_RW_CHARAC, "x".getBytes()));
        assertFalse(mBle.readCharc(NorronexGattUUID.NORRONEX_OTA_SERVICE, NorronexGattUUID.NORRONEX_DTS_MAILBOX_CHARACTERISTIC));
        FakeBoard.idleFor(100);
        assertTrue(mBoard.getEchoWrites().isEmpty() && mBoard.getReads().isEmpty());
    }
}
