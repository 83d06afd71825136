/*
 * A settings screen that loads the scanner preferences from an XML resource into a named
 * shared-preferences file. It attaches one change listener to each of the five numeric text
 * preferences. Each listener parses the entered text as an integer and accepts it only if it lies
 * within that setting's inclusive range. Otherwise it shows a toast with the range and returns
 * false, which tells the preference framework not to save the value.
 */
package com.norronex.pvbeaconapp.fragment;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.norronex.pvbeaconapp.R;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * SettingPrefHelper opens the same file name, so the two classes share stored values only
     * while this constant matches.
     */
    public static final String PREFERENCES_NAME = "ATM_TOOLBOX_PREF";

    /**
     * The limits below are inclusive: a value equal to a limit is accepted. For example, scan
     * period accepts 10 through 1800 seconds.
     */
    static final int MIN_SCAN_PERIOD_SEC = 10;
    static final int MAX_SCAN_PERIOD_SEC = 1800;
    static final int MIN_RSSI_THRD_DBM = -99;
    static final int MAX_RSSI_THRD_DBM = 0;
    static final int MIN_MTU = 20;
    static final int MAX_MTU = 512;
    static final int MIN_WAKEUP_PERIOD_SEC = 10;
    static final int MAX_WAKEUP_PERIOD_SEC = 30;

    private EditTextPreference scanPeriodPreference;
    private EditTextPreference wakeupPeriodPreference;
    private EditTextPreference scanRssiThrdPreference;
    private EditTextPreference mtuPreference;
    private EditTextPreference monitorPeriodPreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The file name must be set before setPreferencesFromResource, so that the inflated
        // preferences read and write this file rather than the default one.
        getPreferenceManager().setSharedPreferencesName(PREFERENCES_NAME);
        setPreferencesFromResource(R.xml.scanner_preferences, rootKey);
        getActivity().setTitle(R.string.title_settings);

        // The key strings must match those in scanner_preferences.xml. findPreference returns null
        // for a key that the XML does not declare.
        scanPeriodPreference = findPreference(getString(R.string.key_scan_period));
        // Returning false from this listener rejects the edit and leaves the stored value as it
        // was. Returning true lets the framework persist the new value.
        scanPeriodPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            try {
                // newValue is the raw text typed by the user. For example, "5" parses but is below
                // 10 and is rejected, while "abc" or an empty string throws NumberFormatException
                // and takes the catch branch, which shows the same toast.
                int val = Integer.parseInt(newValue.toString());
                if (val < MIN_SCAN_PERIOD_SEC || val > MAX_SCAN_PERIOD_SEC) {
                    Toast.makeText(getActivity(), String.format("Input range: %d~%d", MIN_SCAN_PERIOD_SEC, MAX_SCAN_PERIOD_SEC), Toast.LENGTH_SHORT).show();
                    return false;
                }
                Log.d(PREFERENCES_NAME, "Value saved: " + val);
            } catch (NumberFormatException nfe) {
                Toast.makeText(getActivity(), String.format("Input range: %d~%d", MIN_SCAN_PERIOD_SEC, MAX_SCAN_PERIOD_SEC), Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        });
        scanRssiThrdPreference = findPreference(getString(R.string.key_scanning_rssi_thrd));
        // The RSSI threshold is in dBm and must lie between -99 and 0. For example, "-100" is
        // rejected, while "-99" and "0" are accepted.
        scanRssiThrdPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            try {
                int val = Integer.parseInt(newValue.toString());
                if (val < MIN_RSSI_THRD_DBM || val > MAX_RSSI_THRD_DBM) {
                    Toast.makeText(getActivity(), String.format("Input range: %d~%d", MIN_RSSI_THRD_DBM, MAX_RSSI_THRD_DBM), Toast.LENGTH_SHORT).show();
                    return false;
                }
                Log.d(PREFERENCES_NAME, "Value saved: " + val);
            } catch (NumberFormatException nfe) {
                Toast.makeText(getActivity(), String.format("Input range: %d~%d", MIN_RSSI_THRD_DBM, MAX_RSSI_THRD_DBM), Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        });
        mtuPreference = findPreference(getString(R.string.key_request_mtu));
        // The MTU must lie between 20 and 512. For example, "600" is rejected.
        mtuPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            try {
                int val = Integer.parseInt(newValue.toString());
                if (val < MIN_MTU || val > MAX_MTU) {
                    Toast.makeText(getActivity(), String.format("Input range: %d~%d", MIN_MTU, MAX_MTU), Toast.LENGTH_SHORT).show();
                    return false;
                }
                Log.d(PREFERENCES_NAME, "Value saved: " + val);
            } catch (NumberFormatException nfe) {
                Toast.makeText(getActivity(), String.format("Input range: %d~%d", MIN_MTU, MAX_MTU), Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        });
        monitorPeriodPreference = findPreference(getString(R.string.key_monitor_period));
        // The monitor period reuses the scan-period bounds of 10 to 1800 seconds; it has no
        // constants of its own.
        monitorPeriodPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            try {
                int val = Integer.parseInt(newValue.toString());
                if (val < MIN_SCAN_PERIOD_SEC || val > MAX_SCAN_PERIOD_SEC) {
                    Toast.makeText(getActivity(), String.format("Input range: %d~%d", MIN_SCAN_PERIOD_SEC, MAX_SCAN_PERIOD_SEC), Toast.LENGTH_SHORT).show();
                    return false;
                }
                Log.d(PREFERENCES_NAME, "Value saved: " + val);
            } catch (NumberFormatException nfe) {
                Toast.makeText(getActivity(), String.format("Input range: %d~%d", MIN_SCAN_PERIOD_SEC, MAX_SCAN_PERIOD_SEC), Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        });

        wakeupPeriodPreference = findPreference(getString(R.string.key_wakeup_period));
        // The wake-up period has the narrowest range, 10 to 30 seconds. For example, "45" is
        // rejected.
        wakeupPeriodPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            try {
                int val = Integer.parseInt(newValue.toString());
                if (val < MIN_WAKEUP_PERIOD_SEC || val > MAX_WAKEUP_PERIOD_SEC) {
                    Toast.makeText(getActivity(), String.format("Input range: %d~%d", MIN_WAKEUP_PERIOD_SEC, MAX_WAKEUP_PERIOD_SEC), Toast.LENGTH_SHORT).show();
                    return false;
                }
                Log.d(PREFERENCES_NAME, "Value saved: " + val);
            } catch (NumberFormatException nfe) {
                Toast.makeText(getActivity(), String.format("Input range: %d~%d", MIN_WAKEUP_PERIOD_SEC, MAX_WAKEUP_PERIOD_SEC), Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        });
    }
}
