/*
 * Static helpers that turn raw Bluetooth values into display text or drawable ids and convert time
 * units. None of them keep any state.
 */
package com.norronex.pvbeaconapp.helper;

import android.bluetooth.BluetoothDevice;

import com.norronex.pvbeaconapp.R;

public class ResourceHelper {
    /**
     * One million nanoseconds make one millisecond. getMiniSec uses integer division, which
     * truncates: 2,500,000 ns gives 2.
     */
    public static final long NANO_TO_MINI_RATIO = 1000 * 1000;

    public static long getMiniSec(long nanoSec) {
        return nanoSec / NANO_TO_MINI_RATIO;
    }

    public static String getAdvTypeStr(boolean bLegacy) {
        if (bLegacy) {
            return "Legacy";
        } else {
            return "Unknown";
        }
    }

    /**
     * The device type constants come from BluetoothDevice. DEVICE_TYPE_UNKNOWN and any unlisted
     * value both fall through to "Unknown".
     */
    public static String getDeviceTypeStr(int type) {
        String res = "Unknown";

        switch (type) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                res = "Classic";
                break;

            case BluetoothDevice.DEVICE_TYPE_LE:
                res = "LE-Only";
                break;

            case BluetoothDevice.DEVICE_TYPE_DUAL:
                res = "Dual";
                break;

            case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
            default:
                break;
        }

        return res;
    }

    /**
     * Maps RSSI in dBm to one of four bars, with each lower bound inclusive. For example, -25
     * gives full, -30 gives 75%, -60 gives 50%, and -80 or anything below -75 gives 25%.
     */
    public static int getRssiIcon(int rssi) {

        if (rssi >= -25) {
            return R.drawable.ic_signal_full;
        } else if ((rssi < -25) && (rssi >= -50)) {
            return R.drawable.ic_signal_75_percentl;
        } else if ((rssi < -50) && (rssi >= -75)) {
            return R.drawable.ic_signal_50_percentl;
        } else {
            return R.drawable.ic_signal_25_percentl;
        }
    }
}
