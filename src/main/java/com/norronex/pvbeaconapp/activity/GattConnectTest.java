/*
 * Repeatedly opens and tears down GATT connections to one fixed device address as a connection
 * stress test. onCreate starts a background HandlerThread and resolves the device from the
 * Bluetooth adapter. A button press queues 1000 connect cycles on that thread. Each cycle calls
 * connectGatt, waits 200 ms, then disconnects and closes the returned BluetoothGatt. The callback
 * only forwards connection state changes to the base class, so results are not inspected.
 */
package com.norronex.pvbeaconapp.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.Button;

import com.norronex.pvbeaconapp.R;

public class GattConnectTest extends Activity {

    private static final String TAG = "GattTest";

    private Context mCtx;

    private BluetoothManager mBluetoothManager;
    private BluetoothDevice mBluetoothDevice;
    private BluetoothGatt mBluetoothGatt;

    private HandlerThread mHandlerThread;
    private Handler mHandler;

    /**
     * Passed to every connectGatt call. It adds no handling beyond the base class.
     */
    private BluetoothGattCallback mCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
        }
    };

    private Button mBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gatt_connect_test);

        mCtx = this;
        // Cycles run on this thread rather than the main thread, so the Thread.sleep inside them
        // does not block the UI.
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();
        // getRemoteDevice only builds a handle for the address. No connection is attempted until a
        // cycle runs.
        mBluetoothDevice = bluetoothAdapter.getRemoteDevice("11:22:33:44:55:66");

       mBtn = findViewById(R.id.btnFakeConnect);
       mBtn.setOnClickListener(new View.OnClickListener() {

           @Override
           public void onClick(View v) {
               // All 1000 runnables share the same 400 ms delay, so they fall due together and the
               // single looper runs them one after another. That is about 1000 × 200 ms, roughly
               // 200 seconds of cycles, starting about 400 ms after the tap. A second tap queues
               // another 1000 behind them.
               for (int i=0; i<1000; i++) {
                   mHandler.postDelayed(new Runnable() {
                       @Override
                       public void run() {
                           // autoConnect false requests a direct connection. mBluetoothGatt is
                           // overwritten each cycle, but because cycles run one at a time, each
                           // cycle closes the connection it opened before the next begins.
                           mBluetoothGatt = mBluetoothDevice.connectGatt(mCtx, false, mCallback);
                           try {
                               Thread.sleep(200);
                           } catch (InterruptedException e) {
                               e.printStackTrace();
                           }
                           mBluetoothGatt.disconnect();
                           mBluetoothGatt.close();
                       }
                   }, 400);
               }
           }
       });
    }

    @Override
    protected void onDestroy() {
        // Quitting the looper drops the queued cycles, so none runs after the screen is gone.
        mHandlerThread.quit();
        super.onDestroy();
    }

}
