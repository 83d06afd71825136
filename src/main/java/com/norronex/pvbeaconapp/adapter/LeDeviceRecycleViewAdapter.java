/*
 * Shows BLE scan results as RecyclerView cards, one per device seen at least twice. addScanResult
 * keeps the last two results of each device in a ScanResultBuffer keyed by BluetoothDevice, then
 * rebuilds a fresh sorted list of WrapScanResult holding the newest result and the time between
 * the two sightings. The setSorter overloads change the sort key or direction and re-sort the
 * current list in place. onBindViewHolder reads that list by position to fill a card, and card or
 * button taps go back to OnItemClickedHandler as adapter positions. No method here notifies the
 * RecyclerView, so callers do that after adding, clearing or sorting.
 */
package com.norronex.pvbeaconapp.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norronex.blesdk.constants.NorronexExample;
import com.norronex.blesdk.scanner.sorter.SortOptionFactory;
import com.norronex.blesdk.scanner.wrap.WrapScanResult;
import com.norronex.blesdk.util.Converter;
import com.norronex.pvbeaconapp.R;
import com.norronex.pvbeaconapp.helper.ResourceHelper;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Device scan for recycling View
 */
public class LeDeviceRecycleViewAdapter extends RecyclerView.Adapter<LeDeviceRecycleViewAdapter.MyDeviceViewHolder> {
    private static final String TAG = "LeDeviceRecycleViewAdapter";

    private LayoutInflater mInflator;
    /**
     * Sort key and direction are used by addScanResult when it rebuilds the list and by every
     * setSorter overload; they start as device name, ascending.
     */
    private SortOptionFactory.SortBy mCurrentSortBy;
    private boolean mIsAsscending;
    private OnItemClickedHandler onItemClickedHandler;
    /**
     * The list the RecyclerView shows. addScanResult replaces it with a new instance, so a
     * reference taken earlier from getScanResults keeps the old contents, while clear and
     * setSorter change it in place.
     */
    private CopyOnWriteArrayList<WrapScanResult> mLeScannResults;
    /**
     * Holds the last two results per device; entries are removed only by clear, so the map grows
     * with every new device seen.
     */
    private HashMap<BluetoothDevice, ScanResultBuffer> mMapLeScanResults;
    /**
     * Turns the nanosecond discovery period into milliseconds for display: 250,000,000 ns /
     * 1,000,000 = 250 ms, with integer division dropping any remainder.
     */
    private static final long NANO_TO_MINI_RATIO = 1000000;

    /**
     * Each callback receives getAdapterPosition, which is RecyclerView.NO_POSITION (-1) if the
     * item is no longer bound to a position.
     */
    public interface OnItemClickedHandler {
        void OnWholeViewClicked(int position);

        void OnConnectClicked(int position);

        void OnMonitorClicked(int postion);
    }


    public LeDeviceRecycleViewAdapter(Activity context, OnItemClickedHandler handler) {
        mMapLeScanResults = new HashMap<BluetoothDevice, ScanResultBuffer>();
        mCurrentSortBy = SortOptionFactory.SortBy.DeviceName;
        mIsAsscending = true;
        mLeScannResults = new CopyOnWriteArrayList<WrapScanResult>();
        mInflator = context.getLayoutInflater();
        onItemClickedHandler = handler;
    }

    public CopyOnWriteArrayList<WrapScanResult> getScanResults() {
        return mLeScannResults;
    }

    /**
     * The shown list is rebuilt from every buffer on each call, so a device's first sighting adds
     * no row, and from the second sighting on its row carries the gap between its last two
     * timestamps.
     */
    public void addScanResult(ScanResult result) {

        // A first sighting creates the device's buffer.
        if (!mMapLeScanResults.containsKey(result.getDevice())) {
            ScanResultBuffer buffer = new ScanResultBuffer();
            buffer.offer(result);
            mMapLeScanResults.put(result.getDevice(), buffer);
        } else {

            // The existing buffer is updated in place; the put maps the same key to the same
            // object again.
            ScanResultBuffer buffer = mMapLeScanResults.get(result.getDevice());
            buffer.offer(result);
            mMapLeScanResults.put(result.getDevice(), buffer);
        }

        // A new list is built instead of editing the shown one.
        CopyOnWriteArrayList<WrapScanResult> latestScanResult = new CopyOnWriteArrayList<>();
        for (ScanResultBuffer b : mMapLeScanResults.values()) {
            // Two results are needed to compute a period. For example, timestamps 1,000,000,000
            // and 1,300,000,000 ns give 300,000,000 ns, shown as 300 ms.
            if (b.size() > 1) {
                long previousTimeStamp = b.getPrevious().getTimestampNanos();
                long latestTimeStamp = b.getLatest().getTimestampNanos();
                latestScanResult.add(new WrapScanResult(b.getLatest(), latestTimeStamp - previousTimeStamp));
            }
        }

        // Sorting happens before the swap, so the shown list is never seen unsorted.
        latestScanResult.sort(SortOptionFactory.Inst().getComparator(mCurrentSortBy, mIsAsscending));
        mLeScannResults = latestScanResult;
    }

