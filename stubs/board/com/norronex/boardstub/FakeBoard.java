/*
 * Stand-in for a BLE development board (a device, not part of the app), played through
 * Robolectric's Bluetooth shadows for the tests and the app start command. It advertises through
 * the platform scanner and answers the app's GATT client as the board's GATT server would: AT
 * commands, echo, the OTA mailbox (with FakeBoardOta), bonding and link drops.
 */
package com.norronex.boardstub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.norronex.blesdk.constants.NorronexExample;
import com.norronex.blesdk.constants.NorronexFamily;
import com.norronex.blesdk.constants.NorronexGattUUID;
import com.norronex.blesdk.constants.NorronexMafInfo;
import com.norronex.blesdk.constants.SupportingAtCmds;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

public class FakeBoard {
    private static final String TAG = "FakeBoard";

    private static final UUID CCCD = UUID.fromString(NorronexGattUUID.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
    private static final int MAX_MTU = 247;
    private static final long ADV_INTERVAL_NANOS = 100_000_000L;
    private static final long STEP_MS = 10;

    private final String mName;
    private final String mAddress;
    private final List<BluetoothGattService> mServices = new ArrayList<>();
    private final Map<String, String> mSettings = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private NorronexFamily mFamily = NorronexFamily.ATM33XX;
    private NorronexExample mExample = NorronexExample.EVK;
    private FakeBoardOta mOta;
    private BluetoothAdapter mAdapter;
    private BluetoothDevice mDevice;
    private BluetoothGattCharacteristic mEchoNotify;
    private BluetoothGattCharacteristic mMailbox;
    private boolean mUnlocked = false;
    private boolean mStored = false;
    private long mTimestampNanos;

    private int mRssi = -60;
    private int mTemperature;   // 0.01 degC
    private int mHumidity;      // 0.01 %RH
    private int mAccX, mAccY, mAccZ;   // mg

    // what the app sent, for tests
    private final List<Connection> mConnections = new CopyOnWriteArrayList<>();
    private final List<String> mAtCommands = new ArrayList<>();
    private final List<String> mEchoWrites = new ArrayList<>();
    private final List<UUID> mReads = new ArrayList<>();
    private final List<UUID> mSubscriptions = new ArrayList<>();

    public FakeBoard(String name, String address) {
        mName = name;
        mAddress = address;
        mSettings.put("NAME", name);
        // every board has the device information service
        BluetoothGattService info = new BluetoothGattService(UUID.fromString(NorronexGattUUID.DEVICE_INFO_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        addCharacteristic(info, NorronexGattUUID.MAF_NAME_CHARC, BluetoothGattCharacteristic.PROPERTY_READ)
                .setValue("Norronex");
        mServices.add(info);
    }

    /**
     * Adds the services (UUIDs of NorronexGattUUID) with their characteristics; an unknown UUID
     * gives an empty service.
     */
    public FakeBoard withServices(String... serviceUuids) {
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE;
        for (String uuid : serviceUuids) {
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            if (uuid.equals(NorronexGattUUID.NORRONEX_ATCMD_SERVIE)) {
                addCharacteristic(service, NorronexGattUUID.NORRONEX_ATCMD_INPUT_CHARC, write | notify);
            } else if (uuid.equals(NorronexGattUUID.NORRONEX_OTA_SERVICE)) {
                mMailbox = addCharacteristic(service, NorronexGattUUID.NORRONEX_DTS_MAILBOX_CHARACTERISTIC, write | notify);
                mOta = new FakeBoardOta(new FakeBoardOta.Link() {
                    @Override
                    public void sendMailbox(byte[] value) {
                        notifyApp(mMailbox, value);
                    }

                    @Override
                    public void reboot() {
                        mUnlocked = false;
                        dropLink();
                    }
                });
            } else if (uuid.equals(NorronexGattUUID.ECHO_SERVICE)) {
                addCharacteristic(service, NorronexGattUUID.ECHO_RW_CHARAC,
                        BluetoothGattCharacteristic.PROPERTY_READ | write).setValue(new byte[0]);
                // notifications only: the board takes no indication subscription here
                mEchoNotify = addCharacteristic(service, NorronexGattUUID.ECHO_NOTIFY_CHARC,
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            }
            mServices.add(service);
        }
        return this;
    }

    public FakeBoard withFamily(NorronexFamily family) {
        mFamily = family;
        return this;
    }

    public FakeBoard withExample(NorronexExample example) {
        mExample = example;
        return this;
    }

    /**
     * Puts the board in range: names its device, takes the app's connections, advertises once.
     */
    public FakeBoard attach() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mDevice = mAdapter.getRemoteDevice(mAddress);
        shadowOf(mDevice).setName(mName);
        shadowOf(mDevice).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onConnect);
        advertise();
        return this;
    }

    /**
     * Sends one advertisement: kept for scans started later (once), and delivered to the running
     * scans whose filters match. Nobody hears it while the phone's Bluetooth is off.
     */
    public void advertise() {
        mTimestampNanos = Math.max(SystemClock.elapsedRealtimeNanos(), mTimestampNanos + ADV_INTERVAL_NANOS);
        ScanResult result = new ScanResult(mDevice, 0x13, BluetoothDevice.PHY_LE_1M, ScanResult.PHY_UNUSED,
                ScanResult.SID_NOT_PRESENT, ScanResult.TX_POWER_NOT_PRESENT, mRssi, 0,
                ScanRecord.parseFromBytes(scanRecord()), mTimestampNanos);
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        if (!mStored) {
            shadowOf(scanner).addScanResult(result);
            mStored = true;
        }
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            if (scan.scanCallback() != null && (scan.scanFilters().isEmpty()
                    || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    // Flags, local name, manufacturer data in the layout NorronexMafInfo names.
    private byte[] scanRecord() {
        boolean sensor = mExample == NorronexExample.PVB_SENSOR;
        ByteBuffer maf = ByteBuffer.allocate(sensor ? 13 : 3).order(ByteOrder.LITTLE_ENDIAN);
        maf.put(sensor ? NorronexMafInfo.ADV_MAF_ID_PV_SENSOR : NorronexMafInfo.ADV_MAF_ID_VENDOR_APP);
        maf.put(familyFlags());
        maf.put((byte) mExample.ordinal());   // the numbers NorronexExample.fromNumber reads
        if (sensor) {
            maf.putShort((short) mTemperature).putShort((short) mHumidity)
                    .putShort((short) mAccX).putShort((short) mAccY).putShort((short) mAccZ);
        }
        byte[] name = mName.getBytes(StandardCharsets.UTF_8);
        ByteBuffer record = ByteBuffer.allocate(3 + 2 + name.length + 4 + maf.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        record.put((byte) (1 + name.length)).put((byte) 0x09).put(name);
        record.put((byte) (3 + maf.capacity())).put((byte) 0xFF).putShort((short) NorronexMafInfo.ComID).put(maf.array());
        return record.array();
    }

    private byte familyFlags() {
        switch (mFamily) {
            case ATM33XX:
                return NorronexMafInfo.ADV_PLATFORM_ATM33_BIT;
            case ATM32XX:
                return NorronexMafInfo.ADV_PLATFORM_ATMX2_BIT | NorronexMafInfo.ADV_SUPPORT_HARV_BIT;
            case ATM22XX:
                return NorronexMafInfo.ADV_PLATFORM_ATMX2_BIT;
            default:
                return 0;
        }
    }

    public void setRssi(int rssi) {
        mRssi = rssi;
    }

    public void setTemperature(float celsius) {
        mTemperature = Math.round(celsius * 100);
    }

    public void setHumidity(float percent) {
        mHumidity = Math.round(percent * 100);
    }

    public void setAcceleration(int xMg, int yMg, int zMg) {
        mAccX = xMg;
        mAccY = yMg;
        mAccZ = zMg;
    }

    /**
     * Bonds the board with the phone: it joins the adapter's bonded devices.
     */
    public void bond() {
        Set<BluetoothDevice> bonded = new HashSet<>(mAdapter.getBondedDevices());
        bonded.add(mDevice);
        shadowOf(mAdapter).setBondedDevices(bonded);
        shadowOf(mDevice).setBondState(BluetoothDevice.BOND_BONDED);
    }

    /**
     * Drops every open link (as a reset does); the app sees a disconnection. New connections are
     * taken at once.
     */
    public void dropLink() {
        for (Connection connection : mConnections) {
            ShadowBluetoothGatt gatt = shadowOf(connection.mGatt);
            if (gatt.isConnected()) {
                gatt.notifyDisconnection(mAddress);
            }
        }
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public FakeBoardOta getOta() {
        return mOta;
    }

    public List<String> getAtCommands() {
        return mAtCommands;
    }

    public List<String> getEchoWrites() {
        return mEchoWrites;
    }

    /** Characteristics the app read, in order. */
    public List<UUID> getReads() {
        return mReads;
    }

    /** Characteristics whose notifications the app turned on (0x2902 writes), in order. */
    public List<UUID> getSubscriptions() {
        return mSubscriptions;
    }

    public int getConnectCount() {
        return mConnections.size();
    }

    public int getCloseCount() {
        int closed = 0;
        for (Connection connection : mConnections) {
            if (shadowOf(connection.mGatt).isClosed()) {
                closed++;
            }
        }
        return closed;
    }

    public boolean isConnected() {
        for (Connection connection : mConnections) {
            if (shadowOf(connection.mGatt).isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the app and the boards for millis of Robolectric's paused clock, in 10 ms steps. Before
     * and after each idle of the main looper (where the board answers and the app's GATT callbacks
     * run) the app's background loopers (BleGattHandler's request thread, task managers) are given
     * real time to drain, so request / callback chains complete. Call it from the test thread.
     */
    public static void idleFor(long millis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long t = 0; t <= millis; t += STEP_MS) {
            for (int round = 0; round < 100; round++) {
                drainBackground();
                main.idle();
                drainBackground();
                if (main.isIdle()) {
                    break;
                }
            }
            if (t < millis) {
                main.idleFor(Duration.ofMillis(STEP_MS));
            }
        }
    }

    private static void drainBackground() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper == Looper.getMainLooper()) {
                continue;
            }
            long start = System.nanoTime();
            while (!shadowOf(looper).isIdle()) {
                long waited = System.nanoTime() - start;
                // a looper thread asleep in its work (not polling its queue) is not waited for
                if (waited > 1_000_000_000L
                        || (waited > 5_000_000L && looper.getThread().getState() == Thread.State.TIMED_WAITING)) {
                    break;
                }
                LockSupport.parkNanos(100_000);
            }
        }
    }

    private static BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }

    // Runs inside the app's connectGatt, on the app's thread.
    private void onConnect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (BluetoothGattService service : mServices) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
        }
        Connection connection = new Connection(gatt, shadow.getGattCallback());
        shadow.setGattCallback(connection);
        mConnections.add(connection);
        Log.d(TAG, mName + " connected");
        shadow.notifyConnection(mAddress);
    }

    // A write from the app reached the board (main thread).
    private void onWrite(BluetoothGattCharacteristic c, byte[] value) {
        String uuid = c.getUuid().toString();
        if (uuid.equals(NorronexGattUUID.NORRONEX_ATCMD_INPUT_CHARC)) {
            String cmd = new String(value, StandardCharsets.US_ASCII);
            mAtCommands.add(cmd);
            notifyApp(c, ("\r\n" + answerAt(cmd.trim()) + "\r\n").getBytes(StandardCharsets.US_ASCII));
        } else if (uuid.equals(NorronexGattUUID.ECHO_RW_CHARAC)) {
            mEchoWrites.add(new String(value, StandardCharsets.UTF_8));
            notifyApp(mEchoNotify, value);
        } else if (uuid.equals(NorronexGattUUID.NORRONEX_DTS_MAILBOX_CHARACTERISTIC)) {
            mOta.onMailboxWrite(value);
        }
    }

    // "AT+X=v" stores v (once unlocked), "AT+X?" answers the stored value, anything else ERROR.
    private String answerAt(String cmd) {
        if (!cmd.startsWith("AT+")) {
            return "ERROR";
        }
        int eq = cmd.indexOf('=');
        if (eq > 3) {
            String key = cmd.substring(3, eq);
            String value = cmd.substring(eq + 1);
            if (key.equals("UNLOCK")) {
                mUnlocked |= value.equals(SupportingAtCmds.UNLOCK_PWD);
                return value.equals(SupportingAtCmds.UNLOCK_PWD) ? "OK" : "ERROR";
            }
            if (!mUnlocked) {
                return "ERROR";
            }
            mSettings.put(key, value);
            return "OK";
        }
        if (cmd.endsWith("?") && mSettings.containsKey(cmd.substring(3, cmd.length() - 1))) {
            return mSettings.get(cmd.substring(3, cmd.length() - 1));
        }
        return "ERROR";
    }

    // Notification to each connection that turned it on; right away on the main thread, else posted.
    private void notifyApp(BluetoothGattCharacteristic c, byte[] value) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(() -> notifyApp(c, value));
            return;
        }
        for (Connection connection : mConnections) {
            if (connection.mSubscribed.contains(c) && shadowOf(connection.mGatt).isConnected()) {
                c.setValue(value);
                connection.mApp.onCharacteristicChanged(connection.mGatt, c, value);
            }
        }
    }

