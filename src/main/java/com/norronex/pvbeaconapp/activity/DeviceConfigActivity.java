/*
 * Runs a screen that connects to one BLE device, sends text AT commands to it and shows both sides
 * as a chat-style log. The editor can be filled by hand or from two spinners backed by the shared
 * ATCommandLoader entries, and a command XML chosen in the system document picker replaces those
 * entries. BleManager callbacks set the connection flags that drive the action-bar menu, and they
 * post UI work to a main-looper Handler. Each command that passes the input checks is also grouped
 * by command into a map, which can be exported to an XML document created through the picker.
 */
package com.norronex.pvbeaconapp.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norronex.blesdk.controller.BleManager;
import com.norronex.blesdk.controller.IBleManagerCallback;
import com.norronex.blesdk.pvbeacon.xml.ATCommandEntry;
import com.norronex.blesdk.pvbeacon.xml.ATCommandLoader;
import com.norronex.blesdk.pvbeacon.xml.ATCommandXmlWriter;
import com.norronex.pvbeaconapp.R;
import com.norronex.pvbeaconapp.adapter.MessagesViewAdapter;
import com.norronex.pvbeaconapp.chatroom.AtMessage;
import com.norronex.pvbeaconapp.helper.SettingPrefHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceConfigActivity extends AppCompatActivity implements IBleManagerCallback, MessagesViewAdapter.OnItemClickedHandler {
    public static final String ARG_DEVICE_NAME = "DEVICE_NAME";
    public static final String ARG_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /**
     * Also used as the key under which this activity registers itself as a BleManager observer.
     */
    private static final String TAG = "DeviceDetailFragment";
    /**
     * The two request codes let onActivityResult tell a picked command XML from a created export
     * document.
     */
    private static final int OPEN_FILE_REQUEST_CODE = 5566;
    private static final int WRITE_REQUEST_CODE = 7788;
    private ImageButton mBtnEditFilter;
    private TextView mConnectionState;
    private TextView deviceName;
    private TextView deviceAddress;
    private ExpandableListView mGattServicesList;
    private TextView mTextMtuSize;
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";
    private final String LIST_PROPERTY = "Property";
    private boolean mIsShowFilterEditing = false;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();

    /**
     * Set by the connect and disconnect callbacks. Together with mIsConnecting they choose which
     * connect, disconnect and progress items the options menu shows.
     */
    private boolean mIsConnected = false;
    private boolean mIsConnecting = false;
    private BluetoothDevice mDevice;
    private BleManager mBleManager;
    private Handler mHandler;
    private RecyclerView mMessageView;
    private MessagesViewAdapter messagesViewAdapter;
    private EditText editAtCmd;
    private ImageButton btnSendEditedMessage;
    private Button btnLoadAtCmdConfig;
    private Button btnExportAtCmdConfig;
    private Spinner atcmdDescSpinner;
    private Spinner atcmdParamSpinner;
    private TextView textParamUnit;

    private String userSendAtCmdText;
    private List<ATCommandEntry> atCommandEntries;
    private List<String> atCommandParams;
    private BottomNavigationView bottomNavigationView;
    private Uri mSelectedFileUri;
    private LinearLayout mLayoutEditor;
    /**
     * Command prefix of the entry picked in the description spinner. The parameter spinner's
     * listener appends a parameter to it, so a description must be selected first.
     */
    private String selectedCmd;
    private List<ATCommandEntry> sendEntriesByUser = new ArrayList<>();
    private ATCommandEntry sendEntryByUser;
    /**
     * Send log keyed by command. Each key holds one entry whose params list collects later
     * parameters, and the map's values are what the export writes.
     */
    private HashMap<String, ATCommandEntry> sendEntriesMapByUser = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handler on the main looper; the BLE callbacks below post all view updates through it.
        mHandler = new Handler(Looper.getMainLooper());
        mBleManager = new BleManager(this);
        mBleManager.registerObserver(TAG, this);
        setContentView(R.layout.activity_device_config);
        // initUI must run before setDevice, which writes into the name and address views that
        // initUI looks up.
        initUI();
        // The device arrives as a parcelable extra under "device". A missing extra yields null,
        // which setDevice ignores, leaving the screen unconnected until a device is set.
        BluetoothDevice device = getIntent().getParcelableExtra("device");
        setDevice(device);
    }

    private void initUI() {
        mConnectionState = findViewById(R.id.connection_state);
        deviceName = findViewById(R.id.device_name);
        deviceAddress = findViewById(R.id.device_address);

        // Tapping a logged message calls OnSendMessageReClicked, which copies its text back into
        // the editor without sending it.
        messagesViewAdapter = new MessagesViewAdapter(this, this::OnSendMessageReClicked);
        mMessageView = findViewById(R.id.messages_view);
        mMessageView.setAdapter(messagesViewAdapter);
        mMessageView.setLayoutManager(new LinearLayoutManager(this));

        editAtCmd = findViewById(R.id.editMessage);
        btnSendEditedMessage = findViewById(R.id.btnSendEditedMessage);
        btnSendEditedMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userSendAtCmdText = editAtCmd.getText().toString();
                if (userSendAtCmdText.startsWith("AT+ADVDATA=")) {
                    // Example: "AT+ADVDATA=020106" leaves "020106", six characters; the length
                    // byte 0x02 gives (2+1)*2 = 6, so it passes. "AT+ADVDATA=0201" gives 6 against
                    // a length of 4 and is rejected.
                    String advData = userSendAtCmdText.substring(11);
                    // 11 is the length of "AT+ADVDATA=". The hex payload must be non-empty and
                    // whole bytes (even length), and at most 62 characters, which is 31 bytes
                    // including the length byte, which must be hex.
                    if (advData.isEmpty() || advData.length() % 2 != 0 || advData.length() > 62
                            || !advData.substring(0, 2).matches("[0-9a-fA-F]{2}")) {
                        Toast.makeText(DeviceConfigActivity.this, "Invalid input!", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // The first hex byte holds the length of the remaining advertising data
                        int l = Integer.parseInt(advData.substring(0, 2), 16);
                        if (advData.length() != (l + 1) * 2) {
                            Toast.makeText(DeviceConfigActivity.this, "Invalid input!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                // The entry is added to the send log before the connection and empty checks below.
                // A command typed while disconnected, or empty text, is therefore still logged for
                // export.
                sendEntryByUser = new ATCommandEntry(userSendAtCmdText);
                addAtCmdEntryByUser(sendEntryByUser);

                // When the text is empty and the link is down, the disconnected branch wins, so
                // only "Disconnected!" is shown.
                if (!userSendAtCmdText.isEmpty() && mIsConnected) {
                    mBleManager.sendAtCmd(userSendAtCmdText);
                    AtMessage atMessage = new AtMessage(userSendAtCmdText, true);
                    addMessageToLast(atMessage);
                } else if (!mIsConnected) {
                    Toast.makeText(DeviceConfigActivity.this, "Disconnected!", Toast.LENGTH_SHORT).show();
                } else if (userSendAtCmdText.isEmpty()) {
                    Toast.makeText(DeviceConfigActivity.this, "No input!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        atcmdDescSpinner = findViewById(R.id.atcmdDescSpinner);
        atcmdDescSpinner.setOnItemSelectedListener(onItemClickListenerDescSpinner);
        // Fills the description spinner from the loader's current entries at start-up. The same
        // call refreshes it after a new XML is loaded.
        updateCmdDescSpinner();

        atcmdParamSpinner = findViewById(R.id.atcmdParamSpinner);
        atcmdParamSpinner.setOnItemSelectedListener(onItemClickListenerParamSpinner);
        textParamUnit = findViewById(R.id.textParamUnit);

        btnLoadAtCmdConfig = findViewById(R.id.btnLoadAtCmdConfig);
        btnLoadAtCmdConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAtCmdConfigXml();
            }
        });

        btnExportAtCmdConfig = findViewById(R.id.btnExportAtCmdConfig);
        btnExportAtCmdConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the export menu item, this button opens the picker even when nothing has
                // been sent, so the export may hold no entries.
                createFile("text/xml", "exported_norronex.xml");
            }
        });

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.pageHome: {
                        Intent intent = new Intent(DeviceConfigActivity.this, SplashActivity.class);
                        // CLEAR_TOP together with CLEAR_TASK starts the splash screen in a fresh
                        // task, ending this activity and the rest of the back stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    break;
                    case R.id.pageSetting: {
                        Intent intent = new Intent(DeviceConfigActivity.this, SettingsActivity.class);
                        startActivity(intent);
                    }
                    break;
                    case R.id.pageAbout: {
                        Intent intent = new Intent(DeviceConfigActivity.this, AboutActivity.class);
                        startActivity(intent);
                    }
                    break;
                }
                // Returning false means the bottom bar does not mark the tapped item as selected.
                return false;
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    private void updateCmdDescSpinner() {
        // Spinner positions index atCommandEntries directly, so the loader's description list must
        // stay in the same order and length as its entry list.
        atCommandEntries = ATCommandLoader.Inst().getEntries();
        List<String> desc = ATCommandLoader.Inst().getDescs();
        String[] spin_desc = desc.toArray(new String[desc.size()]);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, spin_desc);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        atcmdDescSpinner.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Rebuilt on every invalidateOptionsMenu call. The connect/disconnect pair follows
        // mIsConnected, and a pending connection then overrides it by hiding connect and showing a
        // progress view.
        menu.clear();

        getMenuInflater().inflate(R.menu.device_control_menu, menu);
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
        if (mIsConnecting) {
            menu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_indeterminate_progress);
            menu.findItem(R.id.menu_connect).setVisible(false);
            menu.findItem(R.id.menu_connecting).setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_connect: {
                if (mDevice == null) {
                    Toast.makeText(this, "Select a device before start", Toast.LENGTH_SHORT).show();
                    return true;
                }

                // Reloads preferences so a connection priority changed in settings applies before
                // connecting, the same steps as in setDevice.
                SettingPrefHelper.loadPref(this);
                mBleManager.setConnPriority(SettingPrefHelper.getConnPriority());
                mBleManager.connect(mDevice.getAddress());
                mIsConnecting = true;
                invalidateOptionsMenu();
            }
            break;
            case R.id.menu_disconnect:
                // Only asks for a disconnect. The flags change later in OnDeviceDisconnected,
                // which invalidates the menu again.
                mBleManager.disconnect();
                invalidateOptionsMenu();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_clear_log:
                clearAtCmdLog();
                break;
            case R.id.menu_export_log: {
                // An empty send log shows a toast instead of opening the save picker.
                if (sendEntriesMapByUser.size() > 0) {
                    createFile("text/xml", "exported_norronex.xml");
                } else {
                    Toast.makeText(this, "No AT CMD send for logging", Toast.LENGTH_SHORT).show();
                }
            }
            break;

            case R.id.menu_reqHigh:
                // Checks the manager's own link state rather than mIsConnected.
                if (!mBleManager.isConnected()) {
                    Toast.makeText(this, "Connect a device first!", Toast.LENGTH_SHORT).show();
                    return true;
                }
                mBleManager.requestConnPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                break;
        }
        // Every handled or unhandled item is reported as consumed.
        return true;
    }

    /**
     * Clears the visible log and the export map together, so exporting right after a clear reports
     * that nothing was sent.
     */
    private void clearAtCmdLog() {
        messagesViewAdapter.clearMessages();
        messagesViewAdapter.notifyDataSetChanged();
        sendEntriesMapByUser.clear();
    }

    @Override
    public void OnDeviceConnected(BluetoothDevice device) {
        // Flags are set on the callback thread, and view changes are posted to the main thread.
        // Each new connection also empties the message log.
        mIsConnected = true;
        mIsConnecting = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mConnectionState.setText("Connected");
                mConnectionState.setTextColor(getResources().getColor(R.color.dark_green_text));
                invalidateOptionsMenu();
                messagesViewAdapter.clearMessages();
                messagesViewAdapter.notifyDataSetChanged();
                deviceName.setText(device.getName() == null ? "Unknown" : device.getName());
            }
        });
        // Uses the preference values from the last loadPref call, made just before connecting.
        if (SettingPrefHelper.getAutoRequestMtu()) {
            int mtuSize = SettingPrefHelper.getRequestMtu();
            mBleManager.requestMtu(mtuSize);
        }
    }

    @Override
    public void OnDeviceDisconnected(BluetoothDevice device) {
        // Clearing mIsConnecting as well lets the next onResume try reConnect again.
        mIsConnected = false;
        mIsConnecting = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mConnectionState.setText("Disconnected");
                mConnectionState.setTextColor(Color.BLACK);
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public void OnServiceDiscovered(List<BluetoothGattService> services) {}

    @Override
    public void OnMtuChanged(int mtu, int status) {
        Log.d(TAG, String.format("OnMtuChanged %d %d", mtu, status));
    }
    @Override
    public void OnCharacteristicWrite(int status) {
        // Posts an empty task; a completed write changes nothing on screen.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void OnCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // Example: the bytes "\r\nOK\r\n" (length 6) give a 2-byte copy starting at index 2, shown
        // as "OK". Notifications of four bytes or fewer, or without both CR LF pairs, are dropped
        // without any message.
        byte[] values = characteristic.getValue();
        // Responses are framed as "\r\n<text>\r\n"; strip the framing
        if (values.length > 4 && values[0] == '\r' && values[1] == '\n'
        && values[values.length-2] == '\r' && values[values.length-1] == '\n') {

            byte[] value = new byte[characteristic.getValue().length-4];
            System.arraycopy(characteristic.getValue(), 2, value, 0, value.length);
            // Decoded as US-ASCII, so bytes outside that range do not come through as readable
            // text.
            final String str = new String(value, StandardCharsets.US_ASCII);
            Log.d(TAG, "noti:"+str);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    AtMessage atMessage = new AtMessage(str, false);
                    addMessageToLast(atMessage);
                }
            });
        }
    }

    @Override
    public void OnSendMessageReClicked(String message) {
        Log.d(TAG, "send messages:" + message);
        editAtCmd.setText(message);
    }

    private void addMessageToLast(AtMessage message) {
        messagesViewAdapter.addMessage(message);
        messagesViewAdapter.notifyDataSetChanged();
        // Scrolls to the last index so the newest message is visible. Callers run it on the main
        // thread.
        mMessageView.scrollToPosition(messagesViewAdapter.getItemCount() - 1);
    }

    private void openAtCmdConfigXml() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Any MIME type is accepted; the loader gets whatever document is chosen.
        intent.setType("*/*");
        startActivityForResult(intent, OPEN_FILE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Both results are ignored when the picker is cancelled or returns no intent.
        if (requestCode == OPEN_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                mSelectedFileUri = intent.getData();
                Log.i(TAG, "Uri: " + mSelectedFileUri.toString());
                // Inst(this) hands the loader a context before loading from the content URI. The
                // spinner is then rebuilt from the new entries.
                ATCommandLoader.Inst(this).loadEntries(mSelectedFileUri);
                updateCmdDescSpinner();
            }
        }

        if (requestCode == WRITE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                Log.d(TAG, "save file: " + intent.getData().toString());
                try {
                    // The export writes every grouped entry in the send log. Only
                    // FileNotFoundException from opening the stream is caught and shown as a
                    // failed export.
                    OutputStream os = getContentResolver().openOutputStream(intent.getData());
                    ATCommandXmlWriter.saveAtCommandLogToXml(os
                            , sendEntriesMapByUser.values());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(DeviceConfigActivity.this, "Export failed!", Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    /**
     * Opens the system save dialog with a suggested file name. The chosen URI comes back through
     * onActivityResult under WRITE_REQUEST_CODE.
     */
    private void createFile(String mimeType, String fileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        startActivityForResult(intent, WRITE_REQUEST_CODE);
    }

    public void setDevice(BluetoothDevice device) {
        if (device == null) {
            return;
        }

        // Compares by reference. Passing the same object while linked does nothing, while any
        // other device, or the same one while unlinked, starts a new connection.
        if (device == mDevice && mBleManager.isConnected()) {
            return;
        }
        mDevice = device;
        deviceName.setText(device.getName() == null ? "Unknown" : device.getName());
        deviceAddress.setText(mDevice.getAddress());

        SettingPrefHelper.loadPref(this);
        mBleManager.setConnPriority(SettingPrefHelper.getConnPriority());
        mBleManager.connect(mDevice.getAddress());
        // The menu is not invalidated here; when called from onCreate the menu is not built yet
        // and will read this flag when it is.
        mIsConnecting = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnects before closing the GATT, and both happen after the framework's own teardown.
        mBleManager.disconnect();
        mBleManager.closeGatt();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A reconnect is attempted on every resume, unless a connection is already under way.
        if (!mIsConnecting) {
            mBleManager.reConnect();
        }
    }

    private AdapterView.OnItemSelectedListener onItemClickListenerDescSpinner = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // Fills the editor with the bare command and loads its parameters and unit. Commands
            // without parameters return early, so the parameter spinner keeps the items it already
            // had.
            selectedCmd = atCommandEntries.get(position).command;
            editAtCmd.setText(selectedCmd);
            atCommandParams = new ArrayList<>(atCommandEntries.get(position).params);
            textParamUnit.setText(atCommandEntries.get(position).unit);
            if (atCommandParams.size() == 0)
                return;
            String[] spin_param = atCommandParams.toArray(new String[atCommandParams.size()]);

            // Initialize List Adapter.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(DeviceConfigActivity.this, R.layout.spinner_item, spin_param);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            atcmdParamSpinner.setAdapter(adapter);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parentView) {
        }
    };

    private TextWatcher advDataTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Applies only while the text starts with the ADVDATA prefix; editing that prefix away
            // turns filtering off.
            if (!s.toString().startsWith("AT+ADVDATA="))
                return;
            // 11 skips the "AT+ADVDATA=" prefix checked above.
            String str = s.subSequence(11, s.length()).toString();
            Pattern p = Pattern.compile("[^0-9a-fA-F]");
            Matcher m = p.matcher(str);
            if (m.find()) {
                // Example: "AT+ADVDATA=02g1" becomes "AT+ADVDATA=021". setText fires this watcher
                // again, but the cleaned text has nothing left to strip, so the calls stop there.
                String new_str = "AT+ADVDATA=" + str.replaceAll("[^0-9a-fA-F]", "");
                editAtCmd.setText(new_str);
                // Puts the cursor back at the end, because setText would otherwise move it.
                editAtCmd.setSelection(new_str.length());
            }
        }
    };

    private AdapterView.OnItemSelectedListener onItemClickListenerParamSpinner = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // Resets what the previous selection may have changed, namely enabled state, input
            // filters and the hex watcher, before setting up the new command.
            editAtCmd.setEnabled(true);
            editAtCmd.setFilters(new InputFilter[0]);
            editAtCmd.removeTextChangedListener(advDataTextWatcher);

            if (selectedCmd.equals("AT+TXPWR=")) {
                // Masks the signed parameter to one byte. For example "-4" becomes 252 and "4"
                // stays 4. The editor is then locked so this value is sent unchanged.
                String s = String.format("%d", Integer.valueOf(atCommandParams.get(position)) & 0xFF);
                editAtCmd.setText(selectedCmd + s);
                editAtCmd.setEnabled(false);
            } else if (selectedCmd.equals("AT+ADVDATA=")) {
                // For advertising data the editor keeps only the prefix. The user types the hex
                // payload, and the watcher removes any non-hex characters.
                editAtCmd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                editAtCmd.addTextChangedListener(advDataTextWatcher);
            } else
                editAtCmd.setText(selectedCmd + atCommandParams.get(position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parentView) {
        }
    };

    private void addAtCmdEntryByUser(ATCommandEntry sendEntryByUser) {
        // The first entry seen for a command is stored as is. Each later entry with the same
        // command only adds its param to that entry's params list, repeats included.
        if (sendEntriesMapByUser.containsKey(sendEntryByUser.command)) {
            sendEntriesMapByUser.get(sendEntryByUser.command).params.add(sendEntryByUser.param);
        } else {
            sendEntriesMapByUser.put(sendEntryByUser.command, sendEntryByUser);
        }
    }

}