    /**
     * The position indexes the current sorted list, so it only matches what is on screen if the
     * RecyclerView was notified after the last change.
     */
    public BluetoothDevice getDevice(int position) {
        return mLeScannResults.get(position).getResult().getDevice();
    }

    public void clear() {
        mMapLeScanResults.clear();
        mLeScannResults.clear();
    }

    /**
     * Sets key and direction; the current list is re-sorted now, and later addScanResult calls use
     * the same order.
     */
    public void setSorter(SortOptionFactory.SortBy sorter, boolean isAsscending) {
        mCurrentSortBy = sorter;
        mIsAsscending = isAsscending;
        mLeScannResults.sort(SortOptionFactory.Inst().getComparator(mCurrentSortBy, mIsAsscending));
    }

    /**
     * Keeps the current key and flips or sets only the direction.
     */
    public void setSorter(boolean isAsscending) {
        mIsAsscending = isAsscending;
        mLeScannResults.sort(SortOptionFactory.Inst().getComparator(mCurrentSortBy, mIsAsscending));
    }

    /**
     * Keeps the current direction and sets only the key.
     */
    public void setSorter(SortOptionFactory.SortBy sorter) {
        mCurrentSortBy = sorter;
        mLeScannResults.sort(SortOptionFactory.Inst().getComparator(mCurrentSortBy, mIsAsscending));
    }