    /**
     * One app connection: sees what Robolectric reports for the app's calls (inside the call, on
     * the app's thread) and hands it to the app's callback later on the main looper, as a phone's
     * Bluetooth stack does; writes reach the board there first.
     */
    private class Connection extends BluetoothGattCallback {
        final BluetoothGatt mGatt;
        final BluetoothGattCallback mApp;
        final Set<BluetoothGattCharacteristic> mSubscribed = new HashSet<>();

        Connection(BluetoothGatt gatt, BluetoothGattCallback app) {
            mGatt = gatt;
            mApp = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mMainHandler.post(() -> mApp.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mMainHandler.post(() -> mApp.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mMainHandler.post(() -> mApp.onMtuChanged(gatt, Math.min(mtu, MAX_MTU), status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            mMainHandler.post(() -> {
                if (descriptor.getUuid().equals(CCCD) && value != null && value.length > 0) {
                    BluetoothGattCharacteristic c = descriptor.getCharacteristic();
                    // bit 0 turns notifications on, bit 1 indications: each only where c has it
                    int properties = c.getProperties();
                    if (((value[0] & 1) != 0 && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                            || ((value[0] & 2) != 0 && (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)) {
                        mSubscribed.add(c);
                        mSubscriptions.add(c.getUuid());
                    } else {
                        mSubscribed.remove(c);
                    }
                }
                mApp.onDescriptorWrite(gatt, descriptor, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            mMainHandler.post(() -> {
                onWrite(c, value);
                mApp.onCharacteristicWrite(gatt, c, status);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            mMainHandler.post(() -> {
                mReads.add(c.getUuid());
                mApp.onCharacteristicRead(gatt, c, value, status);
            });
        }
    }
}
