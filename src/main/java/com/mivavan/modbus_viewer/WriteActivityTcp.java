/*
 * Builds and sends one Modbus TCP write request. onCreate reads the connection and write settings
 * once into fields and fills a table of checkboxes or number fields. The table cells get view ids
 * StrtAddr + i. On Send, the click handler reads those cells back by the same ids and packs their
 * values with DataType. It then fills a byte array with the MBAP header and the PDU, shows it as
 * hex and hands it to a fresh SocketHelperTcp on a new thread. The bottom navigation links this
 * screen to the client, settings and scanner screens.
 */
package com.mivavan.modbus_viewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

/**
 * Writes several coils (F15) or registers (F16) from a table: Send builds one Modbus TCP frame
 * from the table's values and sends it with SocketHelperTcp on a background thread.
 */
public class WriteActivityTcp extends AppCompatActivity {

    /**
     * These fields are read only in onCreate. A settings change takes effect in Send only after
     * the screen is created again.
     */
    private TextView textViewWriteHex;
    private String IpAddress, function;
    private int Port, SlaveID, StrtAddr, Quantity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_tcp);
        setupBottomNavigation();
        // The listener is already set, so this click marks the write tab as selected and runs its
        // item-3 branch.
        findViewById(R.id.action_item_3).performClick();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        IpAddress = preferences.getString("IP_Address", "127.0.0.1");
        Port = setting(preferences, "Port", "502", "port");
        SlaveID = setting(preferences, "Function_ID", "1", "slave ID");
        // An absent function setting falls back to F15, so a first run shows the coil table.
        function = preferences.getString("Function_write", "F15 multiple coils (0x)");
        StrtAddr = setting(preferences, "Start_Address_write", "1", "start address");
        Quantity = setting(preferences, "Quantity_write", "2", "quantity");
        // TextSize is local and sizes both the table cells and the hex line.
        int TextSize = setting(preferences, "Text_Size", "20", "text size");

        TextView head = findViewById(R.id.textViewWriteHead);
        head.setText(function);
        textViewWriteHex = findViewById(R.id.textViewWriteHex);
        textViewWriteHex.setTextSize(TextSize);
        TableLayout tableWrite = findViewById(R.id.tableLayoutWrite);
        TableHelper tableHelper = new TableHelper(this, this);
        // Any other function string builds no table. Send still takes its F16 branch for it.
        switch (function) {
            case "F15 multiple coils (0x)":
                tableHelper.tableBool(tableWrite, StrtAddr, Quantity, TextSize);
                break;
            case "F16 multiple registers (4x)":
                tableHelper.tableReg(tableWrite, StrtAddr, Quantity, TextSize);
                break;
        }

        Button buttonSend = findViewById(R.id.buttonWriteSend);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte functionCode;
                byte[] data;
                // Only the exact F15 string selects coils; every other value is sent as F16
                // registers.
                if (function.equals("F15 multiple coils (0x)")) {
                    functionCode = 0x0F;
                    boolean[] coils = new boolean[Quantity];
                    for (int i = 0; i < Quantity; i++) {
                        // TableHelper must have given the cells the ids
                        // StrtAddr..StrtAddr+Quantity-1, since this reads them by those numbers.
                        // For example, start 1 and quantity 2 read ids 1 and 2.
                        CheckBox checkBox = findViewById(StrtAddr + i);
                        coils[i] = checkBox.isChecked();
                    }
                    // Whatever length booleanToBytes1 returns becomes the byte count at req[12]
                    // and part of the length field.
                    data = DataType.booleanToBytes1(coils);
                } else {
                    functionCode = 0x10;
                    int[] registers = new int[Quantity];
                    for (int i = 0; i < Quantity; i++) {
                        EditText editText = findViewById(StrtAddr + i);
                        try {
                            // Integer.valueOf accepts a leading minus. The int is then packed by
                            // DataType.intsToBA with no range check here.
                            registers[i] = Integer.valueOf(editText.getText().toString());
                        } catch (NumberFormatException e) {
                            // An empty cell, a lone minus or a number past the int range sends 0.
                            registers[i] = 0;
                        }
                    }
                    data = DataType.intsToBA(registers);
                }
                // MBAP header (transaction id = function code, protocol 0, length = unit id,
                // function, address, quantity and byte count, plus the data), then the PDU.
                final byte[] req = new byte[13 + data.length];
                // req[0], req[2] and req[3] stay zero from array creation, so the transaction id
                // reads 00 0F or 00 10 and the protocol id 00 00.
                req[1] = functionCode;
                // The length field counts the bytes after it, big-endian. With 4 data bytes it is
                // 7 + 4 = 11 (00 0B), and req is 13 + 4 = 17 bytes long.
                req[4] = (byte) ((7 + data.length) >> 8);
                req[5] = (byte) (7 + data.length);
                // Only the low 8 bits of SlaveID fit the unit id byte.
                req[6] = (byte) SlaveID;
                req[7] = functionCode;
                // Start address and quantity go high byte first. Start 1 and quantity 2 give 00 01
                // 00 02.
                req[8] = (byte) (StrtAddr >> 8);
                req[9] = (byte) StrtAddr;
                req[10] = (byte) (Quantity >> 8);
                req[11] = (byte) Quantity;
                // The cast keeps only the low 8 bits of the data length.
                req[12] = (byte) data.length;
                System.arraycopy(data, 0, req, 13, data.length);
                // The hex is set on the UI thread before the send starts, so it shows even when
                // the socket write fails.
                textViewWriteHex.setText(DataType.getHex(req));
                // Android does not allow socket work on the main thread, so the write runs on its
                // own thread. req is final so that the thread can capture it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each Send opens a new SocketHelperTcp with the values read at creation.
                        new SocketHelperTcp(IpAddress, Port, req).writeToSocket();
                    }
                }).start();
            }
        });
    }

    /** A setting that is not a number shows a toast and gives its default, as the client does. */
    private int setting(SharedPreferences preferences, String key, String defaultValue, String name) {
        // Non-string values make getString throw ClassCastException, and non-digits throw
        // NumberFormatException. Both are RuntimeExceptions and land in the catch. For example,
        // Port "abc" toasts "Invalid port" and gives 502.
        try {
            return Integer.valueOf(preferences.getString(key, defaultValue));
        } catch (RuntimeException e) {
            Toast.makeText(getApplicationContext(), "Invalid " + name, Toast.LENGTH_LONG).show();
            // The default must itself parse; every caller passes a digit string.
            return Integer.valueOf(defaultValue);
        }
    }

    /**
     * Items 1 and 2 both open the client screen, and item 3 stays here. Item 4 opens settings and
     * item 5 the scanner. An unknown id returns false, which leaves the selection as it was.
     */
    private void setupBottomNavigation() {
        final BottomNavigationView mBottomNavigationView = findViewById(R.id.bottom_navigation);
        mBottomNavigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        mBottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_item_1:
                            case R.id.action_item_2:
                                startActivity(new Intent(WriteActivityTcp.this, MainActivityTcp.class));
                                return true;
                            case R.id.action_item_3:
                                BottomNavigationViewHelper.disableShiftMode(mBottomNavigationView);
                                return true;
                            case R.id.action_item_4:
                                Intent startSettingsActivity = new Intent(WriteActivityTcp.this, SettingsActivityTcp.class);
                                // Of the items, only the settings item sends an extra, naming this
                                // screen under "name".
                                startSettingsActivity.putExtra("name", "WriteActivityTcp");
                                startActivity(startSettingsActivity);
                                return true;
                            case R.id.action_item_5:
                                startActivity(new Intent(WriteActivityTcp.this, ScannerActivityTcp.class));
                                return true;
                        }
                        return false;
                    }
                });
    }
}
