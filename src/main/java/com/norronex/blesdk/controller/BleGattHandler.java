package com.norronex.blesdk.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.norronex.blesdk.constants.NorronexGattUUID;
import com.norronex.blesdk.gattrequest.base.GattRequest;
import com.norronex.blesdk.gattrequest.base.GattRequestType;
import com.norronex.blesdk.gattrequest.ext.ConnPriorityRequest;
import com.norronex.blesdk.gattrequest.ext.ConnectRequest;
import com.norronex.blesdk.gattrequest.ext.DisconnectRequest;
import com.norronex.blesdk.gattrequest.ext.DiscoverServiceRequest;
import com.norronex.blesdk.gattrequest.ext.MtuChangeRequest;
import com.norronex.blesdk.gattrequest.ext.ReadCharcRequest;
import com.norronex.blesdk.gattrequest.ext.SetIndicationRequest;
import com.norronex.blesdk.gattrequest.ext.WriteChartRequest;
import com.norronex.blesdk.logger.AtmLogger;
import com.norronex.blesdk.util.Converter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

public class BleGattHandler {

    private final static String TAG = "BleGattHandler";

    private static final int MTU_MAX = 512;

    private HandlerThread mHandlerThread;
    private Handler mHandler;

    // to queue gatt api
    private Deque<GattRequest> mRequestQueue = new ConcurrentLinkedDeque<>();

    /**
     * Android's generic GATT_ERROR status, treated here as a reason to close the connection.
     */
    private static final int GATT_ERROR = 133;
    private Context mCtx;
    private BluetoothManager mBluetoothManager = null;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mBluetoothDevice;
    private String mBluetoothDeviceAddress;
    private GattRequest mCurrentRequest;

    private ConcurrentHashMap<String, IBleManagerCallback> mObservers = new ConcurrentHashMap<String, IBleManagerCallback>();
    private List<BluetoothGattService> mServiceList;

    /**
     * Connection request
     */
    private ConnectRequest mConnectRequest;
    private DisconnectRequest mDisconnectRequest;
    private DiscoverServiceRequest mDiscoverServiceRequest;
    private MtuChangeRequest mMtuChangeRequest;

    /**
     * ble system mtu, the maxium is 512, default is 23
     */
    private int mSystemMtu = 23;

    private boolean isAutoRequestMtu = false;
    private int requestMtuSize = 23;
    private int connPriority = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
    private static final int DELAY_NOTIFY = 5000;
    /**
     * Milliseconds to wait after connecting before discovery is queued.
     */
    private static final int DELAY_PRIORITY_CHANGE = 200;

    private BluetoothGattCharacteristic otaGattCharacteristic;
    private BluetoothGattCharacteristic echoReadWriteCharacteristic;

    private boolean mIsConnected = false;
    private IOtaSetupCallback otaSetupCallback;
    private boolean isReuestQueueEnabled = false;
    private AtmLogger logger;

    public BleGattHandler(Context ctx) {
        mCtx = ctx;
        mBluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        mHandlerThread = new HandlerThread("BleGattHandler");
        mHandlerThread.start();
        // All queued requests and execute() runnables run one after another on this single
        // background looper.
        mHandler = new Handler(mHandlerThread.getLooper());
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        try {
            this.logger = new AtmLogger(ctx);
        } catch (IOException e) {
            // On failure the logger stays null, and Logger() returns null.
            e.printStackTrace();
        }
    }

    public AtmLogger Logger(){
        return this.logger;
    }

    public void execute(Runnable runnable) {
        // Runs on the same thread as queued GATT requests, so it is ordered with them.
        mHandler.post(runnable);
    }

    /**
     * register IBleCallback callback
     *
     * @param name
     * @param observer
     */
    public void registerObserver(String name, IBleManagerCallback observer) {
        // A second observer under the same name replaces the first.
        mObservers.put(name, observer);
    }

    public void registerOtaSetupCallback(IOtaSetupCallback callback) {
        this.otaSetupCallback = callback;
    }

    /**
     * Add each action into a deque.
     *
     * @param req
     */
    synchronized void enqueueRequest(GattRequest req) {
        // Requests arriving while the queue is disabled are discarded silently, not kept for
        // later.
        if (!isReuestQueueEnabled) {
            return;
        }
        Log.d(TAG, "add request: " + req.getRequestType() + ":" + req.getExtraDbgInfo());
        mRequestQueue.add(req);
        pollHandlerQueue();
    }

