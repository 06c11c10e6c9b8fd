/*
 * Shows the preferences from preference_tcp and keeps each non-checkbox summary equal to its
 * stored value. onCreatePreferences fills the summaries once for the screen's direct children.
 * Between onStart and onStop the fragment listens for changes, refreshes the changed summary and
 * then re-checks the IP address, port, start addresses and quantities. A check that fails only
 * shows a toast, and the saved value is kept.
 */
package com.mivavan.modbus_viewer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

public class SettingsFragmentTcp extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * A ListPreference shows the display entry that matches the stored value; when no entry value
     * matches, findIndexOfValue gives -1 and the old summary is kept. Every other type shows the
     * raw string.
     */
    private void setPreferenceSummary(Preference preference, Object value)
    {
        String SettingsValueString = value.toString();
        String SettingsKey = preference.getKey();
        if (preference instanceof ListPreference)
        {
            ListPreference SettingsType = (ListPreference) preference;
            int PrefIndex = SettingsType.findIndexOfValue(SettingsValueString);
            if (PrefIndex >= 0)
            {
                preference.setSummary(SettingsType.getEntries()[PrefIndex]);
            }
        }
        else
        {
            preference.setSummary(SettingsValueString);
        }

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.preference_tcp);

        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Counts only direct children of the screen, so preferences nested inside a category are
        // not walked here.
        int count = preferenceScreen.getPreferenceCount();
        for (int i = 0; i<count;i++)
        {
            Preference p = preferenceScreen.getPreference(i);
            // Checkboxes are skipped because they store booleans, and getString on a boolean entry
            // throws ClassCastException.
            if (!(p instanceof CheckBoxPreference))
            {
                // A key that was never saved gives an empty string here.
                String value = sharedPreferences.getString(p.getKey(),"");
                setPreferenceSummary(p,value);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registering in onStart and unregistering in onStop keeps this listener active only while
        // the fragment is started.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreference, String key)
    {
        Preference pref = findPreference(key);
        if ( null != pref)
        {
            if (!(pref instanceof CheckBoxPreference))
            {
                String value = sharedPreference.getString(key,"");
                setPreferenceSummary(pref,value);
                // The fallbacks here apply only to keys never saved, so a fresh install passes
                // every check.
                SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());

                String ipaddress = preference.getString(SettingsActivityTcp.KEY_PREF_IP_ADDRESS, "127.0.0.1");
                String port = preference.getString(SettingsActivityTcp.KEY_PREF_PORT, "502");
                String saddrs = preference.getString(SettingsActivityTcp.KEY_PREF_START_ADDRESS, "1");
                String quantity = preference.getString(SettingsActivityTcp.KEY_PREF_QUANTITY, "1");

                String saddrsw = preference.getString(SettingsActivityTcp.KEY_PREF_START_ADDRESS_WRITE, "1");
                String quantityw = preference.getString(SettingsActivityTcp.KEY_PREF_QUANTITY_WRITE, "2");

                String saddrss = preference.getString(SettingsActivityTcp.KEY_PREF_START_ADDRESS_SERVER, "1");
                String quantitys = preference.getString(SettingsActivityTcp.KEY_PREF_QUANTITY_SERVER, "1");

                int parts =0;
                for (String part : ipaddress.split("\\."))
                {
                    if (part.length() < 1 || part.length() > 3)
                        break;
                    parts ++;
                }

                if (parts != 4)
                {
                    Toast.makeText(getActivity().getApplicationContext(), "Invalid IP address", Toast.LENGTH_LONG).show();
                }

                // Integer.valueOf throws NumberFormatException, a RuntimeException, for text that
                // is not an int; the parsed value itself is discarded.
                try
                {
                    Integer.valueOf(port);
                }
                catch (RuntimeException e)
                {
                    Toast.makeText(getActivity().getApplicationContext(), "Invalid port", Toast.LENGTH_LONG).show();
                }

                // One toast covers all three start addresses, and the first value that fails skips
                // the rest of this block.
                try
                {
                    Integer.valueOf(saddrs);
                    Integer.valueOf(saddrsw);
                    Integer.valueOf(saddrss);
                }
                catch (RuntimeException e)
                {
                    Toast.makeText(getActivity().getApplicationContext(), "Invalid start address", Toast.LENGTH_LONG).show();
                }

                try
                {
                    Integer.valueOf(quantity);
                    Integer.valueOf(quantityw);
                    Integer.valueOf(quantitys);
                }
                catch (RuntimeException e)
                {
                    Toast.makeText(getActivity().getApplicationContext(), "Invalid quantity", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
