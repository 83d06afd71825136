/*
 * Reads the scanner settings from the shared-preferences file that SettingsFragment edits and
 * exposes them through static getters. loadPref must run first. It stores the context, opens the
 * file, resolves each key from string resources and caches each value as a string or boolean. Most
 * getters return those cached values, parsing numeric strings with Integer.valueOf, so later edits
 * are seen only after loadPref runs again. getScanRssiThrd reads the file on each call instead.
 * The scan-mode and connection-priority getters map the stored string to its index in a resource
 * array.
 */
package com.norronex.pvbeaconapp.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.norronex.pvbeaconapp.R;
import com.norronex.pvbeaconapp.fragment.SettingsFragment;

public class SettingPrefHelper {
    /**
     * All fields are static and stay null until loadPref assigns them, so every getter depends on
     * loadPref having been called first.
     */
    private static Context mCtx;
    private static SharedPreferences mPref;
    private static String keyScanPeriod;
    private static String valScanPeriod;
    private static String keyScanRssiThrd;
    private static String valScanRssiThrd;
    private static String keyScanMode;
    private static String[] valuesScanMode;
    private static String valScanMode;
    private static String keyConnPriority;
    private static String[] valuesConnPriority;
    private static String valConnPriority;
    private static String keyRequestMtu;
    private static String valRequestMtu;
    private static String keyAutoRequestMtu;
    private static boolean valAutoRequestMtu;
    private static String keyNonStopMonitor;
    private static boolean valNonStopMonitor;
    private static String keyMonitorPeriod;
    private static String valMonitorPeriod;
    private static String keyWakeupPeriod;
    private static String valWakeupPeriod;

    /**
     * Each call overwrites all the cached state with what is in the file at that moment, so it can
     * be called again to pick up changed settings.
     */
    public static void loadPref(Context _ctx) {
        SettingPrefHelper.mCtx = _ctx;

        // This is the same file that SettingsFragment writes.
        SettingPrefHelper.mPref = mCtx.getSharedPreferences(SettingsFragment.PREFERENCES_NAME, Context.MODE_PRIVATE);

        SettingPrefHelper.keyScanPeriod = SettingPrefHelper.mCtx.getString(R.string.key_scan_period);
        SettingPrefHelper.valScanPeriod = SettingPrefHelper.mPref.getString(SettingPrefHelper.keyScanPeriod, "30");

        SettingPrefHelper.keyScanRssiThrd = SettingPrefHelper.mCtx.getString(R.string.key_scanning_rssi_thrd);
        SettingPrefHelper.valScanRssiThrd = SettingPrefHelper.mPref.getString(SettingPrefHelper.keyScanRssiThrd, "-99");

        SettingPrefHelper.keyScanMode = SettingPrefHelper.mCtx.getString(R.string.key_scan_mode);
        SettingPrefHelper.valuesScanMode = SettingPrefHelper.mCtx.getResources().getStringArray(R.array.scan_mode_values);
        // The default is the second entry of scan_mode_values, so that array must have at least
        // two entries.
        SettingPrefHelper.valScanMode = SettingPrefHelper.mPref.getString(SettingPrefHelper.keyScanMode, SettingPrefHelper.valuesScanMode[1]);

        SettingPrefHelper.keyConnPriority = SettingPrefHelper.mCtx.getString(R.string.key_conn_priority);
        SettingPrefHelper.valuesConnPriority = SettingPrefHelper.mCtx.getResources().getStringArray(R.array.conn_priority_values);
        // The default is the first entry of conn_priority_values.
        SettingPrefHelper.valConnPriority = SettingPrefHelper.mPref.getString(SettingPrefHelper.keyConnPriority, SettingPrefHelper.valuesConnPriority[0]);

        SettingPrefHelper.keyRequestMtu = SettingPrefHelper.mCtx.getString(R.string.key_request_mtu);
        SettingPrefHelper.valRequestMtu = SettingPrefHelper.mPref.getString(SettingPrefHelper.keyRequestMtu, "20");

        SettingPrefHelper.keyAutoRequestMtu = SettingPrefHelper.mCtx.getString(R.string.key_conn_auto_request_mtu);
        SettingPrefHelper.valAutoRequestMtu = SettingPrefHelper.mPref.getBoolean(SettingPrefHelper.keyAutoRequestMtu, false);

        SettingPrefHelper.keyMonitorPeriod = SettingPrefHelper.mCtx.getString(R.string.key_monitor_period);
        SettingPrefHelper.valMonitorPeriod = SettingPrefHelper.mPref.getString(SettingPrefHelper.keyMonitorPeriod, "60");

        SettingPrefHelper.keyNonStopMonitor = SettingPrefHelper.mCtx.getString(R.string.key_non_stop_monitor);
        SettingPrefHelper.valNonStopMonitor = SettingPrefHelper.mPref.getBoolean(SettingPrefHelper.keyNonStopMonitor, false);

        SettingPrefHelper.keyWakeupPeriod = SettingPrefHelper.mCtx.getString(R.string.key_wakeup_period);
        SettingPrefHelper.valWakeupPeriod = SettingPrefHelper.mPref.getString(SettingPrefHelper.keyWakeupPeriod, "30");
    }