    /**
     * Connect
     */
    public void enqueueConnectRequest() {
        // Connecting is what turns the queue back on. clearTask turns it off, and enqueueRequest
        // drops everything while it is off.
        isReuestQueueEnabled = true;
        mConnectRequest = new ConnectRequest(this);
        GattRequest peek = mRequestQueue.peek();
        // A Connect already at the head, or in flight, is not queued twice, although
        // mConnectRequest is replaced either way.
        if ((peek != null && peek.getRequestType() == GattRequestType.Connect)
                || (mCurrentRequest != null && mCurrentRequest.getRequestType() == GattRequestType.Connect)) {
            return;
        }
        enqueueRequest(mConnectRequest);
    }

    /**
     * Discover services
     */
    public void enqueueDiscoverServiceRequest() {
        // One instance is reused for every discovery. The same is true of the disconnect request.
        if (mDiscoverServiceRequest == null) {
            mDiscoverServiceRequest = new DiscoverServiceRequest(this);
        }
        enqueueRequest(mDiscoverServiceRequest);
    }

    /**
     * Change MTU
     */
    public void enqueueMtuChangeRequest(int size) {
        // A new request is made each time so that each one carries its own size.
        mMtuChangeRequest = new MtuChangeRequest(this, size);
        enqueueRequest(mMtuChangeRequest);
    }

    private void enqueueSetupIndication() {
        //si
        BluetoothGattCharacteristic chaSI = findCharacteristic(NorronexGattUUID.NORRONEX_ATCMD_SERVIE, NorronexGattUUID.NORRONEX_ATCMD_INPUT_CHARC);
        // A characteristic missing from the discovered services is skipped, and its indication is
        // never requested.
        if (chaSI != null) {
            enqueueRequest(new SetIndicationRequest(this, chaSI, true));
        }

        //ota
        BluetoothGattCharacteristic chaOta = findCharacteristic(NorronexGattUUID.NORRONEX_OTA_SERVICE, NorronexGattUUID.NORRONEX_DTS_MAILBOX_CHARACTERISTIC);
        if (chaOta != null) {
            enqueueRequest(new SetIndicationRequest(this, chaOta, true));
        }

        //echo
        BluetoothGattCharacteristic chaEcho = findCharacteristic(NorronexGattUUID.ECHO_SERVICE, NorronexGattUUID.ECHO_NOTIFY_CHARC);
        if (chaEcho != null) {
            enqueueRequest(new SetIndicationRequest(this, chaEcho, true));
        }
    }

    /**
     * Disconnect
     */
    public void enqueueDisconnectRequest() {
        if (mDisconnectRequest == null) {
            mDisconnectRequest = new DisconnectRequest(this);
        }
        enqueueRequest(mDisconnectRequest);
    }

    public void disconnect() {
        // The disconnect bypasses the queue and drops pending requests. Closing happens later,
        // when onConnectionStateChange reports STATE_DISCONNECTED.
        clearTask();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }


    public void clearTask() {
        isReuestQueueEnabled = false;
        mRequestQueue.clear();
        mCurrentRequest = null;
    }

    /**
     * GATT client write request
     */
    public void inHouseWrite(BluetoothGattCharacteristic chr, byte[] data) {
        // The value is stored on the characteristic first, because writeCharacteristic sends the
        // value held there.
        chr.setValue(data);
        Log.d(TAG, "write value: " + Converter.byteArrayToHexString(data));
        mBluetoothGatt.writeCharacteristic(chr);
    }

    /**
     * GATT client read request
     */
    public void inHouseRead(BluetoothGattCharacteristic chr) {
        Log.d(TAG, "read value");
        mBluetoothGatt.readCharacteristic(chr);
    }

