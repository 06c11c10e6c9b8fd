package com.mivavan.modbus_viewer.Serial;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.mivavan.modbus_viewer.R;

/**
 * Serial settings; the keys are SettingsActivitySerial.KEY_PREF_*, and each preference shows its
 * value as its summary.
 */
public class SettingsFragmentSerial extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preference_serial);
    }
}
