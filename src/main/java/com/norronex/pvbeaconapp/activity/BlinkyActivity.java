/*
 * Connects to a BLE device passed in the launching intent and drives two LEDs on it with text
 * commands. Toggling a switch sends "led0/led1 on|off" through BleManager.sendEchoCmd, and
 * notifications on the echo notify characteristic are shown as toasts. BleManager callbacks update
 * the mIsConnecting and mIsConnected flags, which onCreateOptionsMenu reads to choose between
 * connect, disconnect and a progress spinner. Each change calls invalidateOptionsMenu so the menu
 * is rebuilt. Once connected, both switches are turned on after a delay, which in turn sends the
 * on commands.
 */
package com.norronex.pvbeaconapp.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.norronex.blesdk.constants.NorronexGattUUID;
import com.norronex.blesdk.controller.BleManager;
import com.norronex.blesdk.controller.IBleManagerCallback;
import com.norronex.pvbeaconapp.R;
import com.norronex.pvbeaconapp.helper.SettingPrefHelper;

import java.util.List;

public class BlinkyActivity extends AppCompatActivity implements IBleManagerCallback {
	private static final String TAG = "BlinkyDemo";
	/**
	 * Delay, in milliseconds, before both LED switches are turned on after connecting.
	 */
	private static final int DELAY_CLICK_MS = 500;

	private BluetoothDevice mDevice;
	private BleManager mBleManager;
	/**
	 * Written from BLE callbacks and read when the menu is built; in the menu the connecting state
	 * wins over the connected state.
	 */
	private boolean mIsConnecting = false;
	private boolean mIsConnected = false;
	private TextView deviceName;
	private TextView deviceAddress;
	private TextView deviceConnectionState;
	/**
	 * Bound to the looper of the thread that creates the activity, the main thread, so the delayed
	 * switch changes run on it.
	 */
	private Handler cmdHandler = new Handler();
	private Switch switchLed0;
	private Switch switchLed1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blinky);

		mBleManager = new BleManager(this);
		// Registered before setDevice below starts the connection, so connection callbacks reach
		// this activity.
		mBleManager.registerObserver(TAG, this);


		deviceName = findViewById(R.id.deviceName);
		deviceAddress = findViewById(R.id.deviceAddress);

		deviceConnectionState = findViewById(R.id.connection_state);

		switchLed0 = findViewById(R.id.switchLed0);
		switchLed0.setOnCheckedChangeListener((buttonView, isChecked) ->
		{
			if (isChecked == true) {
				mBleManager.sendEchoCmd("led0 on".getBytes());
			} else {
				mBleManager.sendEchoCmd("led0 off".getBytes());
			}
		});


		switchLed1 = findViewById(R.id.switchLed1);
		switchLed1.setOnCheckedChangeListener((buttonView, isChecked) ->
		{
			if (isChecked == true) {
				mBleManager.sendEchoCmd("led1 on".getBytes());
			} else {
				mBleManager.sendEchoCmd("led1 off".getBytes());
			}
		});


		setDevice(getIntent().getParcelableExtra("device"));

		// Set up the action bar.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

	}

	public void setDevice(BluetoothDevice device) {
		if (device == null)
			return;

		// Skips reconnecting when the same device object is already connected; a different object
		// for the same address still reconnects.
		if (device == mDevice && mBleManager.isConnected())
			return;

		mDevice = device;
		deviceName.setText(mDevice.getName() == null ? "Unknown" : mDevice.getName());
		deviceAddress.setText(mDevice.getAddress());

		// Reloads preferences so a changed connection priority is applied before connecting.
		SettingPrefHelper.loadPref(this);
		mBleManager.setConnPriority(SettingPrefHelper.getConnPriority());

		mBleManager.connect(mDevice.getAddress());
		mIsConnecting = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBleManager.disconnect();
		mBleManager.closeGatt();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.device_blinky_menu, menu);

		if (!mIsConnected) {
			menu.findItem(R.id.menu_disconnect).setVisible(false);
			menu.findItem(R.id.menu_connect).setVisible(true);
			menu.findItem(R.id.menu_refresh).setActionView(null);
			menu.findItem(R.id.menu_connecting).setVisible(false);
		} else {
			menu.findItem(R.id.menu_disconnect).setVisible(true);
			menu.findItem(R.id.menu_connect).setVisible(false);
			menu.findItem(R.id.menu_refresh).setActionView(null);
			menu.findItem(R.id.menu_connecting).setVisible(false);
		}
		// Applied after the connected/disconnected block so that a pending connection overrides it
		// with the spinner.
		if (mIsConnecting) {
			menu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_indeterminate_progress);
			menu.findItem(R.id.menu_connect).setVisible(false);
			menu.findItem(R.id.menu_connecting).setVisible(true);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
			case R.id.menu_connect:
				if (mDevice == null) {
					Toast.makeText(this, "Select a device before start", Toast.LENGTH_SHORT).show();
					return true;
				}
				SettingPrefHelper.loadPref(this);
				mBleManager.setConnPriority(SettingPrefHelper.getConnPriority());

				mBleManager.connect(mDevice.getAddress());
				mIsConnecting = true;
				invalidateOptionsMenu();
				break;
			case R.id.menu_disconnect:
				// mIsConnected is cleared only later by OnDeviceDisconnected, so the menu
				// refreshed here may still show the connected state.
				mBleManager.disconnect();
				invalidateOptionsMenu();
				break;
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return true;
	}

	@Override
	public void OnDeviceConnected(BluetoothDevice device) {
		// The flags are set on the callback thread before the UI runnable is posted, so the menu
		// rebuilt inside it sees them.
		mIsConnected = true;
		mIsConnecting = false;
		runOnUiThread(() -> {

			deviceConnectionState.setText("Connected");
			deviceConnectionState.setTextColor(getResources().getColor(R.color.dark_green_text));
			invalidateOptionsMenu();

			deviceName.setText(device.getName() == null ? "Unknown" : device.getName());
		});

		// Both posts use the same delay and run in posting order. setChecked fires the switch
		// listeners, sending "led0 on" and then "led1 on"; a switch that is already checked does
		// not fire again.
		cmdHandler.postDelayed(() -> {
			switchLed0.setChecked(true);
		}, DELAY_CLICK_MS);
		cmdHandler.postDelayed(() -> {
			switchLed1.setChecked(true);
		}, DELAY_CLICK_MS);
	}

	@Override
	public void OnDeviceDisconnected(BluetoothDevice device) {

		mIsConnected = false;
		mIsConnecting = false;
		runOnUiThread(() -> {

			deviceConnectionState.setText("Disconnected");
			deviceConnectionState.setTextColor(Color.BLACK);
			invalidateOptionsMenu();
		});

	}

	@Override
	public void OnCharacteristicChanged(BluetoothGattCharacteristic characteristic) {


		// Only the echo notify characteristic is handled, and its value is decoded with the
		// platform default charset.
		if (characteristic.getUuid().toString().equals(NorronexGattUUID.ECHO_NOTIFY_CHARC)) {
			String msg = new String(characteristic.getValue());

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(BlinkyActivity.this, msg, Toast.LENGTH_LONG).show();
				}
			});

		}
	}


	@Override
	public void OnMtuChanged(int mtu, int status) {

	}

	@Override
	public void OnCharacteristicWrite(int status) {

	}

	@Override
	public void OnServiceDiscovered(List<BluetoothGattService> services) {

	}
}
