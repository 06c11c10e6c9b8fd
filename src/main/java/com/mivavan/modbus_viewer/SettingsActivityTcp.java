/*
 * Hosts the TCP settings screen by placing SettingsFragmentTcp over the whole content view and
 * recording, from the "name" intent extra, which screen opened it. The public constants are the
 * shared-preference keys for connection, read, write, server, timing and scanner settings, and the
 * fragment reads several of them when validating. Up navigation uses the recorded name to start
 * that screen again. Back navigation runs the default handling and then always starts
 * MainActivityTcp.
 */
package com.mivavan.modbus_viewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class SettingsActivityTcp extends AppCompatActivity
{
    public static final String KEY_PREF_IP_ADDRESS = "IP_Address";

    public static final String KEY_PREF_PORT = "Port";

    public static final String KEY_PREF_DATA_TYPE = "Data_Type";

    public static final String KEY_PREF_FUNCTION = "Function";
    public static final String KEY_PREF_FUNCTION_SERVER = "Function_server";
    public static final String KEY_PREF_FUNCTION_WRITE = "Function_write";
    public static final String KEY_PREF_FUNCTION_ID = "Function_ID";

    public static final String KEY_PREF_START_ADDRESS = "Start_Address";
    public static final String KEY_PREF_START_ADDRESS_SERVER = "Start_Address_server";
    public static final String KEY_PREF_START_ADDRESS_WRITE = "Start_Address_write";

    public static final String KEY_PREF_QUANTITY = "Quantity";
    public static final String KEY_PREF_QUANTITY_SERVER = "Quantity_server";
    public static final String KEY_PREF_QUANTITY_WRITE = "Quantity_write";

    public static final String KEY_PREF_RESPONSE_TIME = "Response_Time";

    public static final String KEY_PREF_CONNECT_TIME = "Connect_Time";
    public static final String KEY_PREF_POLL_TIME = "Poll_Time";
    public static final String KEY_PREF_TEXT_SIZE = "Text_Size";

    public static final String KEY_PREF_SCANNER_FOUND_SETT = "Scanner_new_settings";

    /**
     * Holds the "name" extra that selects the Up target; it stays null when the extra is absent or
     * when an earlier step in onCreate throws.
     */
    String Name;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Steps run in order, so if requireNonNull fails because there is no action bar, Name is
        // never read and a centered toast replaces the crash.
        try
        {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragmentTcp()).commit();
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

            Name = getIntent().getStringExtra("name");
        }
        catch (RuntimeException e)
        {
            Toast toast = Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Started after the default back handling, so back leads to the main screen whichever
        // screen opened the settings.
        Intent startMainActivity = new Intent(SettingsActivityTcp.this, MainActivityTcp.class);
        startActivity(startMainActivity);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Only these three activity names are matched; any other name falls through to
                // break and to the default handling.
                switch (Name)
                {
                    case "MainActivityTcp":
                        Intent startMainActivity = new Intent(SettingsActivityTcp.this, MainActivityTcp.class);
                        startActivity(startMainActivity);
                        return true;
                    case "WriteActivityTcp":
                        Intent startWriteActivity = new Intent(SettingsActivityTcp.this, WriteActivityTcp.class);
                        startActivity(startWriteActivity);
                        return true;
                    case "ScannerActivityTcp":
                        Intent startScannerActivity = new Intent(SettingsActivityTcp.this, ScannerActivityTcp.class);
                        startActivity(startScannerActivity);
                        return true;
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
