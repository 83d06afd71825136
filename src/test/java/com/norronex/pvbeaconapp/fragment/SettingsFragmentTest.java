/*
 * Opens SettingsActivity and checks its SettingsFragment: the preference titles in order, the up
 * button, and the range checks of five numeric preferences, both through their change listeners
 * and typed into the preference dialog. enter drives the dialog the way a user does, and
 * SettingPrefHelper is reloaded to read back what was saved.
 */
package com.norronex.pvbeaconapp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import com.norronex.pvbeaconapp.R;
import com.norronex.pvbeaconapp.activity.SettingsActivity;
import com.norronex.pvbeaconapp.helper.SettingPrefHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class SettingsFragmentTest {
    private SettingsActivity mActivity;
    private SettingsFragment mFragment;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        mFragment = (SettingsFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    // Taps the preference's row, types the text in its dialog and presses OK.
    private void enter(int keyId, String text) {
        mFragment.findPreference(mActivity.getString(keyId)).performClick();
        // Running the main looper lets the dialog fragment be shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) mFragment.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) alert.findViewById(android.R.id.edit)).setText(text);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by OK, so the value is saved or refused before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsEveryPreferenceAndGoesBack() {
        RecyclerView list = mFragment.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
        }
        // Category titles are list rows too, so they appear among the twelve expected titles in
        // display order.
        int[] expected = {R.string.pref_cat_scanner, R.string.pref_scan_period, R.string.pref_scanning_rssi_thrd,
                R.string.pref_scan_mode, R.string.pref_cat_connection, R.string.pref_conn_priority,
                R.string.pref_request_mtu, R.string.pref_conn_auto_request_mtu, R.string.pref_cat_monitor,
                R.string.pref_monitor_period, R.string.pref_non_stop_monitor, R.string.pref_wakeup_period};
        List<String> want = new ArrayList<>();
        for (int id : expected) {
            want.add(mActivity.getString(id));
        }
        assertEquals(want, titles);
        assertEquals(mActivity.getString(R.string.title_settings), mActivity.getTitle().toString());

        // The up item must finish the activity.
        shadowOf(mActivity).clickMenuItem(android.R.id.home);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void rangeChecksRefuseBadValuesAndSaveGoodOnes() {
        int[] keys = {R.string.key_scan_period, R.string.key_scanning_rssi_thrd, R.string.key_request_mtu,
                R.string.key_monitor_period, R.string.key_wakeup_period};
        // Inclusive bounds in the same order as keys; e.g. the RSSI threshold takes -99 to 0, so
        // -100, 1 and "abc" are each refused.
        int[][] ranges = {{10, 1800}, {-99, 0}, {20, 512}, {10, 1800}, {10, 30}};
        IntSupplier[] readBack = {SettingPrefHelper::getScanPeriod, SettingPrefHelper::getScanRssiThrd,
                SettingPrefHelper::getRequestMtu, SettingPrefHelper::getMonitorPeriod, SettingPrefHelper::getWakeupPeriod};
        for (int i = 0; i < keys.length; i++) {
            Preference pref = mFragment.findPreference(mActivity.getString(keys[i]));
            int min = ranges[i][0];
            int max = ranges[i][1];
            for (String bad : new String[]{String.valueOf(min - 1), String.valueOf(max + 1), "abc"}) {
                // Cleared before each case so the toast read belongs to this call alone.
                ShadowToast.reset();
                assertFalse(bad, pref.callChangeListener(bad));
                assertEquals(bad, "Input range: " + min + "~" + max, ShadowToast.getTextOfLatestToast());
            }
            // callChangeListener only asks the listener and saves nothing, so the value read back
            // later comes from the dialog.
            assertTrue(pref.callChangeListener(String.valueOf(min)));
            // typed in the dialog as a user does: saved, and read back by SettingPrefHelper
            ShadowToast.reset();
            enter(keys[i], String.valueOf(max));
            assertNull(ShadowToast.getLatestToast());
            // Reloaded so the helper's getters see the value just saved.
            SettingPrefHelper.loadPref(mActivity);
            assertEquals(max, readBack[i].getAsInt());
        }
        // a refused entry in the dialog keeps the saved value
        enter(R.string.key_scan_period, "5");
        assertEquals("Input range: 10~1800", ShadowToast.getTextOfLatestToast());
        assertEquals("1800", ((EditTextPreference) mFragment.findPreference(mActivity.getString(R.string.key_scan_period))).getText());
        SettingPrefHelper.loadPref(mActivity);
        assertEquals(1800, SettingPrefHelper.getScanPeriod());
    }
}