    /**
     * This parses the cached string, so a value that is not a number would throw
     * NumberFormatException. SettingsFragment accepts only integers for this key.
     */
    public static int getScanPeriod() {
        return Integer.valueOf(SettingPrefHelper.valScanPeriod);
    }

    /**
     * Unlike the other getters, this one re-reads the file on every call, so a threshold edited
     * after loadPref takes effect immediately.
     */
    public static int getScanRssiThrd() {
        return Integer.valueOf(SettingPrefHelper.mPref.getString(SettingPrefHelper.keyScanRssiThrd, "-99"));
    }

    /**
     * Returns the position of the stored value in scan_mode_values. If the value is not found, it
     * returns 1, which matches the position of the default used in loadPref.
     */
    public static int getScannerMode() {
        for (int i = 0; i < SettingPrefHelper.valuesScanMode.length; i++) {
            if (SettingPrefHelper.valScanMode.equals(SettingPrefHelper.valuesScanMode[i])) {
                return i;
            }
        }

        return 1;
    }

    /**
     * Returns the position of the stored value in conn_priority_values. If the value is not found,
     * it returns 0, which matches the default.
     */
    public static int getConnPriority() {
        for (int i = 0; i < SettingPrefHelper.valuesConnPriority.length; i++) {
            if (SettingPrefHelper.valConnPriority.equals(SettingPrefHelper.valuesConnPriority[i])) {
                return i;
            }
        }

        return 0;
    }

    /**
     * The cached default "20" equals SettingsFragment's MIN_MTU.
     */
    public static int getRequestMtu() {
        return Integer.valueOf(SettingPrefHelper.valRequestMtu);
    }

    public static boolean getAutoRequestMtu() {
        return SettingPrefHelper.valAutoRequestMtu;
    }

    public static int getMonitorPeriod() {
        return Integer.valueOf(SettingPrefHelper.valMonitorPeriod);
    }

    public static boolean getNonStopMonitor() {
        return SettingPrefHelper.valNonStopMonitor;
    }

    /**
     * Returns the same SharedPreferences instance opened in loadPref, or null if loadPref has not
     * run yet.
     */
    public static SharedPreferences getPref() {
        return SettingPrefHelper.mPref;
    }

    public static String getKeyScanRssiThrd() {
        return SettingPrefHelper.keyScanRssiThrd;
    }

    /**
     * The default "30" equals SettingsFragment's MAX_WAKEUP_PERIOD_SEC.
     */
    public static int getWakeupPeriod() {
        return Integer.valueOf(SettingPrefHelper.valWakeupPeriod);
    }
}
