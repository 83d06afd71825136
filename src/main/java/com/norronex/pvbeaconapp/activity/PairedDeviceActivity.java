/*
 * Lists the phone's bonded Bluetooth devices and opens FeatureSelectionActivity for the tapped
 * device, passing it under the "device" extra. The adapter is fetched in the constructor, initUI
 * fills the list once, and taps come back through OnWholeViewClicked with the row position.
 */
package com.norronex.pvbeaconapp.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norronex.pvbeaconapp.R;
import com.norronex.pvbeaconapp.adapter.PairedDeviceViewAdapter;

public class PairedDeviceActivity extends AppCompatActivity implements PairedDeviceViewAdapter.OnItemClickedHandler {
    private BluetoothAdapter btAdapter;
    private RecyclerView mDeviceView;
    private PairedDeviceViewAdapter deviceViewAdapter;

    public PairedDeviceActivity() {
        btAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paired_device);
        initUI();
    }

    private void initUI() {
        deviceViewAdapter = new PairedDeviceViewAdapter(this, this::OnWholeViewClicked);

        mDeviceView = findViewById(R.id.pairedList);
        mDeviceView.setLayoutManager(new LinearLayoutManager(this));
        mDeviceView.setAdapter(deviceViewAdapter);

        // The bonded set is read once, so a device paired while this screen is open appears only
        // after the screen is recreated.
        for (BluetoothDevice device : btAdapter.getBondedDevices()) {
            deviceViewAdapter.addDevice(device);
        }
        // One full refresh after all devices are added.
        deviceViewAdapter.notifyDataSetChanged();


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        // Every item counts as handled; only Up does anything.
        return true;
    }

    @Override
    public void OnWholeViewClicked(int position) {
        BluetoothDevice device = deviceViewAdapter.getDevice(position);

        String name = device.getName() == null ? "Unknown" : device.getName();

        Intent intent = new Intent(this, FeatureSelectionActivity.class);
        // BluetoothDevice is Parcelable, so the next screen reads it back with
        // getParcelableExtra("device"), as OtaCmdUnittestActivity does.
        intent.putExtra("device", device);
        startActivity(intent);
    }
}