    @NonNull
    @Override
    public MyDeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = mInflator.inflate(R.layout.cardview_scanrecord, parent, false);
        return new MyDeviceViewHolder(v, onItemClickedHandler);
    }

    /**
     * The id is the position, so a device moved by re-sorting gets a different id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull MyDeviceViewHolder holder, int position) {
        WrapScanResult wrapResult = mLeScannResults.get(position);
        ScanResult result = wrapResult.getResult();
        BluetoothDevice device = result.getDevice();

        // A null or empty name falls back to the unknown_device string.
        String deviceName = device.getName();
        if (deviceName != null && deviceName.length() > 0)
            holder.deviceName.setText(deviceName);
        else
            holder.deviceName.setText(R.string.unknown_device);

        holder.deviceAddress.setText("Address: " + device.getAddress());

        holder.deviceRssi.setText("RSSI:" + String.valueOf(result.getRssi()));

        holder.deviceRssiIcon.setImageResource(ResourceHelper.getRssiIcon(result.getRssi()));

        holder.deviceType.setText("Device Type: "+ResourceHelper.getDeviceTypeStr(device.getType()));

        // A period of 45,600,000 ns shows as "45 ms".
        holder.deviceDiscoveredPeriod.setText(String.format("%d ms", (wrapResult.getDiscoveredPeriod()/NANO_TO_MINI_RATIO)));

        // Legacy advertising shows "Legacy"; anything else shows "Unknown".
        holder.advType.setText("Advertising Type: " + getAdvTypeStr(result.isLegacy()));

        holder.deviceScanRecord.setText(Converter.byteArrayToHexString(result.getScanRecord().getBytes()));

        // Hidden items stay in the list and keep their positions, but GONE with 0x0 params leaves
        // no gap. The visible branch must restore full-width params, because a recycled holder may
        // carry the 0x0 ones.
        if (wrapResult.isShownOnUI()) {
            holder.getView().setVisibility(View.VISIBLE);
            holder.getView().setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        } else {
            holder.getView().setVisibility(View.GONE);
            holder.getView().setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        }

        // Only Blinky and PVB sensor boards get the humidity icon and the monitor button.
        boolean monitorEnabled = (wrapResult.getNorronexExample() == NorronexExample.BLINKY || wrapResult.getNorronexExample() == NorronexExample.PVB_SENSOR);

        // Order matters: the reset clears texts and hides the icon and monitor button left over
        // from the previous item. enableSensorMonitorUI only ever shows them, and setBoardInfo
        // leaves the texts alone for values it has no case for.
        holder.resetHoldingChanges();
        holder.enableSensorMonitorUI(monitorEnabled);
        holder.setBoardInfo(wrapResult);

    }

    @Override
    public int getItemCount() {
        return mLeScannResults.size();
    }

    public String getAdvTypeStr(boolean isLegacy) {
        String advType = "Unknown";
        if(isLegacy)
            advType = "Legacy";
        return advType;
    }

    static class MyDeviceViewHolder extends RecyclerView.ViewHolder {
        ImageView deviceRssiIcon;
        TextView deviceName;
        TextView deviceAddress;
        TextView deviceRssi;
        TextView deviceDiscoveredPeriod;
        TextView deviceScanRecord;
        View view;
        TextView deviceType;
        TextView advType;
        ViewGroup moreViewGroup;
        Button btnConnect;
        Button btnMonitor;
        ImageButton btnMore;
        /**
         * The expanded state of the "more" section lives in the holder, not the item;
         * onBindViewHolder does not change it.
         */
        boolean isShowingMore;
        OnItemClickedHandler itemClickedHandler;
        TextView tvPartNumber;
        TextView tvAppType;
        TextView deviceTxPower;
        ImageView deviceTypeIcon;

        public View getView() {
            return view;
        }

        public MyDeviceViewHolder(View v, OnItemClickedHandler handler) {
            super(v);
            view = v;
            itemClickedHandler = handler;
            deviceTypeIcon = v.findViewById(R.id.deviceTypeIcon);
            deviceAddress = v.findViewById(R.id.device_address);
            deviceName = v.findViewById(R.id.device_name);
            deviceRssiIcon = v.findViewById(R.id.deviceRssiIcon);
            deviceRssi = v.findViewById(R.id.device_rssi);
            deviceDiscoveredPeriod = v.findViewById(R.id.device_discoveredPeriod);
            moreViewGroup = v.findViewById(R.id.viewMore);
            // Cards start with the "more" section collapsed.
            moreViewGroup.setVisibility(View.GONE);
            deviceType = v.findViewById(R.id.device_type);
            advType = v.findViewById(R.id.adv_type);
            deviceScanRecord = v.findViewById(R.id.device_scanrecord);
            tvPartNumber = v.findViewById(R.id.part_num);
            tvAppType = v.findViewById(R.id.app_type);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "view tapped");
                    // A null handler makes taps do nothing.
                    if (itemClickedHandler != null)
                        itemClickedHandler.OnWholeViewClicked(getAdapterPosition());
                }
            });

            btnConnect = v.findViewById(R.id.btnItemConnect);
            btnConnect.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    if (itemClickedHandler != null)
                        itemClickedHandler.OnConnectClicked(getAdapterPosition());
                }
            });
            btnMonitor = v.findViewById(R.id.btnItemMonitor);
            btnMonitor.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    if (itemClickedHandler != null)
                        itemClickedHandler.OnMonitorClicked(getAdapterPosition());
                }
            });
            btnMore = v.findViewById(R.id.btnMore);
            btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap toggles the extra section and swaps the arrow icon to match.
                    if (!isShowingMore) {
                        moreViewGroup.setVisibility(View.VISIBLE);
                        isShowingMore = true;
                        btnMore.setBackgroundResource(R.drawable.ic_baseline_arrow_drop_up_32);
                    } else {
                        moreViewGroup.setVisibility(View.GONE);
                        isShowingMore = false;
                        btnMore.setBackgroundResource(R.drawable.ic_baseline_arrow_drop_down_32);
                    }
                }
            });

        }
        
        /**
         * Only ever shows the icon and button; hiding them again is left to resetHoldingChanges.
         */
        public void enableSensorMonitorUI(boolean enabled)
        {
            if(enabled)
            {
                deviceTypeIcon.setVisibility(View.VISIBLE);
                deviceTypeIcon.setImageResource(R.drawable.ic_humidity);
                btnMonitor.setVisibility(View.VISIBLE);
            }
        }
        public void setBoardInfo(WrapScanResult scanResult)
        {
            // A family or example with no case leaves its text as resetHoldingChanges left it,
            // empty.
            switch (scanResult.getNorronexFamily())
            {
                case ATM22XX:
                    tvPartNumber.setText("ATM22xx");
                    break;
                case ATM32XX:
                    tvPartNumber.setText("ATM32xx");
                    break;
                case ATM33XX:
                    tvPartNumber.setText("ATM33xx");
                    break;
            }

            switch (scanResult.getNorronexExample())
            {
                case EVK:
                    tvAppType.setText("EVK");
                    break;
                case BEACON:
                    tvAppType.setText("Beacon");
                    break;
                case BLINKY:
                    tvAppType.setText("Blinky");
                    break;
                case HID_MOUSE:
                    tvAppType.setText("HID Mouse");
                    break;
                case HID_REMOTE:
                    tvAppType.setText("HID Remote");
                    break;
                case HID_KEYBOARD:
                    tvAppType.setText("HID Keyboard");
                    break;
                case PVB_SENSOR:
                    tvAppType.setText("PVB Sensor");
                    break;
            }
        }

        /**
         * Undoes the previous item's board info and monitor UI on a recycled holder.
         */
        public void resetHoldingChanges()
        {
            tvPartNumber.setText("");
            tvAppType.setText("");
            deviceTypeIcon.setVisibility(View.INVISIBLE);
            btnMonitor.setVisibility(View.INVISIBLE);
        }
    }
}