    public void requestHighConnectionPriority() {
        mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    /**
     * process Gatt request queue
     */
    public synchronized void pollHandlerQueue() {
        // Only one request is in flight at a time. A new one is popped and posted to the handler
        // thread only when nothing is current, or when the current one has been marked finished.
        // Otherwise this returns and waits for a GATT callback to finish the current request and
        // poll again.
        if (mCurrentRequest == null) {
            Log.d(TAG, "mCurrentRequest == null");
            if (!mRequestQueue.isEmpty()) {
                mCurrentRequest = mRequestQueue.pop();
                mHandler.post(mCurrentRequest);
            }
            return;
        }
        // A request marked finished but not cleared (the Connect request after the delayed step in
        // onConnectionStateChange) stays current until something is queued, then is replaced here.
        if (mCurrentRequest != null && mCurrentRequest.isFinished()) {
            Log.d(TAG, "mCurrentRequest != null && mCurrentRequest.isFinished()");
            Log.d(TAG, "mCurrentRequest type: " + mCurrentRequest.getRequestType() + ":" + mCurrentRequest.getExtraDbgInfo());
            if (!mRequestQueue.isEmpty()) {
                mCurrentRequest = mRequestQueue.pop();
                Log.d(TAG, "pop mCurrentRequest type: " + mCurrentRequest.getRequestType() + ":" + mCurrentRequest.getExtraDbgInfo());
                mHandler.post(mCurrentRequest);
            }
        }
    }

    /**
     * connectGatt over the LE transport, to avoid connecting over BR/EDR
     * to devices that are in dual mode
     */
    public void inHouseConnect() {
        // autoConnect is false, so this is a direct connection attempt, not a background one.
        mBluetoothGatt = mBluetoothDevice.connectGatt(mCtx, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    public void inHouseCreateBond() {
        mBluetoothDevice.createBond();
    }


    /**
     * 1. Set characteristic notifications
     * 2. Write to Client Characteristic Configuration descriptor
     */
    public void inHouseSetupIndcation(BluetoothGattCharacteristic chr, boolean enable) {
        // 0x2902 is the standard Client Characteristic Configuration descriptor. A characteristic
        // without it gets neither the local notification flag nor a descriptor write.
        BluetoothGattDescriptor descriptor = chr.getDescriptor(UUID.fromString(NorronexGattUUID.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID));
        if (descriptor != null) {
            mBluetoothGatt.setCharacteristicNotification(chr, enable);
            //set the descriptor enabled: indications where the characteristic has them, else notifications
            descriptor.setValue((chr.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            //backup the write type of characteristic
            BluetoothGattCharacteristic cha = descriptor.getCharacteristic();
            int writeType = cha.getWriteType();
            // The write type is forced to default (acknowledged) for the descriptor write and then
            // restored, so later writes to the characteristic keep their own type.
            cha.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            // The write is asynchronous. The result arrives in onDescriptorWrite, which finishes a
            // DescWrite request and advances the queue.
            mBluetoothGatt.writeDescriptor(descriptor);
            //restore the write type
            cha.setWriteType(writeType);
        }
    }

    // notify
    private void notifyConnected() {
        mIsConnected = true;
        for (IBleManagerCallback cb : mObservers.values()) {
            cb.OnDeviceConnected(mBluetoothDevice);
        }
    }

    // notify
    private void notifyDisConnected() {
        mIsConnected = false;
        for (IBleManagerCallback cb : mObservers.values()) {
            cb.OnDeviceDisconnected(mBluetoothDevice);
        }
    }

    // notify
    private void notifyServiceDiscovered(List<BluetoothGattService> services) {
        for (IBleManagerCallback cb : mObservers.values()) {
            cb.OnServiceDiscovered(services);
        }
    }


    private void notifyMtuChanged(int mtu, int status) {
        for (IBleManagerCallback cb : mObservers.values()) {
            cb.OnMtuChanged(mtu, status);
        }
    }

    private void notifyCharacteristicWrite(int status) {
        for (IBleManagerCallback cb : mObservers.values()) {
            cb.OnCharacteristicWrite(status);
        }
    }

    private void notifyCharacteristicChanged(BluetoothGattCharacteristic chr) {
        for (IBleManagerCallback cb : mObservers.values()) {
            cb.OnCharacteristicChanged(chr);
        }
    }

    private void notifyOtaReady() {
        if (this.otaSetupCallback != null)
            this.otaSetupCallback.OnOtaSetupReady();
    }

    public BluetoothGatt getGatt() {
        return mBluetoothGatt;
    }

    public void closeGatt() {
        // The queue is cleared first, so no pending request is posted against a GATT object that
        // is about to be closed.
        clearTask();
        // Must run before close, while mBluetoothGatt is still non-null, or it returns false
        // without refreshing.
        internalRefreshDeviceCache();
        synchronized (this) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        }
        // Cleared so the next sendOtaCmd and sendEchoCmd look the characteristics up again in the
        // service list of the next connection.
        otaGattCharacteristic = null;
        echoReadWriteCharacteristic = null;
        mIsConnected = false;
        notifyDisConnected();
    }


    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(TAG, String.format("onConnectionStateChange %d %d", status, newState));
            if (BluetoothProfile.STATE_CONNECTED == newState) {
                // change connection paramters
                if (connPriority != BluetoothGatt.CONNECTION_PRIORITY_BALANCED) {
                    // Sent before the delayed step so the new priority can settle before discovery
                    // starts. The balanced value is the default and is not re-requested.
                    gatt.requestConnectionPriority(connPriority);
                }

                // give the priority change time to take effect before continuing
                mHandler.postDelayed(() -> {
                    // finish the pending connect request, then discover services
                    if ((mCurrentRequest != null) && (GattRequestType.Connect == mCurrentRequest.getRequestType())) {
                        // Only setFinished is called, so mCurrentRequest stays set. The poll
                        // inside enqueueDiscoverServiceRequest then sees a finished request and
                        // pops discovery. If closeGatt ran during the delay, mCurrentRequest is
                        // null and nothing is started.
                        mCurrentRequest.setFinished();
                        Log.d(TAG, "notifConnected");
                        enqueueDiscoverServiceRequest(); // continue to discover service
                    }
                }, DELAY_PRIORITY_CHANGE);
            }

            // Status 133 is handled even when newState is CONNECTED. In that case closeGatt clears
            // the current request, so the delayed connect step above finds nothing to finish.
            if (newState == BluetoothProfile.STATE_DISCONNECTED
                    || (GATT_ERROR == status)) {

                //check for current request
                if ((mCurrentRequest != null) && (GattRequestType.Disconnect == mCurrentRequest.getRequestType())
                ) {
                    // Marks the Disconnect request finished before closeGatt clears the queue and
                    // drops the reference.
                    setCurrentRequestFinished();
                }

                closeGatt();

            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.d(TAG, String.format("onMtuChanged %d %d", mtu, status));
            // Stored for every MTU change, requested or not. With the default 23, one ATT write
            // carries 23 - 3 = 20 bytes of value.
            mSystemMtu = mtu;
            notifyMtuChanged(mtu, status);
            //check for current request
            if ((mCurrentRequest != null) && (GattRequestType.MtuChange == mCurrentRequest.getRequestType())) {
                setCurrentRequestFinished();
                pollHandlerQueue();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.d(TAG, String.format("onServicesDiscovered %d", status));
            //check current service discovery request
            if ((mCurrentRequest != null) && (GattRequestType.ServiceDiscover == mCurrentRequest.getRequestType())) {
                setCurrentRequestFinished();

                // Must be set before enqueueSetupIndication, because findCharacteristic searches
                // mServiceList. It is stored even when status is not GATT_SUCCESS.
                mServiceList = gatt.getServices();

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Iterator<BluetoothGattService> it = gatt.getServices().iterator();
                    while (it.hasNext()) {
                        BluetoothGattService service = it.next();
                        Log.d(TAG, "service: " + service.getUuid().toString());
                    }
                }

                // The indication requests queue behind anything already pending and run one at a
                // time, each advanced by onDescriptorWrite.
                enqueueSetupIndication();

                if (isAutoRequestMtu) {
                    enqueueMtuChangeRequest(requestMtuSize);
                }

                // mIsConnected becomes true only here, after discovery. sendAtCmd, sendOtaCmd,
                // sendEchoCmd and writeCharc refuse to queue anything until then.
                notifyConnected();

                // notify discovered
                notifyServiceDiscovered(mServiceList);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d(TAG, characteristic.getUuid().toString() + " char. wrote, status: " + status);
            notifyCharacteristicWrite(status);
            // check for current request
            if ((mCurrentRequest != null) && (GattRequestType.CharcWrite == mCurrentRequest.getRequestType())) {
                setCurrentRequestFinished();
                pollHandlerQueue();
            }
            // Status 133 closes the connection after the write request has been finished.
            // closeGatt then clears whatever is still queued.
            if (status == GATT_ERROR) {
                closeGatt();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // the value read reaches the observers as the characteristic's current value
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notifyCharacteristicChanged(characteristic);
            }
            // check for current request
            if ((mCurrentRequest != null) && (GattRequestType.CharcRead == mCurrentRequest.getRequestType())) {
                setCurrentRequestFinished();
                pollHandlerQueue();
            }

        }


        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d(TAG, descriptor.getUuid().toString() + " DescWrite status: " + status);
            String suuid = descriptor.getCharacteristic().getService().getUuid().toString();
            String cuuid = descriptor.getCharacteristic().getUuid().toString();
            // OTA readiness is reported for any status, and before the queue advances.
            if (suuid.equals(NorronexGattUUID.NORRONEX_OTA_SERVICE) && cuuid.equals(NorronexGattUUID.NORRONEX_DTS_MAILBOX_CHARACTERISTIC)) {
                //ota
                notifyOtaReady();
            }


            // check for current request
            if ((mCurrentRequest != null) && (GattRequestType.DescWrite == mCurrentRequest.getRequestType())) {
                setCurrentRequestFinished();
                pollHandlerQueue();
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);

            // check for current request
            if ((mCurrentRequest != null) && (GattRequestType.DescRead == mCurrentRequest.getRequestType())) {
                setCurrentRequestFinished();
                pollHandlerQueue();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.d(TAG, "onCharacteristicChanged: " + characteristic.getUuid().toString());
            Log.d(TAG, "noti:" + Converter.byteArrayToHexString(characteristic.getValue()));
            notifyCharacteristicChanged(characteristic);
            // A notification does not finish any request. It only re-checks the queue in case the
            // current one is already finished.
            pollHandlerQueue();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            // check for current request
            if ((mCurrentRequest != null) && (GattRequestType.ReliableWrite == mCurrentRequest.getRequestType())) {
                setCurrentRequestFinished();
                pollHandlerQueue();
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

    };


    private boolean internalRefreshDeviceCache() {
        if (mBluetoothGatt == null) {
            return false;
        }
        Log.d(TAG, "Refreshing device cache...");
        // the hidden refresh method should be used in order to remove cached
        // services/characteristics
        Log.d(TAG, "gatt.refresh() (hidden)");
        try {
            // refresh is a hidden BluetoothGatt method, reached by reflection. If it is absent or
            // throws, this returns false.
            final Method refresh = mBluetoothGatt.getClass().getMethod("refresh");
            if (refresh != null) {
                // True only when the call returns Boolean.TRUE. Any other result counts as
                // failure.
                return refresh.invoke(mBluetoothGatt) == Boolean.TRUE;
            }
        } catch (final Exception e) {
            Log.d(TAG, "An exception occurred while refreshing device", e);
        }
        Log.d(TAG, "gatt.refresh() method not found");
        return false;
    }


    private BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // A bond state change only nudges the queue; it does not finish a request itself.
                pollHandlerQueue();
            }
        }
    };

    public BluetoothDevice getDevice() {
        return mBluetoothDevice;
    }

    public void setDevice(BluetoothDevice device) {
        mBluetoothDevice = device;
    }

    public void setDevice(String mac) {
        // getRemoteDevice throws IllegalArgumentException for an address that is not a valid MAC
        // string.
        mBluetoothDevice = mBluetoothManager.getAdapter().getRemoteDevice(mac);
    }


    /**
     * find the characteristic according to specified uuid
     *
     * @param chaUuid
     * @return
     */
    private BluetoothGattCharacteristic findCharacteristic(final String chaUuid) {
        if (null == mServiceList) {
            return null;
        }

        Iterator it = mServiceList.iterator();
        while (it.hasNext()) {
            BluetoothGattService s = (BluetoothGattService) it.next();

            Iterator it1 = s.getCharacteristics().iterator();
            while (it1.hasNext()) {
                BluetoothGattCharacteristic chr = (BluetoothGattCharacteristic) it1.next();

                // UUIDs are compared ignoring case. The first match in service order wins, even if
                // other services hold the same UUID.
                if (chaUuid.equalsIgnoreCase(chr.getUuid().toString())) {
                    return chr;
                }
            }
        }
        return null;
    }

    /**
     * find characteristic with servie
     *
     * @param serUuid
     * @param chaUuid
     * @return
     */
    private BluetoothGattCharacteristic findCharacteristic(final String serUuid, final String chaUuid) {
        if (null == mServiceList) {
            return null;
        }

        Iterator it = mServiceList.iterator();
        while (it.hasNext()) {
            BluetoothGattService s = (BluetoothGattService) it.next();
            Iterator it1 = s.getCharacteristics().iterator();

            // Reset for each service. A characteristic matches only if it lies in a service whose
            // UUID equals serUuid.
            boolean findser = false;
            while (it1.hasNext()) {
                BluetoothGattCharacteristic chr = (BluetoothGattCharacteristic) it1.next();

                if (serUuid.equalsIgnoreCase(s.getUuid().toString())) {
                    findser = true;
                }

                if (findser && chaUuid.equalsIgnoreCase(chr.getUuid().toString())) {
                    return chr;
                }
            }
        }
        return null;
    }


    public void pair() {
        inHouseCreateBond();
    }

    void sendAtCmd(String cmd) {
        if (!mIsConnected) return;
        if (cmd == null || cmd.isEmpty()) {
            return;
        }
        String siwrite = NorronexGattUUID.NORRONEX_ATCMD_INPUT_CHARC;   // si write
        BluetoothGattCharacteristic chaSI = findCharacteristic(siwrite);
        if (chaSI == null) {
            return;
        }
        // The command is encoded with the platform default charset, which is UTF-8 on Android.
        enqueueRequest(new WriteChartRequest(this, chaSI, cmd.getBytes()));
    }

    void sendOtaCmd(byte[] cmd) {
        if (!mIsConnected) return;
        if (cmd == null) {
            return;
        }

        // Looked up once per connection and cached. closeGatt resets it.
        if (otaGattCharacteristic == null) {
            String suuid = NorronexGattUUID.NORRONEX_OTA_SERVICE;
            //0xDB,0xFB,0x80,0x30,0xD6,0xB0,0x91,0xCB
            String chuuid = NorronexGattUUID.NORRONEX_DTS_MAILBOX_CHARACTERISTIC;
            otaGattCharacteristic = findCharacteristic(suuid, chuuid);
        }

        if (otaGattCharacteristic == null) {
            return;
        }
        enqueueRequest(new WriteChartRequest(this, otaGattCharacteristic, cmd));
    }

    void sendEchoCmd(byte[] cmd) {
        if (!mIsConnected) return;
        if (cmd == null) {
            return;
        }
        if (echoReadWriteCharacteristic == null) {
            String suuid = NorronexGattUUID.ECHO_SERVICE;
            String chuuid = NorronexGattUUID.ECHO_RW_CHARAC;
            echoReadWriteCharacteristic = findCharacteristic(suuid, chuuid);
        }

        if (echoReadWriteCharacteristic == null) {
            return;
        }
        enqueueRequest(new WriteChartRequest(this, echoReadWriteCharacteristic, cmd));
    }


    void setAutoRequestMtu(boolean auto) {
        this.isAutoRequestMtu = auto;
    }

    void setAutoRequestMtuSize(int size){
        this.requestMtuSize = size;
    }

    /**
     * Change Conn Interval
     */
    public void enqueueConnPriorityRequest(int priority) {
        enqueueRequest(new ConnPriorityRequest(this, priority));
    }

    /**
     * to request connection priority
     */
    public void requestConnPriority(int priority) {
        mBluetoothGatt.requestConnectionPriority(priority);
    }


    public void setConnPriority(int priority) {
        this.connPriority = priority;
    }

    boolean isConnected() {
        return mIsConnected;
    }

    private void setCurrentRequestFinished() {
        // Clearing the reference, not just marking it finished, lets the next poll pop a request
        // through the null branch.
        if (mCurrentRequest != null) {
            mCurrentRequest.setFinished();
            mCurrentRequest = null;
        }
    }


    // Write some data to a specific characteristic
    boolean writeCharc(String serviceUUID, String charcUUID, byte[] data) {
        if (!mIsConnected) return false;
        if (data == null) {
            return false;
        }
        BluetoothGattCharacteristic chr = findCharacteristic(serviceUUID, charcUUID);
        if (chr == null) {
            return false;
        }

        int properties = chr.getProperties();

        // Characteristics that allow neither acknowledged writes nor writes without response are
        // refused.
        if (((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) || (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {

        } else {
            return false;
        }

        enqueueRequest(new WriteChartRequest(this, chr, data));
        // True means only that the request was handed to enqueueRequest, which drops it while the
        // queue is disabled.
        return true;
    }


    // Read from some specific characteristic
    boolean readCharc(String serviceUUID, String charcUUID) {
        // Unlike writeCharc, there is no connection check. Only a failed lookup in the current
        // service list returns false.
        BluetoothGattCharacteristic chr = findCharacteristic(serviceUUID, charcUUID);
        if (chr == null) {
            return false;
        }
        enqueueRequest(new ReadCharcRequest(this, chr));

        return true;
    }


    void enableCharcNotify(String serviceUUID, String charcUUID) {
        BluetoothGattCharacteristic chr = findCharacteristic(serviceUUID, charcUUID);
        if (chr == null) {
            return;
        }
        enqueueRequest(new SetIndicationRequest(this, chr, true));
    }
}
