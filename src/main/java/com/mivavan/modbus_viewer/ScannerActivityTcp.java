/*
 * Scans a Modbus TCP slave for readable data. From the chosen start address and count, it probes
 * one coil, input or register at a time for each ticked function code F01 to F04, then reports the
 * first address that answers and how far the answering range extends. The scan click reads the
 * form, builds the function list and starts a worker thread. That thread opens a socket, talks
 * through sendRequest and getResponse, and posts every view change back with runOnUiThread. The
 * fields start, FC, SA and LA are shared by the worker, the UI runnables and onPause, which can
 * copy the result into shared preferences.
 */
package com.mivavan.modbus_viewer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ScannerActivityTcp extends AppCompatActivity {

    /**
     * Set by the scan click and cleared when a scan finds a range, exhausts its function codes or
     * fails; the worker only scans while it is true, and a false value after the address loop
     * tells the worker a range was found.
     */
    private boolean start = false;
    private Button buttonScan;
    private EditText strtAddr, scanQuant;
    private CheckBox checkBoxF01, checkBoxF02, checkBoxF03, checkBoxF04;
    private CheckBox checkBoxDT1, checkBoxDT2, checkBoxDT3, checkBoxDT4;
    /**
     * Holds all eight data-type boxes with the four 16-bit ones first; UpdateChckBoxRunnable
     * relies on that order when it reveals indices 0 to 3, and this class only ever hides the
     * float boxes at 4 to 7.
     */
    private CheckBox [] checkBoxesDTArray;
    private TextView scanInfo;
    private ProgressBar progressBar;
    /**
     * Function codes to probe, in the order F01 to F04, rebuilt from the checkboxes on every scan
     * click.
     */
    private List<Byte> funArray;

    private Socket socket;
    private Thread threadScan;
    private String IpAddress;
    /**
     * counter counts the function codes whose whole address range got no acceptable reply;
     * startAddr and scanQntty are copied from the form on each click so the worker reads fixed
     * values.
     */
    private int Port, SlaveID, startAddr, scanQntty, counter;

    /**
     * Written by the worker and read later by UI runnables and onPause; both stay 0 until a scan
     * finds a range.
     */
    private int SA, LA;  // Start Address, Last Address of scanning.
    private byte FC;  // Function Code

    private SharedPreferences sharedPref;

    @SuppressLint({"HandlerLeak", "SetTextI18n"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner_tcp);

        setupBottomNavigation();
        // Selects this screen's own tab; the listener's action_item_5 branch starts no activity.
        findViewById(R.id.action_item_5).performClick();

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Every setting is stored as a string, so each is parsed and checked below, and a bad
        // value falls back to the same default used here and shows a toast.
        String strIp = sharedPref.getString("IP_Address", "127.0.0.1");
        String strPort = sharedPref.getString("Port", "502");
        String strID = sharedPref.getString("Function_ID", "1");
        String strTextSize = sharedPref.getString("Text_Size", "20");

        // --- IP Address check -----------------------------------
        int quad = 0;
        for (String str: strIp.split("\\.")) {
            if (str.length() < 1 || str.length() > 3) {
                break;
            } else {
                quad = quad + 1;
            }
        }
        if (quad == 4) {
            IpAddress = strIp;
        } else {
            IpAddress = "127.0.0.1";
            Toast.makeText(getApplicationContext(), "Invalid IP address", Toast.LENGTH_LONG).show();
        }

        // --- Port check -----------------------------------------
        try {
            // Integer.valueOf throws NumberFormatException, a RuntimeException, for empty or
            // non-numeric text.
            Port = Integer.valueOf(strPort);
        } catch (RuntimeException e) {
            Toast.makeText(getApplicationContext(), "Invalid port", Toast.LENGTH_LONG).show();
            Port = 502;
        }

        try {
            // Each request later casts SlaveID to a byte, so only its low 8 bits are sent.
            SlaveID = Integer.valueOf(strID);
        } catch (RuntimeException e) {
            Toast.makeText(getApplicationContext(), "Invalid slave ID", Toast.LENGTH_LONG).show();
            SlaveID = 1;
        }
        try {
            // The parsed value is discarded; this only proves that the later Integer.valueOf calls
            // on strTextSize cannot throw.
            Integer.valueOf(strTextSize);
        } catch (RuntimeException e) {
            Toast.makeText(getApplicationContext(), "Invalid text size", Toast.LENGTH_LONG).show();
            strTextSize = "20";
        }

        // ---------------------------------------------------------
        checkBoxF01 = findViewById(R.id.checkBoxScanF01);
        checkBoxF02 = findViewById(R.id.checkBoxScanF02);
        checkBoxF03 = findViewById(R.id.checkBoxScanF03);
        checkBoxF04 = findViewById(R.id.checkBoxScanF04);

        strtAddr = findViewById(R.id.editTextScanStrtAddr);
        scanQuant = findViewById(R.id.editTextScanQuant);

        scanInfo = findViewById(R.id.textViewScanInfo);
        buttonScan = findViewById(R.id.buttonScan);

        progressBar = findViewById(R.id.progressBarScan);

        ImageView imageViewBack = findViewById(R.id.imageViewExitScan);
        ImageView imageViewHome = findViewById(R.id.imageViewHomeScan);

        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imageViewHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ScannerActivityTcp.this, MainActivity.class);
                startActivity(intent);
            }
        });

        // Text_Size parses as an integer here, as it was checked above.
        scanInfo.setTextSize(Integer.valueOf(strTextSize));
        strtAddr.setTextSize(Integer.valueOf(strTextSize));
        scanQuant.setTextSize(Integer.valueOf(strTextSize));

        // Same defaults as the empty-field fallback in the scan click: start at address 1 and
        // probe 255 addresses.
        strtAddr.setText("1");
        scanQuant.setText("255");

        funArray = new ArrayList<Byte>();

        // All four codes start ticked, so a first scan probes F01, F02, F03 and F04 in that order.
        checkBoxF01.setChecked(true);
        checkBoxF02.setChecked(true);
        checkBoxF03.setChecked(true);
        checkBoxF04.setChecked(true);

        //---------------------------------------------------------
        checkBoxDT1 = findViewById(R.id.checkBoxScanUInt16AB);
        checkBoxDT2 = findViewById(R.id.checkBoxScanUInt16BA);
        checkBoxDT3 = findViewById(R.id.checkBoxScanInt16AB);
        checkBoxDT4 = findViewById(R.id.checkBoxScanInt16BA);

        CheckBox checkBoxDT5 = findViewById(R.id.checkBoxScanFloat32ABCD);
        CheckBox checkBoxDT6 = findViewById(R.id.checkBoxScanFloat32CDAB);
        CheckBox checkBoxDT7 = findViewById(R.id.checkBoxScanFloat32DCBA);
        CheckBox checkBoxDT8 = findViewById(R.id.checkBoxScanFloat32BADC);

        checkBoxesDTArray = new CheckBox [] {checkBoxDT1, checkBoxDT2, checkBoxDT3, checkBoxDT4,
                checkBoxDT5, checkBoxDT6, checkBoxDT7, checkBoxDT8};

        // The four 16-bit boxes act as a radio group: ticking one clears the other three, while
        // unticking leaves the rest alone, so at most one is checked when onPause saves Data_Type.
        checkBoxDT1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBoxDT1.isChecked()) {
                    checkBoxDT2.setChecked(false);
                    checkBoxDT3.setChecked(false);
                    checkBoxDT4.setChecked(false);
                }
            }
        });

        checkBoxDT2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBoxDT2.isChecked()) {
                    checkBoxDT1.setChecked(false);
                    checkBoxDT3.setChecked(false);
                    checkBoxDT4.setChecked(false);
                }
            }
        });

        checkBoxDT3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBoxDT3.isChecked()) {
                    checkBoxDT1.setChecked(false);
                    checkBoxDT2.setChecked(false);
                    checkBoxDT4.setChecked(false);
                }
            }
        });

        checkBoxDT4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBoxDT4.isChecked()) {
                    checkBoxDT1.setChecked(false);
                    checkBoxDT2.setChecked(false);
                    checkBoxDT3.setChecked(false);
                }
            }
        });

        // All data-type boxes start hidden and appear only after an F03 or F04 scan gets a
        // one-register reply.
        for (CheckBox chckb: checkBoxesDTArray) {
            chckb.setVisibility(View.GONE);
            chckb.setTextSize(Integer.valueOf(strTextSize));
        }

        buttonScan.setOnClickListener(scan);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Reads and normalises the form on the UI thread, locks the inputs with setEnable(false) and
     * starts a new worker; the worker re-enables them when it finishes or fails.
     */
    View.OnClickListener scan = new View.OnClickListener() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onClick(View v) {
            start = true;
            counter = 0;

            // Values from an earlier scan are hidden so they can't be taken for the new result.
            for (CheckBox chckb: checkBoxesDTArray) {
                chckb.setVisibility(View.GONE);
            }

            if (strtAddr.getText().toString().isEmpty()) {
                strtAddr.setText("1");
            }

            // An empty field was refilled with its default just above, so this parse does not see
            // empty text.
            startAddr = Integer.valueOf(strtAddr.getText().toString());

            if (scanQuant.getText().toString().isEmpty()) {
                scanQuant.setText("255");
            }

            scanQntty = Integer.valueOf(scanQuant.getText().toString());

            // Clamps the count and shows the clamped value; e.g. 1000 becomes 255, giving at most
            // 255 probes per function code in each direction.
            if (scanQntty > 255) {
                scanQntty = 255;
                scanQuant.setText("255");
            }

            setEnable(false);

            // Emptying the list first lets each tick below append its code once, in the order F01
            // to F04.
            funArray.clear();

            if (checkBoxF01.isChecked()) {
                funArray.add((byte) 1);
            } else {
                funArray.remove((Byte) (byte) 1);
            }

            if (checkBoxF02.isChecked()) {
                funArray.add((byte) 2);
            } else {
                funArray.remove((Byte) (byte) 2);
            }

            if (checkBoxF03.isChecked()) {
                funArray.add((byte) 3);
            } else {
                funArray.remove((Byte) (byte) 3);
            }

            if (checkBoxF04.isChecked()) {
                funArray.add((byte) 4);
            } else {
                funArray.remove((Byte) (byte) 4);
            }

            // With nothing ticked, the scan falls back to all four codes and ticks their boxes to
            // match.
            if (funArray.isEmpty()) {
                checkBoxF01.setChecked(true);
                checkBoxF02.setChecked(true);
                checkBoxF03.setChecked(true);
                checkBoxF04.setChecked(true);

                funArray.add((byte)1);
                funArray.add((byte)2);
                funArray.add((byte)3);
                funArray.add((byte)4);
            }

            // A fresh Thread per click, since a Java Thread cannot be started twice.
            threadScan = new Thread(startScan);

            if (!threadScan.isAlive()) {
                threadScan.start();
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Runs one scan and then ends: every exit path sets the interrupt flag, which stops the outer
     * while loop. Codes are searched in list order; the first answering address fixes FC and SA, a
     * backward search then fixes LA, and no further codes are probed.
     */
    Runnable startScan = new Runnable() {
        @Override
        public void run() {
            while (! Thread.currentThread().isInterrupted()) {
                if (start) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scanInfo.setText("");
                        }
                    });

                    // A new socket is used per scan. Connect and each getResponse wait at most
                    // 1000 ms; a probe that gets no answer in time ends the scan.
                    socket = new Socket();

                    try {
                        socket.connect(new InetSocketAddress(IpAddress, Port), 1_000);
                        socket.setSoTimeout(1_000);

                        for (byte functionID: funArray) {
                            byte [] response;

                            for (int i = 0; i < scanQntty; i++) {
                                // Modbus TCP request: transaction id 1, protocol id 0, length 6
                                // (unit id plus five PDU bytes), unit id, function code, 16-bit
                                // address high byte first, and quantity 1. Example: startAddr 300
                                // with i 0 sends address bytes 0x01 0x2C.
                                byte [] requestScan = new byte[] {0x00, 0x01, 0x00, 0x00, 0x00, 0x06,
                                        (byte) SlaveID, functionID, (byte) ((startAddr + i) >> 8), (byte) (startAddr + i), 0x00, 0x01};
                                sendRequest(socket, requestScan);
                                // getResponse returns null on end of stream or a failed read; the
                                // length check then throws, and the RuntimeException branch below
                                // reports it and ends the scan.
                                response = getResponse(socket);
                                // A normal reply to a one-item read is 10 bytes for F01/F02
                                // (7-byte header, function, byte count, one data byte) and 11 for
                                // F03/F04. An exception reply is 9 bytes (header, function with
                                // high bit set, code), so it falls outside 10..13 and the next
                                // address is tried.
                                if ((response.length >= 10) && (response.length <= 13)) {
                                    FC = functionID;
                                    SA = startAddr + i;
                                    // This runnable reads FC and SA when it runs on the UI thread,
                                    // not when it is posted.
                                    runOnUiThread(new Runnable() {
                                        @SuppressLint("SetTextI18n")
                                        @Override
                                        public void run() {
                                            scanInfo.setText("function available: F0" + Byte.toString(FC)
                                                    + "\nstart address: " + Integer.toString(SA) + "\n");

                                        }
                                    });

                                    // search backwards from the end of the range for the last answering address
                                    for (int n = 0; n < scanQntty; n++) {
                                        // Probes downward from the last address of the range; e.g.
                                        // startAddr 1 and scanQntty 255 try 255, 254 and so on.
                                        // The first answer sets LA, and the reported quantity
                                        // spans SA to LA whether or not every address between them
                                        // answers.
                                        byte [] requestScanLast = new byte[] {0x00, 0x01, 0x00, 0x00, 0x00, 0x06,
                                                (byte) SlaveID, functionID,
                                                (byte) ((scanQntty + startAddr - 1 - n) >> 8),
                                                (byte) (scanQntty + startAddr - 1 - n), 0x00, 0x01};
                                        sendRequest(socket, requestScanLast);
                                        byte [] responseLast = getResponse(socket);

                                        if ((responseLast.length >= 10) && (responseLast.length <= 13)) {
                                            LA = scanQntty + startAddr - n - 1;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    scanInfo.append("quantity: " + Integer.toString(LA - SA + 1)
                                                            + "\n\npossible data type\nfor address " + Integer.toString(SA) + ":");
                                                }
                                            });

                                            if ((functionID == 3) || (functionID == 4)) {
                                                // run() is called directly, so it executes on this
                                                // worker thread and posts its own view changes to
                                                // the UI thread. It gets the reply from SA, so the
                                                // values shown are those at SA.
                                                UpdateChckBoxRunnable updateChckBox = new UpdateChckBoxRunnable(response);
                                                new Thread(updateChckBox).run();
                                            }
                                            break;
                                        }
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setEnable(true);

                                        }
                                    });
                                    // Clearing start tells the check after this loop that a range
                                    // was found.
                                    start = false;
                                    break;
                                }
                            }
                            // Reached with start false once a range was found; the socket is
                            // closed and the worker stops.
                            if (! start) {
                                closeSocket();
                                Thread.currentThread().interrupt();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                                break;
                            }

                            // No address answered for this code. When the count reaches the list
                            // size, every code has been tried; with all four ticked, the message
                            // appears after the fourth.
                            counter ++;
                            if (counter == funArray.size()) {
                                start = false;
                                Thread.currentThread().interrupt();
                                runOnUiThread(new Runnable() {
                                    @SuppressLint("SetTextI18n")
                                    @Override
                                    public void run() {
                                        scanInfo.append("can't find available address\n");
                                        progressBar.setVisibility(View.GONE);
                                        setEnable(true);
                                    }
                                });
                                break;
                            }
                        }

                    } catch (IOException e) {
                        printIOException(e);

                    } catch (RuntimeException e) {
                        printRuntimeException(e);

                    } finally {
                        closeSocket();
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    };

    /**
     * Takes what a single read delivers, up to 1024 bytes, and returns a copy trimmed to that
     * length; the caller judges the reply by this length only. The read waits at most the 1000 ms
     * SoTimeout. A timeout arrives as an IOException, which is reported and makes this return
     * null, as does end of stream.
     */
    private byte[] getResponse(Socket socket) {
        byte [] response = null;

        if (socket != null) {
            try {
                InputStream in = socket.getInputStream();
                byte [] buffer = new byte [1024];
                int k = in.read(buffer);

                if (k != -1) {
                    response = new byte [k];
                    System.arraycopy(buffer, 0, response, 0, response.length);
                }

            } catch (IOException e) {
                printIOException(e);
            }
        }
        return response;
    }

    /**
     * Writes the whole frame and flushes it so it is sent before getResponse starts waiting; a
     * failed write is reported through printIOException, and the caller still goes on to read.
     */
    private void sendRequest(Socket socket, byte[] requestData) {
        if (socket != null) {
            try {
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.write(requestData);
                out.flush();

            } catch (IOException e) {
                printIOException(e);
            }
        }
    }

    /**
     * Called on the worker thread: clears start, then on the UI thread shows the error text,
     * unlocks the form, hides the progress bar and the data-type boxes. Last, it sets the calling
     * thread's interrupt flag, which ends the worker's outer loop.
     */
    private void printIOException(IOException e) {
        e.printStackTrace();
        start = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanInfo.setText(e.toString());
                setEnable(true);
                progressBar.setVisibility(View.GONE);

                for (CheckBox chckb: checkBoxesDTArray) {
                    chckb.setVisibility(View.GONE);
                }
            }
        });
        Thread.currentThread().interrupt();
    }

    /**
     * Same handling as printIOException for unchecked errors, e.g. the IllegalArgumentException
     * InetSocketAddress throws for a port outside 0 to 65535.
     */
    private void printRuntimeException(RuntimeException r) {
        r.printStackTrace();
        start = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanInfo.setText(r.toString());
                setEnable(true);
                progressBar.setVisibility(View.GONE);

                for (CheckBox chckb: checkBoxesDTArray) {
                    chckb.setVisibility(View.GONE);
                }
            }
        });
        Thread.currentThread().interrupt();
    }

    /**
     * Only the scan button and the two number fields are locked during a scan; the checkboxes stay
     * usable.
     */
    private void setEnable(boolean enable) {
        buttonScan.setEnabled(enable);

        strtAddr.setEnabled(enable);
        scanQuant.setEnabled(enable);
    }

    /**
     * Decodes the single register of an 11-byte F03/F04 reply, where bytes 9 and 10 hold the value
     * high byte first after the header, function code and byte count. Example: bytes 0xFF 0x38
     * give UInt16AB 65336, UInt16BA 14591, Int16AB -200 (response[9] is sign-extended before the
     * shift) and Int16BA 14591.
     */
    private class UpdateChckBoxRunnable implements Runnable {
        byte [] response;

        UpdateChckBoxRunnable (byte [] res) {
            this.response = res;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void run() {
            // Other accepted lengths, such as 13 bytes, leave the boxes hidden.
            if (response.length == 11) {
                 runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // for 16 bits only
                        checkBoxDT1.setText("UInt16AB: " + Integer.toString(((response[9] & 0xff) << 8) | (response[10] & 0xff)));
                        checkBoxDT2.setText("UInt16BA: " + Integer.toString(((response[10] & 0xff) << 8) | (response[9] & 0xff)));
                        checkBoxDT3.setText("Int16AB: " + Integer.toString((response[9] << 8) | (response[10] & 0xff)));
                        checkBoxDT4.setText("Int16BA: " + Integer.toString((response[10] << 8) | (response[9] & 0xff)));
                        for (int i = 0; i < 4; i++) {
                            checkBoxesDTArray[i].setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Items 1 and 2 both open MainActivityTcp, item 3 opens WriteActivityTcp, and item 4 opens
     * SettingsActivityTcp with the extra name set to ScannerActivityTcp; item 5 is this screen.
     * Returning true marks the item selected, and false leaves the selection unchanged.
     */
    private void setupBottomNavigation() {
        BottomNavigationView mBottomNavigationView = findViewById(R.id.bottom_navigation);
        mBottomNavigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        mBottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_item_1:
                        BottomNavigationViewHelper.disableShiftMode(mBottomNavigationView);
                        Intent intent1 = new Intent(ScannerActivityTcp.this, MainActivityTcp.class);
                        startActivity(intent1);
                        return true;
                    case R.id.action_item_2:
                        BottomNavigationViewHelper.disableShiftMode(mBottomNavigationView);
                        Intent intent = new Intent(ScannerActivityTcp.this, MainActivityTcp.class);
                        startActivity(intent);
                        return true;
                    case R.id.action_item_3:
                        BottomNavigationViewHelper.disableShiftMode(mBottomNavigationView);
                        Intent intent2 = new Intent(ScannerActivityTcp.this, WriteActivityTcp.class);
                        startActivity(intent2);
                        return true;
                    case R.id.action_item_4:
                        BottomNavigationViewHelper.disableShiftMode(mBottomNavigationView);
                        Intent intent3 = new Intent(ScannerActivityTcp.this, SettingsActivityTcp.class);
                        intent3.putExtra("name", "ScannerActivityTcp");
                        startActivity(intent3);
                        return true;
                    case R.id.action_item_5:
                        BottomNavigationViewHelper.disableShiftMode(mBottomNavigationView);
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Used by the worker and by onDestroy; closing an already closed Socket has no effect, so a
     * second call changes nothing.
     */
    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only when the Scanner_new_settings preference is true, copies the last scan result into the
     * Function, Start_Address, Quantity and Data_Type preferences. Before any range is found, FC,
     * SA and LA are 0: Function is left as stored, Start_Address is written as 0 and Quantity as 1
     * (0 - 0 + 1).
     */
    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences.Editor editor = sharedPref.edit();
        Boolean isNewSettings = sharedPref.getBoolean("Scanner_new_settings", false);

        if (isNewSettings) {
            switch (FC) {
                case 1:
                    editor.putString("Function", "F01 coil status (0x)");
                    break;
                case 2:
                    editor.putString("Function", "F02 input status (1x)");
                    break;
                case 3:
                    editor.putString("Function", "F03 holding registers (4x)");
                    break;
                case 4:
                    editor.putString("Function", "F04 input registers (3x)");
                    break;
                default:
                    break;
            }

            editor.putString("Start_Address", Integer.toString(SA));  // start address in decimal
            editor.putString("Quantity", Integer.toString(LA - SA + 1));  // quantity in decimal

            // Only the first ticked 16-bit box is saved; with none ticked, Data_Type keeps its
            // stored value.
            if (checkBoxDT1.isChecked()) {
                editor.putString("Data_Type", "UInt16AB");
            } else if (checkBoxDT2.isChecked()) {
                editor.putString("Data_Type", "UInt16BA");
            } else if (checkBoxDT3.isChecked()) {
                editor.putString("Data_Type", "Int16AB");
            } else if (checkBoxDT4.isChecked()) {
                editor.putString("Data_Type", "Int16BA");
            }

            // commit writes synchronously before onPause returns.
            editor.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the socket of a running scan makes its pending connect, read or write fail with
        // an IOException.
        closeSocket();
    }
}
