/*
 * Hosts the serial settings fragment and defines the preference keys that MainActivitySerial and
 * PL2303 read. onCreate puts SettingsFragmentSerial in the content area and shows the Up arrow.
 * Back and Up both start MainActivitySerial as a new screen.
 */
package com.mivavan.modbus_viewer.Serial;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class SettingsActivitySerial extends AppCompatActivity {

    /**
     * These keys must match the ones the settings fragment stores under, since the other classes
     * read the values back by them.
     */
    public static final String KEY_PREF_TEXT_SIZE = "text_size";
    public final static String KEY_PREF_LOGS = "logs";
    public static final String KEY_PREF_BAUD_RATE = "rate";
    public static final String KEY_PREF_PARITY = "parity";
    public static final String KEY_PREF_STOP_BITS = "stop_bits";
    public static final String KEY_PREF_DATA_BITS = "data_bits";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragmentSerial()).commit();
            // A missing action bar makes requireNonNull throw; that, or any runtime error thrown
            // here, shows a toast instead of crashing.
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        } catch (RuntimeException e) {
            Toast toast = Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes this screen before MainActivitySerial is started.
        super.onBackPressed();
        Intent intent = new Intent(this, MainActivitySerial.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up starts MainActivitySerial, but the event still goes on to the superclass handler.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, MainActivitySerial.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
