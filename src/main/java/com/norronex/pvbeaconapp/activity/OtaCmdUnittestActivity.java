/*
 * Runs a firmware-update test screen for one Bluetooth device. It connects to the device passed in
 * the launching intent, turns button presses into OtaTaskManager commands, and shows the callbacks
 * from BleManager and OtaTaskManager as connection state, progress text and error text. onCreate
 * builds BleManager first, wraps it in OtaTaskManager and registers this activity with both before
 * initUI and setDevice run, so the views exist before any connect is issued. The flags
 * mIsConnected and mIsConnecting are written by the callbacks and read by onCreateOptionsMenu each
 * time invalidateOptionsMenu is called. A file picked through the system chooser supplies the URI
 * that the start button later streams into startFota.
 */
package com.norronex.pvbeaconapp.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.norronex.blesdk.controller.BleManager;
import com.norronex.blesdk.controller.IBleManagerCallback;
import com.norronex.blesdk.ota.callback.OnATOTAInfoObserver;
import com.norronex.blesdk.ota.callback.OnATTaskObserver;
import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;
import com.norronex.blesdk.ota.taskmanagment.task.base.ATTask;
import com.norronex.pvbeaconapp.R;
import com.norronex.pvbeaconapp.helper.SettingPrefHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class OtaCmdUnittestActivity extends AppCompatActivity implements
        IBleManagerCallback, OnATTaskObserver, OnATOTAInfoObserver {
    private static final String TAG = "OtaCmdUnittest";
    /**
     * Request codes let onActivityResult tell a firmware-file pick from a skip-tag file pick; they
     * only need to differ from each other.
     */
    private static final int REQUEST_FILE = 1688;
    private static final int REQUEST_SKIP_TAG_FILE = 1689;
    /**
     * Protocol versions below this value count as legacy in OnOtaProtocolVersion; at this value or
     * above, the two area switches are hidden.
     */
    private static final int OTA_VERSION_V3 = 3;
    private Button btnQuery, btnOpenFile, btnStartFota;
    private BleManager mBleManager;
    /**
     * These flags drive which connect items onCreateOptionsMenu shows. mIsConnecting is set when a
     * connect is issued and cleared by either connection callback.
     */
    private boolean mIsConnecting = false;
    private boolean mIsConnected = false;
    private TextView mConnectionState, deviceName, deviceAddress;
    private BluetoothDevice mDevice;
    private TextView txtError, txtProgress, txtProgressOverall,
            tvSelectedFile, tvFwVersion;

    /**
     * Content URI of the last firmware file picked; it stays null until onActivityResult gets one,
     * and the start button refuses to run while it is null.
     */
    private Uri mSelectedFileUri;
    private OtaTaskManager otaTaskManager;
    private ProgressBar progressBarReconnecting, progressOverall;
    private Context mContext;
    private Button btnLockSession, btnUnlockSession, btnCheckArchive;
    private Button btnRequestMaxMtu;
    private Button btnReadNvds, btnConfigSkipTag;
    private Switch switchUpgradeBin, switchUpgradeNvds, switchFastReadbackNvds, switchNvdsSdk52;
    private BottomNavigationView bottomNavigationView;
    /**
     * Starts true, so the area switches stay visible until a protocol version of 3 or more is
     * reported.
     */
    private boolean isLegacyOta = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota_cmd_unitest);
        mContext = this;
        // The same BleManager instance is handed to OtaTaskManager, so OTA commands and connection
        // events share one link; TAG is the key under which this activity registers as observer.
        mBleManager = new BleManager(this);
        mBleManager.registerObserver(TAG, this);
        otaTaskManager = new OtaTaskManager(mBleManager);
        otaTaskManager.registerObserver(TAG, this);
        otaTaskManager.registerOtaInfoObserver(TAG, this);
        initUI();

        Intent intent = getIntent();
        // The calling screen puts the chosen BluetoothDevice under the "device" extra. setDevice
        // ignores null, so the screen can also open without connecting.
        setDevice(intent.getParcelableExtra("device"));
    }

    private void initUI(){
        deviceName = findViewById(R.id.deviceName);
        deviceAddress = findViewById(R.id.deviceAddress);
        mConnectionState = findViewById(R.id.connection_state);
        tvFwVersion = findViewById(R.id.tvFwVersion);
        btnQuery = findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                otaTaskManager.queryInfo();
            }
        });
        btnReadNvds = findViewById(R.id.btnReadNvds);
        btnReadNvds.setOnClickListener(view -> otaTaskManager.readNvds());
        btnOpenFile = findViewById(R.id.btnOpenFile);
        btnOpenFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFile();
            }
        });
        tvSelectedFile = findViewById(R.id.tvSelectedFile);

        btnLockSession = findViewById(R.id.btnLockSession);
        btnLockSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                otaTaskManager.lockSession();
            }
        });

        btnUnlockSession = findViewById(R.id.btnUnlockSession);
        btnUnlockSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                otaTaskManager.unlockSession();
            }
        });

        btnCheckArchive = findViewById(R.id.btnCheckArchive);
        btnCheckArchive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // checkArchive can throw IOException; its message is shown as a toast, so the
                    // click does not crash the screen.
                    otaTaskManager.checkArchive();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        btnStartFota = findViewById(R.id.btnStartFota);
        btnStartFota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both checks run before any file access: a file must have been picked and at
                // least one of the two areas chosen.
                if (mSelectedFileUri == null) {
                    Toast.makeText(mContext, "No File selected", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!switchUpgradeBin.isChecked() && !switchUpgradeNvds.isChecked()) {
                    Toast.makeText(mContext, "No area selected for update", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Hides an error left by an earlier run, then passes the two debug switch states
                // to the manager before the transfer starts.
                txtError.setVisibility(View.INVISIBLE);
                otaTaskManager.setSkipReadBackFullNvds(switchFastReadbackNvds.isChecked());
                otaTaskManager.switchAtmx2NvdsHandling(switchNvdsSdk52.isChecked());
                try {

                    String fileName;
                    // Reads the display name from the provider's metadata, the same query
                    // onActivityResult uses to show it; try-with-resources closes the cursor.
                    try (Cursor cursor = getContentResolver().query(mSelectedFileUri, null, null, null, null)) {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        cursor.moveToFirst();
                        fileName = cursor.getString(nameIndex);
                    }

                    // Only names ending in .ezf pass. The IllegalStateException is caught below
                    // and shown as a toast, like any other failure in this block.
                    if (!fileName.endsWith(".ezf")) {
                        throw new IllegalStateException("Need to input *.ezf");
                    }

                    // The size comes from a descriptor that is closed at once; a second, separate
                    // stream is then opened for the data. The long length is cast to int for
                    // startFota.
                    AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(mSelectedFileUri, "r");
                    int fileSize = (int) afd.getLength();
                    afd.close();

                    InputStream inputStream = getContentResolver().openInputStream(mSelectedFileUri);
                    // The two area flags are read at click time, even when OnOtaProtocolVersion
                    // has hidden the switches, so their last checked state still applies.
                    otaTaskManager
                            .startFota(inputStream, fileSize, switchUpgradeBin.isChecked(), switchUpgradeNvds.isChecked());

                } catch (Exception e) {
                    Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        btnConfigSkipTag = findViewById(R.id.btnConfigSkipTags);
        btnConfigSkipTag.setOnClickListener(view -> openSkipTagFile());

        // The switches are bound after the listeners above; that is enough because they are read
        // only when a click runs.
        switchUpgradeBin = findViewById(R.id.switchUpgradeBin);
        switchUpgradeNvds = findViewById(R.id.switchUpgradeNvds);

        switchFastReadbackNvds = findViewById(R.id.switchFastReadbackNvds);
        // The two debug switches start hidden; showDebugButtons shows them together with the other
        // debug controls.
        switchFastReadbackNvds.setVisibility(View.INVISIBLE);
        switchNvdsSdk52 = findViewById(R.id.switchNvdsSdk52);
        switchNvdsSdk52.setVisibility(View.INVISIBLE);

        txtProgress = findViewById(R.id.txtProgress);
        txtError = findViewById(R.id.txtError);
        progressOverall = findViewById(R.id.progressOverall);
        // The bar runs from 0 to 100, matching OnOverAllProgress, which scales a 0..1 fraction by
        // 100.
        progressOverall.setMax(100);
        progressOverall.setProgress(0);
        progressBarReconnecting = findViewById(R.id.progressBarReconnecting);
        progressBarReconnecting.setVisibility(View.INVISIBLE);
        txtProgressOverall = findViewById(R.id.txtProgressOverall);
        btnRequestMaxMtu = findViewById(R.id.btnRequestMaxMtu);
        btnRequestMaxMtu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks BleManager for a 512-byte MTU. The result arrives in OnMtuChanged, which
                // this screen ignores.
                mBleManager.requestMtu(512);
            }
        });

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.pageHome:
                        Intent intent = new Intent(OtaCmdUnittestActivity.this, SplashActivity.class);
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case R.id.pageAbout:
                        Intent aboutIntent = new Intent(OtaCmdUnittestActivity.this, AboutActivity.class);
                        startActivity(aboutIntent);
                        break;
                    case R.id.pageSetting:
                        Intent settingsIntent = new Intent(OtaCmdUnittestActivity.this, SettingsActivity.class);
                        startActivity(settingsIntent);
                        break;
                }
                // Returning false leaves the tapped item unselected in the bottom bar, since each
                // entry opens another screen.
                return false;
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Debug controls start hidden; only the debug menu item shows them, and nothing on this
        // screen hides them again.
        showDebugButtons(View.INVISIBLE);
    }

    /**
     * Binds the screen to a device and starts connecting. Null is ignored. The same device object
     * is also ignored while BleManager reports a live connection, so a repeated call does not
     * reconnect. Connection priority is reloaded from preferences before each connect.
     */
    public void setDevice(BluetoothDevice d) {
        if (d == null)
            return;

        if (d == mDevice && mBleManager.isConnected())
            return;

        mDevice = d;

        deviceName.setText(d.getName() == null ? "Unknown" : d.getName());
        deviceAddress.setText(mDevice.getAddress());

        SettingPrefHelper.loadPref(this);
        mBleManager.setConnPriority(SettingPrefHelper.getConnPriority());
        mBleManager.connect(mDevice.getAddress());
        // Only the flag is set here; OnDeviceConnected or OnDeviceDisconnected clears it later.
        mIsConnecting = true;
    }

    private void openFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is accepted here; the file extension is checked only when the update
        // starts.
        intent.setType("*/*");
        startActivityForResult(intent, REQUEST_FILE);
    }

    private void openSkipTagFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Skip-tag lists are plain text, and their result is handled under REQUEST_SKIP_TAG_FILE.
        intent.setType("text/plain");
        startActivityForResult(intent, REQUEST_SKIP_TAG_FILE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt on each invalidateOptionsMenu. Example with mIsConnected false and
        // mIsConnecting true: the first block hides Disconnect and shows Connect, then the block
        // below hides Connect, shows the connecting item and puts a spinner on refresh.
        menu.clear();
        getMenuInflater().inflate(R.menu.device_ota_menu, menu);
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

        // Runs after the connected or disconnected block so that a pending connect overrides the
        // Connect and connecting items.
        if (mIsConnecting) {
            menu.findItem(R.id.menu_refresh).setActionView(
                    R.layout.actionbar_indeterminate_progress);
            menu.findItem(R.id.menu_connect).setVisible(false);
            menu.findItem(R.id.menu_connecting).setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;
            // Repeats setDevice's connect steps without its same-device check, so the current
            // device can be connected again.
            case R.id.menu_connect: {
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
            }
            case R.id.menu_disconnect: {
                // The flags are left alone here; they change when OnDeviceDisconnected arrives and
                // refreshes the menu again.
                mBleManager.disconnect();
                invalidateOptionsMenu();
                break;
            }

            case R.id.menu_debug_cmd: {
                showDebugButtons(View.VISIBLE);
                break;
            }

            case R.id.menu_mail_log:
                emailLog();
                break;
        }

        // Every item, known or not, is reported as handled.
        return true;
    }

    /**
     * Sets all debug-only controls together; the start button, the file picker and the two area
     * switches are not part of this group.
     */
    private void showDebugButtons(int visibility) {
        btnQuery.setVisibility(visibility);
        btnRequestMaxMtu.setVisibility(visibility);
        btnLockSession.setVisibility(visibility);
        btnUnlockSession.setVisibility(visibility);
        btnCheckArchive.setVisibility(visibility);
        btnReadNvds.setVisibility(visibility);
        switchFastReadbackNvds.setVisibility(visibility);
        switchNvdsSdk52.setVisibility(visibility);
        btnConfigSkipTag.setVisibility(visibility);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Cursor cursor;
        // Stores the new firmware file and shows its display name. A cancelled pick leaves the
        // previous URI and label in place.
        if (requestCode == REQUEST_FILE && resultCode == Activity.RESULT_OK && data != null) {
            mSelectedFileUri = data.getData();
            Log.i(TAG, "Uri: " + mSelectedFileUri.toString());
            cursor = getContentResolver().query(mSelectedFileUri, null, null, null, null);
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            cursor.moveToFirst();
            String fileName = cursor.getString(nameIndex);
            tvSelectedFile.setText(fileName);
            cursor.close();
        }

        // Tags are sent only when the whole file parses; a NumberFormatException is shown as a
        // toast and the partly filled list is dropped.
        if (requestCode == REQUEST_SKIP_TAG_FILE && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<Byte> tags = new ArrayList<>();
            try {
                covertSkipTagFileToList(data, tags);
                otaTaskManager.configNonOverWrittenTags(tags);
            } catch (NumberFormatException e) {
                Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Parses comma-separated hex into bytes, truncated to the low 8 bits. "1A, ff" gives 0x1A and
     * (byte) 0xFF = -1. "100" gives 0x00. Blank lines are skipped. A "0x" prefix or any non-hex
     * token throws NumberFormatException, which the caller shows as a toast.
     */
    private void covertSkipTagFileToList(Intent data, List<Byte> tags) {
        Uri uri = data.getData();
        if (uri != null) {
            try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                if (inputStream != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                    // Each line holds comma-separated hex tag values
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.trim().isEmpty())
                            continue;
                        String[] tokens = line.split(",");
                        for (String token : tokens) {
                            byte b = (byte) Integer.parseInt(token.trim(), 16);
                            // Tags keep the order in which they appear in the file, and duplicates
                            // are kept.
                            tags.add(b);
                        }
                    }

                    reader.close();
                    inputStream.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void OnDeviceConnected(BluetoothDevice device) {
        mIsConnected = true;
        mIsConnecting = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mConnectionState.setText("Connected");
                mConnectionState.setTextColor(getResources().getColor(R.color.dark_green_text));
                invalidateOptionsMenu();
                deviceName.setText(device.getName() == null ? "Unknown" : device.getName());

                progressBarReconnecting.setVisibility(View.INVISIBLE);
                txtError.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void OnDeviceDisconnected(BluetoothDevice device) {
        mIsConnected = false;
        mIsConnecting = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mConnectionState.setText("Disconnected");
                mConnectionState.setTextColor(Color.BLACK);
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public void OnServiceDiscovered(List<BluetoothGattService> services) {
        // do nothing
    }

    @Override
    public void OnCharacteristicChanged(BluetoothGattCharacteristic ch) {
        // do nothing
    }

    @Override
    public void OnCharacteristicWrite(int code) {
        // do nothing
    }

    @Override
    public void OnMtuChanged(int mtu, int status) {
        // do nothing
    }

    /**
     * task is not used; only the message is posted to the UI thread.
     */
    private void updateProgressInfo(ATTask task, String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtProgress.setText(msg);
            }
        });
    }

    @Override
    public void OnTaskProgress(ATTask task, float progress) {
        // progress is a 0..1 fraction: a tag T with 0.4567 gives "T, 45.67 %". The doubled percent
        // sign prints one literal percent.
        String fullMessage = String.format("%s, %.2f %%", task.getTaskProgressTag(), progress * 100);
        updateProgressInfo(task, fullMessage);
    }

    @Override
    public void OnTaskError(ATTask task, String error) {
        // The message starts with the task's simple class name. The error view stays visible until
        // a new start or a connect hides it.
        String fullMessage = String.format("%s, %s", task.getClass().getSimpleName(), error);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtError.setVisibility(View.VISIBLE);
                txtError.setText(fullMessage);
                txtError.setTextColor(Color.RED);
            }
        });
    }

    @Override
    public void OnOverAllProgress(float progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: 0.4567 sets the bar to 45, because the cast truncates, and the label to
                // "45.67 %".
                progressOverall.setProgress((int) (progress * 100));
                txtProgressOverall.setText(String.format("%.2f %%",progress * 100));
            }
        });
    }

    @Override
    public void OnTaskCompleted(ATTask task) {
        // do nothing
    }

    @Override
    public void OnReconnecting() {
        // Shows the reconnect spinner and text; OnDeviceConnected hides the spinner again.
        runOnUiThread(() -> {
            invalidateOptionsMenu();
            txtProgress.setText("Reconnecting...");
            progressBarReconnecting.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void OnFirmwareUpdatedSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(OtaCmdUnittestActivity.this, "Firmware Updated Successfully", Toast.LENGTH_LONG).show();
                // Replaces the connection label; the next connect or disconnect callback
                // overwrites it.
                mConnectionState.setText("Firmware Updated");
            }
        });
    }

    @Override
    public void OnUserDataUpdated() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(OtaCmdUnittestActivity.this, "User Data Updated Successfully", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shares BleManager's current log file through a FileProvider content URI, so the chosen mail
     * app can read it. The authority string must match the one the provider is configured with, or
     * getUriForFile throws.
     */
    void emailLog() {
        File logFile = mBleManager.getCurrentLogFile();
        Uri uri = FileProvider.getUriForFile(this, "com.norronex.fileprovider", logFile);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("vnd.android.cursor.dir/email");
        String to[] = {"log.recipient@mail.example"};
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, "AndroidSDKLog");
        startActivity(Intent.createChooser(intent, "Send email..."));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects and closes the GATT connection when the screen goes away.
        mBleManager.disconnect();
        mBleManager.closeGatt();
    }

    @Override
    public void OnFwVersionQueried(String version) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvFwVersion.setText(String.format("FW Ver.: %s", version));
            }
        });
    }

    @Override
    public void OnOtaProtocolVersion(int version) {
        // Example: version 2 keeps legacy mode and both switches; version 3 hides both area
        // switches. Only hiding happens here, never showing.
        isLegacyOta = version < OTA_VERSION_V3;
        runOnUiThread(()->{
            if(!isLegacyOta){
                switchUpgradeBin.setVisibility(View.INVISIBLE);
                switchUpgradeNvds.setVisibility(View.INVISIBLE);
            }
        });
    }

}
