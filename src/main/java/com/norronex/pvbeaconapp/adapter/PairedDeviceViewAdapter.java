/*
 * Lists Bluetooth devices as cards showing their name and address, in the order addDevice appended
 * them. addDevice does no duplicate check and does not notify the RecyclerView, so a device added
 * twice is shown twice. Tapping a card passes its adapter position to OnItemClickedHandler, and
 * getDevice turns that position back into the device.
 */
package com.norronex.pvbeaconapp.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norronex.pvbeaconapp.R;

import java.util.ArrayList;

/**
 * Bonded devices for recycling View
 */
public class PairedDeviceViewAdapter extends RecyclerView.Adapter<PairedDeviceViewAdapter.MyDeviceViewHolder> {

    private static final String TAG = "PairedDeviceViewAdapter";

    private LayoutInflater mInflator;
    private OnItemClickedHandler onItemClickedHandler;
    /**
     * Each index is the row's position on screen.
     */
    private ArrayList<BluetoothDevice> deviceList;

    public interface OnItemClickedHandler {
        void OnWholeViewClicked(int position);
    }

    public PairedDeviceViewAdapter(Activity context, OnItemClickedHandler handler) {
        onItemClickedHandler = handler;
        deviceList = new ArrayList<BluetoothDevice>();
        mInflator = context.getLayoutInflater();
    }

    public void addDevice(BluetoothDevice device) {
        deviceList.add(device);
    }

    @NonNull
    @Override
    public MyDeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = mInflator.inflate(R.layout.cardview_paired_device, parent, false);
        return new PairedDeviceViewAdapter.MyDeviceViewHolder(v, onItemClickedHandler);
    }

    @Override
    public void onBindViewHolder(@NonNull MyDeviceViewHolder holder, int position) {
        BluetoothDevice device = deviceList.get(position);
        String deviceName = device.getName();
        // A null or empty name falls back to the unknown_device string.
        if (deviceName != null && deviceName.length() > 0)
            holder.deviceName.setText(deviceName);
        else
            holder.deviceName.setText(R.string.unknown_device);
        holder.deviceAddress.setText("Address: " + device.getAddress());
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    /**
     * The position must be a valid index; -1 or a value past the end makes ArrayList throw
     * IndexOutOfBoundsException.
     */
    public BluetoothDevice getDevice(int position) {
        return deviceList.get(position);
    }

    static class MyDeviceViewHolder extends RecyclerView.ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
        View view;
        OnItemClickedHandler itemClickedHandler;

        public MyDeviceViewHolder(View v, OnItemClickedHandler handler) {
            super(v);
            view = v;
            deviceAddress = v.findViewById(R.id.device_address);
            deviceName = v.findViewById(R.id.device_name);
            itemClickedHandler = handler;

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "view tapped");
                    // The position may be RecyclerView.NO_POSITION (-1) if the item is no longer
                    // bound, and a null handler makes taps do nothing.
                    if (itemClickedHandler != null)
                        itemClickedHandler.OnWholeViewClicked(getAdapterPosition());
                }
            });
        }


    }
}
