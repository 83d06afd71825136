/*
 * Links a PC-side test client to the BLE SDK through a TCP socket bound to loopback port 9056. A
 * server thread accepts one client and reads readUTF-framed strings, and lines starting with
 * "Command:" go to executeCommand. executeCommand acks each one at once, then drives the adapter,
 * BleScanner, BleManager or OtaTaskManager. Final results arrive later through the SDK observer
 * callbacks, which send Event lines. All writes are posted to one HandlerThread, so they go out in
 * order while the server thread keeps reading.
 */
package com.norronex.blesdk.adbforwardtest;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.norronex.blesdk.constants.NorronexGattUUID;
import com.norronex.blesdk.controller.BleManager;
import com.norronex.blesdk.controller.IBleManagerCallback;
import com.norronex.blesdk.ota.callback.OnATOTAInfoObserver;
import com.norronex.blesdk.ota.callback.OnATTaskObserver;
import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;
import com.norronex.blesdk.ota.taskmanagment.task.base.ATTask;
import com.norronex.blesdk.scanner.BleScanner;
import com.norronex.blesdk.scanner.ILeScanCallback;
import com.norronex.blesdk.util.Converter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;

public class TestServer implements IBleManagerCallback, ILeScanCallback, OnATTaskObserver,
		OnATOTAInfoObserver {

	private final static String TAG = "TestServer";
	private Context mCtx;
	private BleManager manager;
	private BleScanner bleScanner;
	private OtaTaskManager otaTaskManager;
	private ServerThread serverThread;

	private HandlerThread mHandlerThread;
	private Handler mHandler;

	/**
	 * These are assigned by the server thread after accept and replaced on every restart. The
	 * handler thread writes through dos, and stopRun closes dis.
	 */
	private DataInputStream dis;
	private DataOutputStream dos;
	private TestServerCallback callback;

	public interface TestServerCallback {
		public void OnAcked(String msg);

		public void OnReceived(String msg);
	}

	/**
	 * The HandlerThread starts here so that sendDataToClient can post from the very first
	 * callback. Every observer is registered under TAG.
	 */
	public TestServer(Context appCtx) {
		mCtx = appCtx;
		manager = new BleManager(mCtx);
		bleScanner = new BleScanner(mCtx);
		serverThread = new ServerThread();

		mHandlerThread = new HandlerThread("TestServer");
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());

		manager.registerObserver(TAG, this);
		bleScanner.setLeScanCallback(this);

		otaTaskManager = new OtaTaskManager(manager);
		otaTaskManager.registerObserver(TAG, this);
		otaTaskManager.registerOtaInfoObserver(TAG, this);
	}

	public void setCallback(TestServerCallback cb) {
		callback = cb;
	}

	public void start() {
		serverThread.start();
	}

	/**
	 * A Thread cannot be started twice, so a new ServerThread is created. The old socket is closed
	 * first so the new one can bind the same port.
	 */
	public void reStart() {
		serverThread.stopRun();
		serverThread = new ServerThread();
		serverThread.start();
	}

	public void stop() {
		serverThread.stopRun();
		bleScanner.scanLeDevice(false);
	}

	private class ServerThread extends Thread {
		/**
		 * This flag is cleared from other threads through stopRun, so it is volatile.
		 */
		volatile boolean isRunning = true;
		ServerSocket serverSocket;

		public void stopRun() {
			isRunning = false;
			// closing the sockets wakes the thread blocked in accept() or readUTF(), and frees the port
			try {
				if (serverSocket != null) serverSocket.close();
				if (dis != null) dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void run() {
			try {
				// Only connections from the device itself reach this socket, and each ServerThread
				// serves just one accepted client.
				serverSocket = new ServerSocket(9056, 50, InetAddress.getLoopbackAddress());
				Socket client = serverSocket.accept();
				Log.d(TAG, "accept");
				dis = new DataInputStream(client.getInputStream());
				dos = new DataOutputStream(client.getOutputStream());
				while (true) {
					// The flag is checked only between messages. A thread blocked in readUTF
					// leaves through the exception raised when stopRun closes dis, and then
					// reaches this check.
					if (!isRunning) {
						try {
							serverSocket.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
					try {
						// The client must send a two-byte length followed by modified UTF-8, which
						// is the DataOutputStream.writeUTF format.
						String data = dis.readUTF();
						Log.d(TAG, "receive:" + data);
						// Every message reaches the callback, including messages that are not
						// commands.
						notifyReceived(data);
						if (data.startsWith("Command:")) {
							CmdFromPC cmd = new CmdFromPC(data);
							Log.d(TAG, "cmd:" + cmd.getCommand());
							Log.d(TAG, "param:" + cmd.getParam());
							executeCommand(cmd);
						}
					} catch (EOFException eof) {
						// The client closed the stream. reStart clears isRunning, so this loop
						// closes and breaks on its next pass while the new thread waits for a
						// client.
						reStart();
					} catch (SocketException e) {
						// the link failed (e.g. reset): take a new client, unless the server is stopping
						e.printStackTrace();
						if (isRunning) reStart();
					} catch (Exception e) {
						// Other failures, such as a malformed command line, are logged, and
						// reading goes on with the next message.
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				// Binding or accepting failed, or stopRun closed the socket while accept was
				// waiting. In each case this thread ends.
				e.printStackTrace();
				if (serverSocket != null) {
					try {
						serverSocket.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * The ack goes out for every command, even an unknown one. Commands that need a result send an
	 * Event later.
	 */
	public void executeCommand(CmdFromPC cmd) {
		// ACK to PC, the command has been received
		String command = cmd.getCommand();
		String param = cmd.getParam();
		sendDataToClient(new AckToPC(command, param).toString());

		// Event tell the final result to PC
		if (command.equals(SupportCommands.CMD_GET_BT_ADAPTER_STATUS)) {
			// Only the status query answers at once, with "true" or "false". Enable and disable
			// get just the ack.
			boolean enabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
			sendDataToClient(new EventToPC(command, String.valueOf(enabled)).toString());
		}

		if (command.equals(SupportCommands.CMD_ENABLE_BT_ADAPTER)) {
			BluetoothAdapter.getDefaultAdapter().enable();
		}

		if (command.equals(SupportCommands.CMD_DISABLE_BT_ADAPTER)) {
			BluetoothAdapter.getDefaultAdapter().disable();
		}

		// scan
		if (command.equals(SupportCommands.CMD_SCAN)) {
			bleScanner.scanLeDevice(true);
			return;
		}

		if (command.equals(SupportCommands.CMD_STOP_SCAN)) {
			bleScanner.scanLeDevice(false);
			return;
		}

		// connect
		if (command.equals(SupportCommands.CMD_CONNECT)) {
			// An invalid address, for example one in lowercase hex, is ignored after the ack, so
			// no Connect event follows.
			if (BluetoothAdapter.checkBluetoothAddress(param)) {
				manager.connect(param);
			}
			return;
		}

		// at cmd
		if (command.equals(SupportCommands.CMD_WRITE_AT)) {
			// Any reply from the device comes back as a "WriteAT" event through
			// OnCharacteristicChanged.
			manager.sendAtCmd(param);
			return;
		}

		// disconnect
		if (command.equals(SupportCommands.CMD_DISCONNECT)) {
			manager.disconnect();
			return;
		}

		// StartOTA
		if (command.equals(SupportCommands.CMD_START_OTA)) {
			Uri uri = null;
			// These defaults apply when the param is only a file name.
			boolean WDT = true;
			boolean appOnly = true;

			// Maybe, with some params
			if (param.contains(";")) {
				// For example, "fw.bin;true;false" gives fw.bin in the app's external files
				// directory, WDT true and appOnly false. A trailing empty part is dropped by
				// split, so "fw.bin;true;" gives 2 parts and is rejected.
				String[] splits = param.split(";");
				if (splits.length != 3) {
					// not valid command
					sendDataToClient(new EventToPC(command, "Not valid cmd").toString());
					return;
				}

				uri = fileNameToUri(splits[0]);
				// parseBoolean gives false for anything but "true" in any case, so "fw.bin;yes;no"
				// fails the check below.
				WDT = Boolean.parseBoolean(splits[1]);
				appOnly = Boolean.parseBoolean(splits[2]);

				if (!WDT && !appOnly) {
					// not valid command
					sendDataToClient(new EventToPC(command, "Not valid cmd").toString());
					return;
				}

			} else {
				uri = fileNameToUri(param);
			}

			try {
				// Progress and success are reported later through OnTaskProgress and
				// OnFirmwareUpdatedSuccess.
				otaTaskManager.startFota(uri, WDT, appOnly);
			} catch (IOException e) {
				e.printStackTrace();
				sendDataToClient(new EventToPC(command, e.getMessage()).toString());
			}
		}
	}

	private Uri fileNameToUri(String filename) {
		// Names are resolved relative to the app-specific external files directory.
		return Uri.fromFile(new File(mCtx.getExternalFilesDir(null), filename));
	}

	// ------IBleManagerCallback-----
	@Override
	public void OnDeviceConnected(BluetoothDevice device) {
		sendDataToClient(new EventToPC(SupportCommands.CMD_CONNECT, device.getAddress()).toString());
	}

	@Override
	public void OnDeviceDisconnected(BluetoothDevice device) {
		sendDataToClient(new EventToPC(SupportCommands.CMD_DISCONNECT, device.getAddress())
				.toString());
	}

	@Override
	public void OnCharacteristicChanged(BluetoothGattCharacteristic c) {
		// forward data notified on the AT characteristic to PC
		if (c.getUuid().toString().equals(NorronexGattUUID.NORRONEX_ATCMD_INPUT_CHARC)) {
			// This uses the same name as CMD_WRITE_AT, so the PC sees the reply under the command
			// it sent. Only the AT input characteristic is forwarded.
			sendDataToClient(new EventToPC("WriteAT", Converter.byteArrayToHexString(c.getValue()))
					.toString());
		}
	}

	@Override
	public void OnServiceDiscovered(List<BluetoothGattService> gattServices) {

	}

	@Override
	public void OnUserDataUpdated() {

	}

	@Override
	public void OnMtuChanged(int mtu, int status) {

	}

	@Override
	public void OnReconnecting() {

	}

	@Override
	public void OnCharacteristicWrite(int status) {

	}

	@Override
	public void OnFwVersionQueried(String mfwVersion) {

	}

	// ------ILeScanCallback-----
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

	}

	@Override
	public void onScanResult(int callbackType, ScanResult result) {
		// Every result is forwarded with its device address. Nothing is filtered here, so one
		// device can be reported many times.
		sendDataToClient(new EventToPC("Scan", result.getDevice().getAddress()).toString());
	}

	/**
	 * This runs on the handler thread. writeUTF fails with an IOException for text over 65535
	 * encoded bytes, and the message is then only logged.
	 */
	class SendDataRequest implements Runnable {

		private String cmd;

		public SendDataRequest(String cmd) {
			this.cmd = cmd;
		}

		@Override
		public void run() {
			try {
				dos.writeUTF(cmd);
				dos.flush();
				// This is reported for every sent line, whether it is an ack or an event.
				notifyAcked(cmd);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void sendDataToClient(String str) {
		// post returns at once. Messages are written in the order they were posted, because one
		// looper runs them.
		mHandler.post(new SendDataRequest(str));
	}

	@Override
	public void OnOtaProtocolVersion(int ver) {

	}

	@Override
	public void OnTaskProgress(ATTask task, float progress) {
		// For example, the tag "App" with progress 0.4567 gives "App, 45.67 %". The default locale
		// is used, so the decimal mark may be a comma.
		String progressInfo = String.format("%s, %.2f %%", task.getTaskProgressTag(), progress * 100);
		this.sendDataToClient(new EventToPC("StartOTA", "OnTaskProgress:"+ progressInfo).toString());
	}

	@Override
	public void OnOverAllProgress(float progress) {

	}

	@Override
	public void OnTaskCompleted(ATTask task) {

	}

	@Override
	public void OnTaskError(ATTask task, String error) {

	}

	@Override
	public void OnFirmwareUpdatedSuccess() {
		this.sendDataToClient(new EventToPC("StartOTA", "OnFirmwareUpdatedSuccess").toString());
	}

	/**
	 * This runs on the handler thread, while notifyReceived runs on the server thread, so the
	 * callback must handle both threads.
	 */
	private void notifyAcked(String ack) {
		if (null != callback)
			callback.OnAcked(ack);
	}

	private void notifyReceived(String rec) {
		if (null != callback)
			callback.OnReceived(rec);
	}
}
