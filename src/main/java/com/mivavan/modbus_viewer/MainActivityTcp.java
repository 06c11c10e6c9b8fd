/*
 * Polls a Modbus TCP device on a background thread and shows the decoded values in a table, or as
 * a hex transcript that can open a decoder fragment. onCreate reads the default shared
 * preferences, falls back to a default with a Toast for each bad value, and builds the table
 * through TableHelper. Connect sets the start flag and launches startRead. Each cycle of startRead
 * opens a new socket, sends a 12-byte read request plus any pending write from the table, reads
 * one reply, checks for a Modbus exception, decodes the reply with DataType and posts a UI update.
 * The poll thread and the UI thread share the flags, counters, response and result fields, and
 * Disconnect ends the loop by clearing start.
 */
package com.mivavan.modbus_viewer;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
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
import java.text.MessageFormat;

/**
 * Acts as the click listener for both the Connect and Disconnect buttons, which onCreate binds to
 * this instance.
 */
public class MainActivityTcp extends AppCompatActivity implements View.OnClickListener {

    private TableLayout tableRead;
    private TextView txtReadHexInfo;
    private TextView showInfo;
    private TableHelper tableHelper;
    private ScrollView sv;

    private Button btnConnect;
    private Button btnDisconnect;

    /**
     * Built on the poll thread and read by the posted UI update, so each one holds the text of the
     * most recent cycle.
     */
    private String showRequest, showResponse;
    /**
     * Filled once in onCreate from preferences; each value has its own fallback when parsing
     * fails.
     */
    private int StrtAddr, Quantity, SlaveID, PollTime, Port, TextSize, ConnectTimeout, ResponseTimeout;
    /**
     * Decoded strings from DataType, overwritten only after a reply that is not an exception, so
     * the last good values stay in place after an error reply.
     */
    private String[] result;

    /**
     * errMdb marks a reply that is a Modbus exception or too short; errIO marks a connect, send or
     * read that threw.
     */
    private boolean errMdb = false;
    private boolean errIO = false;
    /**
     * True while the second navigation item (the hex view) is selected, which decides how the UI
     * update lays out the screen.
     */
    private boolean item2 = false;
    /**
     * Polling switch, written on the UI thread and checked by the poll loop at the start of each
     * pass.
     */
    private boolean start = false;
    /**
     * Computed once in onCreate; when true, each value spans two registers, so the request and the
     * table both use twice Quantity.
     */
    private boolean isFloatDataType;

    private String DataType_pref, function, Function_pref;
    private String IpAddress;
    /**
     * Grows by a request line and a response line on each good cycle shown in the hex view.
     */
    private String transactionInfo = "";
    private String exception;

    /**
     * Numbers the transcript lines, rising by one per request line and one per response line;
     * Connect resets it to zero.
     */
    int counter = 0;
    /**
     * errMdbCntr and txCntr are shown as "Tx=n: Err=m" in the info line.
     */
    private int errMdbCntr = 0;
    private int txCntr = 0;
    private int size;

    /**
     * Exact-length copy of the last reply, passed to the decoder fragment through the bundle.
     */
    private byte[] response;

    /**
     * A single Bundle shared by the decoder's arguments; the UI update adds the latest response
     * and counter to it.
     */
    private Bundle bundle;
    private HexDecoderFragment hexDecoder;
    /**
     * Replaced by a new socket on every poll cycle; closeSocket closes whichever socket is stored
     * here.
     */
    private Socket socket = null;
    private Thread threadPoll;
    /**
     * Holds 3 until the poll loop maps Function_pref.
     */
    private int Function = 3;
    /**
     * Sent as the transaction identifier in the request header, and always set to the same number
     * as the function code.
     */
    private int Transaction = 3;

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs after onCreate, so btnDisconnect is already bound here; only Connect is
        // visible until polling starts, and Disconnect stays while polling goes on.
        if (!start) {
            btnDisconnect.setVisibility(View.INVISIBLE);
        }
    }

    @SuppressLint("CutPasteId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tcp);
        setupBottomNavigation();

        // Get values from Settings
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Preferences are stored as strings; each one is parsed below, and a fixed default
        // replaces it if parsing fails.
        String ip_Address = preferences.getString("IP_Address", "127.0.0.1");
        String port = preferences.getString("Port", "502");
        String functionID = preferences.getString("Function_ID", "1");
        function = preferences.getString("Function", "F01 coil status (0x)");
        String startAddress = preferences.getString("Start_Address", "1");
        String quantity = preferences.getString("Quantity", "1");
        String dataType = preferences.getString("Data_Type", "UInt16AB");
        String pollTime = preferences.getString("Poll_Time", "500");
        String connectTime = preferences.getString("Connect_Time", "500");
        String responseTime = preferences.getString("Response_Time", "500");
        String textSize = preferences.getString("Text_Size", "20");

        // Method to test the IP address
        String[] ip_addr = ip_Address.split("\\.");
        int count = 0;
        for (String s : ip_addr) {
            if (s.length() < 1 || s.length() > 3) {
                break;
            }
            count++;
        }
        if (count == 4) {
            IpAddress = ip_Address;
        } else {
            IpAddress = "127.0.0.1";
            Toast.makeText(getApplicationContext(), "Invalid IP address", Toast.LENGTH_LONG).show();
        }
        try {
            // Integer.valueOf throws NumberFormatException, a RuntimeException, for text that is
            // not a number, which sends the value to its fallback.
            Port = Integer.valueOf(port);
        } catch (RuntimeException e) {
            Toast.makeText(getApplicationContext(), "Invalid port", Toast.LENGTH_LONG).show();
            Port = 502;
        }
        Function_pref = function;
        try {
            SlaveID = Integer.valueOf(functionID);
            // The unit ID is sent as a single request byte, so values above 255 are capped there.
            if (SlaveID > 255) {
                SlaveID = 255;
            }
        } catch (RuntimeException e) {
            Toast.makeText(getApplicationContext(), "Invalid slave ID", Toast.LENGTH_LONG).show();
            SlaveID = 1;
        }
        try {
            StrtAddr = Integer.valueOf(startAddress);
        } catch (RuntimeException e) {
            Toast.makeText(getApplicationContext(), "Invalid start address", Toast.LENGTH_LONG).show();
            StrtAddr = 1;
        }
        try {
            Quantity = Integer.valueOf(quantity);
            // The cap applies to the configured count; float types then request twice this, so 254
            // becomes 508 registers.
            if (Quantity > 254) {
                Quantity = 254;
            }
        } catch (RuntimeException e) {
            Toast.makeText(getApplicationContext(), "Invalid quantity", Toast.LENGTH_LONG).show();
            Quantity = 1;
        }
        DataType_pref = dataType;

        // Check for selected data types: float 4 bytes and Function 3,4
        isFloatDataType = (DataType_pref.equals("Float32ABCD")
                || DataType_pref.equals("Float32CDAB")
                || DataType_pref.equals("Float32DCBA")
                || DataType_pref.equals("Float32BADC"))
                && (Function_pref.startsWith("F03") || Function_pref.startsWith("F04"));
        try {
            PollTime = Integer.valueOf(pollTime);
        } catch (RuntimeException e) {
            Toast.makeText(getApplicationContext(), "Invalid poll time", Toast.LENGTH_LONG).show();
            PollTime = 500;
        }
        try {
            ConnectTimeout = Integer.valueOf(connectTime);
        } catch (RuntimeException e) {
            Toast.makeText(getApplicationContext(), "Invalid connect timeout", Toast.LENGTH_LONG).show();
            ConnectTimeout = 500;
        }
        try {
            ResponseTimeout = Integer.valueOf(responseTime);
        } catch (RuntimeException e) {
            Toast.makeText(getApplicationContext(), "Invalid response timeout", Toast.LENGTH_LONG).show();
            ResponseTimeout = 500;
        }
        try {
            TextSize = Integer.valueOf(textSize);
        } catch (RuntimeException e) {
            Toast.makeText(getApplicationContext(), "Invalid text size", Toast.LENGTH_LONG).show();
            TextSize = 20;
        }

        // Prepare text views and data
        sv = findViewById(R.id.ScrollViewRead);
        txtReadHexInfo = findViewById(R.id.txtReadHexInfo);
        txtReadHexInfo.setTextSize(TextSize);
        txtReadHexInfo.setClickable(false);
        tableRead = findViewById(R.id.tableLayoutRead);
        hexDecoder = new HexDecoderFragment();
        bundle = new Bundle();
        bundle.putInt("start_address", StrtAddr);
        bundle.putInt("text_size", TextSize);
        hexDecoder.setArguments(bundle);

        // The decoder opens only from the hex view, and only when the last cycle had no Modbus or
        // IO error.
        txtReadHexInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!errMdb && !errIO) {
                    // A decoder that is already open is not added again.
                    if (item2 == true && !hexDecoder.isAdded()) { // Check if item 2 is selected
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.add(R.id.fragment_frame, hexDecoder);
                        fragmentTransaction.commit();
                    }
                }
            }
        });

        btnConnect = findViewById(R.id.buttonConnect);
        btnDisconnect = findViewById(R.id.buttonDisconnect);
        btnConnect.setOnClickListener(this);
        btnDisconnect.setOnClickListener(this);

        // Clicking the first navigation item's view applies the table-view state when the screen
        // first appears.
        findViewById(R.id.action_item_1).performClick(); // Choose first item
        showInfo = findViewById(R.id.textViewReadInfo);
        showInfo.setText(MessageFormat.format("{0}", function)); // Show what function is chosen

        // Later the poll UI update finds each value cell with findViewById(StrtAddr + i) and
        // writes into it.
        tableHelper = new TableHelper(this, this);
        tableHelper.setStrtAddr(StrtAddr);

        if (isFloatDataType) {
            // Float types get twice Quantity rows, one per register; the UI update writes each
            // float into every second row.
            tableHelper.setQuantity(Quantity * 2);
        } else {
            tableHelper.setQuantity(Quantity);
        }
        tableHelper.setTextSize(TextSize);
        tableHelper.setSlaveID(SlaveID);
        tableHelper.setFunction_pref(Function_pref);
        tableHelper.tableRead(tableRead);

        ImageView returnBack = findViewById(R.id.imageViewExitMain);
        returnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing start lets the poll loop interrupt itself on its next pass, so the
                // thread stops after the activity finishes.
                start = false;
                finish();
            }
        });

        ImageView returnHome = findViewById(R.id.imageViewHomeMain);
        returnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the main screen and stops polling, but leaves this activity in place.
                Intent intent = new Intent(MainActivityTcp.this, MainActivity.class);
                startActivity(intent);
                start = false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, item 1 is clicked again, which returns to the table
        // view and removes the decoder fragment.
        super.onBackPressed();
        findViewById(R.id.action_item_1).performClick();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonConnect:
                btnConnect.setVisibility(View.INVISIBLE);
                btnDisconnect.setVisibility(View.VISIBLE);
                // Counters and errIO are cleared on every Connect, so Tx and Err count from zero
                // for each session.
                btnDisconnect.setTextColor(Color.parseColor("#1dff00"));
                start = true;
                // The counters reset before the poll thread of this Connect starts counting.
                errMdbCntr = 0;
                txCntr = 0;
                counter = 0;
                errIO = false;
                // A poll thread still alive from before Disconnect goes on polling, so no second
                // one is started.
                if (threadPoll == null || !threadPoll.isAlive()) {
                    threadPoll = new Thread(startRead);
                    threadPoll.start();
                }
                break;
            case R.id.buttonDisconnect:
                // Disconnect only clears start; a cycle already under way still finishes and posts
                // its UI update before the loop exits.
                btnConnect.setVisibility(View.VISIBLE);
                btnDisconnect.setVisibility(View.INVISIBLE);
                showInfo.setText(MessageFormat.format("{0}", function));
                start = false;
                break;
        }
    }

    /**
     * Items 1 and 2 switch between the table and the hex text in place, while items 3 to 5 open
     * other activities. Returning false for any other id leaves the selection unchanged.
     */
    private void setupBottomNavigation() {
        final BottomNavigationView mBottomNavigationView;
        mBottomNavigationView = findViewById(R.id.bottom_navigation);
        mBottomNavigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        mBottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_item_1:
                                // disableShiftMode is called again on every selection, not just
                                // once at setup.
                                BottomNavigationViewHelper.disableShiftMode(mBottomNavigationView);
                                item2 = false;
                                tableRead.setVisibility(View.VISIBLE);
                                txtReadHexInfo.setVisibility(View.GONE);
                                FragmentManager fragmentManager = getFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                // Leaving the hex view removes the decoder fragment so it is not
                                // left over the table.
                                fragmentTransaction.remove(hexDecoder).commit();
                                return true;
                            case R.id.action_item_2:
                                BottomNavigationViewHelper.disableShiftMode(mBottomNavigationView);
                                item2 = true;
                                tableRead.setVisibility(View.GONE);
                                txtReadHexInfo.setVisibility(View.VISIBLE);
                                return true;
                            case R.id.action_item_3:
                                BottomNavigationViewHelper.disableShiftMode(mBottomNavigationView);
                                Intent startWriteActivity = new Intent(MainActivityTcp.this, WriteActivityTcp.class);
                                startActivity(startWriteActivity);
                                return true;
                            case R.id.action_item_4:
                                BottomNavigationViewHelper.disableShiftMode(mBottomNavigationView);
                                Intent startSettingsActivity = new Intent(MainActivityTcp.this, SettingsActivityTcp.class);
                                startSettingsActivity.putExtra("name", "MainActivityTcp");
                                startActivity(startSettingsActivity);
                                return true;
                            case R.id.action_item_5:
                                BottomNavigationViewHelper.disableShiftMode(mBottomNavigationView);
                                Intent startScannerActivity = new Intent(MainActivityTcp.this, ScannerActivityTcp.class);
                                startActivity(startScannerActivity);
                                return true;
                        }
                        return false;
                    }
                });
    }

    /**
     * Runs one Modbus transaction per pass for as long as start is true, sleeping PollTime
     * milliseconds between passes.
     */
    private Runnable startRead = new Runnable() {
        @Override
        public void run() {
            // Reset error flags
            errMdb = false;
            errIO = false;
            // The loop ends only through the self-interrupt in the else branch below.
            while (!Thread.currentThread().isInterrupted()) {
                if (start) {
                    // Select Modbus function
                    switch (Function_pref) {
                        case "F01 coil status (0x)":
                            Function = 1;
                            Transaction = 1;
                            break;
                        case "F02 input status (1x)":
                            Function = 2;
                            Transaction = 2;
                            break;
                        case "F03 holding registers (4x)":
                            Function = 3;
                            Transaction = 3;
                            break;
                        case "F04 input registers (3x)":
                            Function = 4;
                            Transaction = 4;
                            break;
                        default:
                            break;
                    }
                    // The request is an MBAP header followed by a read PDU, with every field
                    // big-endian. Bytes 0-1 hold the transaction ID, bytes 2-3 the protocol ID 0,
                    // and bytes 4-5 a length of 6 covering the unit ID and the five PDU bytes. For
                    // F03 with slave 1, start 1 and quantity 2, the request is 00 03 00 00 00 06
                    // 01 03 00 01 00 02. The start address is sent exactly as configured.
                    byte[] req = new byte[12]; // Store the transmit command
                    req[0] = (byte) (Transaction >> 8);
                    req[1] = (byte) Transaction;
                    req[2] = 0;
                    req[3] = 0;
                    req[4] = 0;
                    req[5] = 6;
                    req[6] = (byte) SlaveID;
                    req[7] = (byte) Function;
                    req[8] = (byte) (StrtAddr >> 8);
                    req[9] = (byte) StrtAddr;

                    // Check for data types Float32ABCD, Float32CDAB, Float32DCBA, Float32BADC and Function 3, 4
                    if ((DataType_pref.equals("Float32ABCD")
                            || DataType_pref.equals("Float32CDAB")
                            || DataType_pref.equals("Float32DCBA")
                            || DataType_pref.equals("Float32BADC"))
                            && (Function == 3 || Function == 4)) {
                        // Each float takes two registers, so a quantity of 2 requests 4 registers
                        // (bytes 00 04).
                        req[10] = (byte) ((Quantity * 2) >> 8);
                        req[11] = (byte) (Quantity * 2);
                    } else {
                        req[10] = (byte) (Quantity >> 8);
                        req[11] = (byte) Quantity;
                    }
                    DataType dt = new DataType();
                    try {
                        // Connect waits up to ConnectTimeout ms. The socket timeout makes read
                        // throw SocketTimeoutException, an IOException, after ResponseTimeout ms
                        // without data, which leads to the IO error path.
                        socket = new Socket();
                        socket.connect(new InetSocketAddress(IpAddress, Port), ConnectTimeout);
                        socket.setSoTimeout(ResponseTimeout);
                        DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
                        dos.write(req); // write data into server
                        txCntr++;
                        // The post-increment puts the current counter on the request line and then
                        // advances it for the response line.
                        showRequest = counter++ + "-Tx: " + DataType.getHex(req);

                        // Write pending request from the table
                        if (tableHelper.getSend()) {
                            dos.write(tableHelper.getReqWrite());
                            showRequest = counter + "-Tx: " + DataType.getHex(tableHelper.getReqWrite());
                            tableHelper.setSend(false);
                        }
                        dos.flush();

                        // Read response from server/slave
                        InputStream is = socket.getInputStream();
                        byte[] b = new byte[1_024];
                        // A single read returns up to 1024 bytes, or -1 when the peer closes
                        // without sending any. On -1, decoding is skipped and the flags and result
                        // from before stay as they were.
                        size = is.read(b);
                        if (size != -1) {
                            response = new byte[size];
                            System.arraycopy(b, 0, response, 0, response.length);
                            showResponse = counter++ + "-Rx: " + DataType.getHex(response);
                            // Check for Modbus exceptions
                            if (response.length < 9) {
                                exception = "Unknown exception.";
                                errMdb = true;
                                errMdbCntr++;
                            } else if (response[7] == -128 && response.length == 9) {
                                exception = "Unknown exception.";
                                errMdb = true;
                                errMdbCntr++;
                            } else if (response[7] == -127 || response[7] == -126
                                    || response[7] == -125 || response[7] == -124) {
                                errMdb = true;
                                errMdbCntr++;
                                switch (response[8]) {
                                    case 1:
                                        exception = "Illegal function.";
                                        break;
                                    case 2:
                                        exception = "Illegal data address.";
                                        break;
                                    case 3:
                                        exception = "Illegal data value.";
                                        break;
                                    case 4:
                                        exception = "Slave Device Failure.";
                                        break;
                                    case 5:
                                        exception = "Acknowledge.";
                                        break;
                                    case 6:
                                        exception = "Slave device busy.";
                                        break;
                                    case 7:
                                        exception = "Negative acknowledge.";
                                        break;
                                    case 8:
                                        exception = "Memory parity error.";
                                        break;
                                    case 10:
                                        exception = "Gateway path unavailable.";
                                        break;
                                    case 11:
                                        exception = "Gateway target device failed to respond.";
                                        break;
                                }
                            } else {
                                // A normal reply clears errMdb, so one exception does not block
                                // later cycles; only errMdbCntr keeps the count.
                                errMdb = false;
                            }
                            // Define values obtained from device
                            // Boolean type
                            if (Function == 1 || Function == 2) {
                                if (!errMdb) {
                                    result = dt.readBool(response);
                                }
                            // Register type
                            } else if (Function == 3 || Function == 4) {
                                if (!errMdb) {
                                    switch (DataType_pref) {
                                        case "Binary": result = dt.readBit(response); break; // Binary data type
                                        case "UInt16AB": result = dt.readUnSignInt16AB(response); break; // UInt16AB data type
                                        case "UInt16BA": result = dt.readUnSignInt16BA(response); break; // UInt16BA data type
                                        case "Int16AB": result = dt.readSignInt16AB(response); break; // Int16AB data type
                                        case "Int16BA": result = dt.readSignInt16BA(response); break; // Int16BA data type
                                        case "Float32ABCD": result = dt.readSignFloat32ABCD(response); break; // Float 4 bytes
                                        case "Float32CDAB": result = dt.readSignFloat32CDAB(response); break; // Float 4 bytes
                                        case "Float32DCBA": result = dt.readSignFloat32DCBA(response); break; // Float 4 bytes
                                        case "Float32BADC": result = dt.readSignFloat32BADC(response); break; // Float 4 bytes
                                    }
                                }
                            }
                        }
                    } catch (IOException | RuntimeException e) {
                        e.printStackTrace();
                        errIO = true; // Spot exception
                        exception = e.toString();
                        start = false; // Stop flow
                    } finally {
                        closeSocket();
                    }
                    // The posted update reads the shared fields when it runs on the UI thread, so
                    // it shows whatever the poll thread last wrote.
                    runOnUiThread(new Runnable() {
                        @SuppressLint("DefaultLocale")
                        @Override
                        public void run() {
                            try {
                                // Detect Modbus exception
                                if (errMdb) {
                                    txtReadHexInfo.setClickable(false);
                                    txtReadHexInfo.setText(String.format("%s\n%s\n%s", showRequest, showResponse, exception));
                                    // The first three characters of the function label, such as
                                    // "F03", complete a line like "Tx=12: Err=1: F03".
                                    showInfo.setText(String.format("Tx=%s: Err=%s: %s", String.valueOf(txCntr), String.valueOf(errMdbCntr), function.substring(0, 3)));
                                } else if (errIO) { // Detect IO transaction exception
                                    txtReadHexInfo.setClickable(false);
                                    tableRead.setVisibility(View.GONE);
                                    txtReadHexInfo.setVisibility(View.VISIBLE);
                                    txtReadHexInfo.setText(exception);
                                    // start is already false at this point; clicking Disconnect
                                    // restores the buttons and the info text.
                                    btnDisconnect.performClick();
                                } else if (!errMdb && !errIO && item2) { // View hex to decode selected
                                    txtReadHexInfo.setClickable(true);
                                    // The decoder gets the raw reply and the current counter
                                    // through the shared bundle before it can be opened.
                                    bundle.putByteArray("response", response);
                                    bundle.putInt("counter", counter);
                                    hexDecoder.setArguments(bundle);
                                    showInfo.setText(MessageFormat.format("{0}", function));
                                    tableRead.setVisibility(View.GONE);
                                    txtReadHexInfo.setVisibility(View.VISIBLE);
                                    // Each good cycle adds the request and response lines to the
                                    // transcript, and the view then scrolls to the newest line.
                                    transactionInfo += showRequest + "\n" + showResponse + "\n";
                                    txtReadHexInfo.setText(transactionInfo);
                                    sv.fullScroll(View.FOCUS_DOWN);
                                } else if (!errMdb && !errIO && !item2) { // View table to read selected
                                    txtReadHexInfo.setVisibility(View.GONE);
                                    tableRead.setVisibility(View.VISIBLE);
                                    // result is null only until the first successful decode.
                                    if (result == null) { // Stop polling when no data was decoded
                                        btnDisconnect.performClick();
                                    }
                                    showInfo.setText(String.format("Tx=%s: Err=%s: %s", String.valueOf(txCntr), String.valueOf(errMdbCntr), function.substring(0, 3)));
                                    // Assign data to texts in table
                                    // Boolean type
                                    if (Function == 1 || Function == 2) {
                                        // One cell per coil or input, with ids from StrtAddr to
                                        // StrtAddr + Quantity - 1.
                                        for (int i = 0; i < Quantity; i++) {
                                            TextView temp = findViewById(StrtAddr + i);
                                            temp.setText(result[i]);
                                        }
                                    // Register type
                                    } else if (Function == 3 || Function == 4) {
                                        if (isFloatDataType == true) {
                                            // Float j goes into cell StrtAddr + 2j; with start 1
                                            // and three floats, the cells are 1, 3 and 5.
                                            for (int i = 0, j = 0; i < result.length * 2 && j < result.length; i += 2, j++) {
                                                TextView temp = findViewById(StrtAddr + i);
                                                temp.setText(result[j]);
                                            }
                                        } else {
                                            for (int i = 0; i < result.length; i++) {
                                                TextView temp = findViewById(StrtAddr + i);
                                                temp.setText(result[i]);
                                            }
                                        }
                                    }
                                }
                            } catch (UnknownError | RuntimeException e) {
                                // Any failure while filling the screen, such as a cell id with no
                                // view, stops polling through Disconnect.
                                btnDisconnect.performClick(); // Stop button
                            }
                        }
                    });

                    // Take care about delay on polling time
                    try {
                        // The sleep runs after every cycle, whatever its outcome. Catching
                        // InterruptedException clears the interrupt status, so the loop keeps
                        // running.
                        Thread.sleep(PollTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The self-interrupt ends the loop after this pass, so the next Connect sees a
                    // dead thread and starts a new one.
                    Thread.currentThread().interrupt();
                    closeSocket();
                }
            }
        }
    };

    // Close socket if one was opened
    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the socket from the UI thread makes a read blocked on it throw, which ends that
        // cycle, and the cleared start flag then ends the loop.
        start = false;
        closeSocket();
    }
}
