/*
 * Runs a Modbus TCP server that answers read requests for coils, discrete inputs, holding
 * registers or input registers from an editable on-screen table, or answers every request with a
 * fixed hex reply. onCreate reads the settings, builds the table and records its first address,
 * its size and the served function. The start button launches a background thread that accepts one
 * client per pass, reads one request, rebuilds the reply from the table's current values and then
 * closes the connection. The UI thread and the server thread share the settings fields, the server
 * and client sockets, the start flag, the info flag and the log text. closeAll stops the loop by
 * clearing start and closing both sockets.
 */
package com.mivavan.modbus_viewer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.Enumeration;

public class ServerActivityTcp extends AppCompatActivity {

    /**
     * Filled once in onCreate from the preferences. StrtAddrServ is the table's first address and
     * also the view id of its first cell. QuantityServ is the number of table rows.
     */
    private int Function, StrtAddrServ, QuantityServ, Port, SlaveID, TextSize;
    /**
     * Parsed by the server thread from each 12-byte request. getTmpBool and getTmpInt then use
     * them to cut the requested slice out of the table snapshot.
     */
    int QuantityClient, StrtAddrClient;
    /**
     * show accumulates every logged request and reply for the whole time the activity lives.
     * remoteDevInfo holds the last client's address and port, and port keeps the raw port text for
     * display.
     */
    private String show = "", function, remoteDevInfo = " ", port = " ";
    /**
     * Snapshots of the table filled by readTable. Index 0 holds the value at address StrtAddrServ,
     * so address a sits at index a - StrtAddrServ.
     */
    boolean[] boolServ;
    int[] intsServ;
    private byte byteFuncServ, byteStrtServ, byteQnttServ, byteIdServ;
    /**
     * start must be true before the server thread runs, or its loop returns at the next pass. info
     * puts the server into log mode, where requests get no Modbus handling and are only recorded.
     */
    private boolean start = false, info = false;
    /**
     * MBAP header reused for exception replies: protocol id 0 and a length of 3 for unit id,
     * function and exception code. Bytes 0 and 1 are overwritten with each request's transaction
     * id.
     */
    private byte[] exception_6_bytes = new byte[6];

    private Button btnStart, btnStop;
    private TextView textViewServerInfo, textViewServerIP, textViewRemoteIP;
    private ScrollView sv;
    private EditText editTextMyResp;
    private TableLayout tableLayout;

    /**
     * Kept as fields so that closeAll, on the UI thread, can close them and end a blocking accept
     * or read on the server thread.
     */
    ServerSocket server; //Локальный сервер
    Socket socket; //Подключенный пользователь
    private Thread socketServerThread;

    @Override
    protected void onStart() {
        // Only the start button shows until a server is running.
        super.onStart();
        btnStop.setVisibility(View.GONE);
    }

    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the screen from the saved settings. Every numeric setting that fails to parse
        // falls back to a default and shows a toast.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_tcp);
        setupBottomNavigation();

        editTextMyResp = findViewById(R.id.editTextMyResp);
        textViewServerInfo = findViewById(R.id.textViewServerInfo);
        textViewServerIP = findViewById(R.id.textViewServerIP);
        textViewRemoteIP = findViewById(R.id.textViewRemoteIP);
        TextView head = findViewById(R.id.textViewServerHead);
        TextView enterResp = findViewById(R.id.textViewEnterResp);
        sv = findViewById(R.id.scrollViewServer);
        tableLayout = findViewById(R.id.tablelayoutServer);
        btnStart = findViewById(R.id.buttonServerStart);
        btnStop = findViewById(R.id.buttonServerStop);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        port = preferences.getString("Port", "502");
        String slaveID = preferences.getString("Function_ID", "1");
        function = preferences.getString("Function_server", "F01 Coil Status (0x)");
        String startAddress = preferences.getString("Start_Address_server", "1");
        String quantity = preferences.getString("Quantity_server", "1");
        // Integer.valueOf throws NumberFormatException, a RuntimeException, on non-numeric text,
        // so "abc" here gives size 20.
        try {
            TextSize = Integer.valueOf(preferences.getString("Text_Size", "20"));
        } catch (RuntimeException e) {
            Toast.makeText(getApplicationContext(), "Invalid text size", Toast.LENGTH_LONG).show();
            TextSize = 20;
        }
        textViewServerInfo.setTextSize(TextSize);
        editTextMyResp.setTextSize(TextSize);
        textViewRemoteIP.setTextSize(TextSize);
        textViewServerIP.setTextSize(TextSize);

        try {
            // An unparsable port such as "50a" falls back to 502, and the server thread later
            // binds to this value.
            Port = Integer.valueOf(port);
        } catch (RuntimeException e) {
            Toast.makeText(getApplicationContext(), "Invalid port", Toast.LENGTH_LONG).show();
            Port = 502;
        }
        try {
            SlaveID = Integer.valueOf(slaveID);
        } catch (RuntimeException e) {
            Toast.makeText(getApplicationContext(), "Invalid slave ID", Toast.LENGTH_LONG).show();
            SlaveID = 1;
        }
        try {
            StrtAddrServ = Integer.valueOf(startAddress);

        } catch (RuntimeException e) {
            Toast.makeText(getApplicationContext(), "Invalid start address", Toast.LENGTH_LONG).show();
            StrtAddrServ = 1;
        }
        try {
            // A quantity of 300 becomes 254, which caps the number of table rows and the size of
            // the snapshot arrays.
            QuantityServ = Integer.valueOf(quantity);
            if (QuantityServ > 254) {
                QuantityServ = 254;
            }
        } catch (RuntimeException e) {
            Toast.makeText(getApplicationContext(), "Invalid quantity", Toast.LENGTH_LONG).show();
            QuantityServ = 1;
        }

        head.setText(MessageFormat.format("ID = {0}; {1}", slaveID, function));
        // "My response" mode replaces the table with the log view and the hex reply field.
        if (function.equals("My response")) {
            editTextMyResp.setVisibility(View.VISIBLE);
            head.setText(function);
            tableLayout.setVisibility(View.GONE);
            textViewServerInfo.setVisibility(View.VISIBLE);

        } else {
            editTextMyResp.setVisibility(View.GONE);
        }

        // The table builders must give each cell the view id of its address, because the loops
        // below and readTable find the cells with findViewById(address).
        TableHelper tableHelper = new TableHelper(this, this);
        switch (function) {
            case "F01 Coil Status (0x)":
            case "F02 Input Status (1x)":
                tableHelper.tableBool(tableLayout, StrtAddrServ, QuantityServ, TextSize);
                // Starts every coil label at false and lets OnOffF01F02 relabel the boxes on each
                // click.
                for (int i = StrtAddrServ; i < QuantityServ + StrtAddrServ; i++) {
                    CheckBox checkBox = findViewById(i);
                    checkBox.setText(getResources().getString(R.string.False));
                    checkBox.setOnClickListener(OnOffF01F02);
                }
                editTextMyResp.setVisibility(View.GONE);
                enterResp.setVisibility(View.GONE);

                break;
            case "F03 Holding Register (4x)":
            case "F04 Input Register (3x)":
                tableHelper.tableReg(tableLayout, StrtAddrServ, QuantityServ, TextSize);
                editTextMyResp.setVisibility(View.GONE);
                enterResp.setVisibility(View.GONE);

                break;
            case "My response":
                editTextMyResp.setVisibility(View.VISIBLE);
                enterResp.setVisibility(View.VISIBLE);
                head.setText(function);
                tableLayout.setVisibility(View.GONE);
                textViewServerInfo.setVisibility(View.VISIBLE);
                break;
        }

        // One listener serves both buttons and switches on the view id.
        btnStart.setOnClickListener(startStop);
        btnStop.setOnClickListener(startStop);
        textViewServerIP.setText(getIpAddress());
        //Функция сервера (F01, F02, F03, F04)
        byteIdServ = (byte) SlaveID;
        // Sized after QuantityServ is capped, so their length always matches the number of rows in
        // the table.
        boolServ = new boolean[QuantityServ];
        intsServ = new int[QuantityServ];

        // Sets byteFuncServ and takes an initial snapshot before any request arrives. For "My
        // response" neither is touched.
        readTable();
        byteStrtServ = (byte) StrtAddrServ;
        byteQnttServ = (byte) QuantityServ;

        // Default transaction id 0x0001 until the first valid request overwrites it.
        exception_6_bytes[0] = 0; //MBAP transaction Identifier
        exception_6_bytes[1] = 1;
        exception_6_bytes[2] = 0; //MBAP protocol Identifier
        exception_6_bytes[3] = 0;
        exception_6_bytes[4] = 0; //MBAP length field
        exception_6_bytes[5] = 3;
    }

    /**
     * Takes the served function and the table's current values; onCreate and each Modbus request
     * call it.
     */
    private void readTable() {
        // Any function text outside the four cases leaves byteFuncServ and the arrays unchanged.
        switch (function) {
            case "F01 Coil Status (0x)":
                byteFuncServ = 1;
                // i walks the cell ids and j walks the array. With StrtAddrServ 5 and QuantityServ
                // 3, cells 5, 6 and 7 fill indexes 0, 1 and 2.
                for (int i = StrtAddrServ, j = 0; i < QuantityServ + StrtAddrServ & j < QuantityServ; i++, j++) {
                    CheckBox checkBox = findViewById(i);
                    boolServ[j] = checkBox.isChecked();
                }
                break;
            case "F02 Input Status (1x)":
                byteFuncServ = 2;
                for (int i = StrtAddrServ, j = 0; i < QuantityServ + StrtAddrServ & j < QuantityServ; i++, j++) {
                    CheckBox checkBox = findViewById(i);
                    boolServ[j] = checkBox.isChecked();
                }
                break;
            case "F03 Holding Register (4x)":
                byteFuncServ = 3;
                for (int i = StrtAddrServ, j = 0; i < QuantityServ + StrtAddrServ & j < QuantityServ; i++, j++) {
                    EditText editText = findViewById(i);
                    try {
                        // The cell text is parsed as a signed int. How it becomes register bytes
                        // is left to DataType.intsToBA.
                        intsServ[j] = Integer.valueOf(editText.getText().toString());
                    } catch (NumberFormatException e) {
                        // An empty cell, a lone minus or a number past the int range serves 0.
                        intsServ[j] = 0;
                    }
                }
                break;
            case "F04 Input Register (3x)":
                byteFuncServ = 4;
                for (int i = StrtAddrServ, j = 0; i < QuantityServ + StrtAddrServ & j < QuantityServ; i++, j++) {
                    EditText editText = findViewById(i);
                    try {
                        intsServ[j] = Integer.valueOf(editText.getText().toString());
                    } catch (NumberFormatException e) {
                        // An empty cell, a lone minus or a number past the int range serves 0.
                        intsServ[j] = 0;
                    }
                }
                break;
        }
    }

    private byte[] getTmpBool() {
        // Copies QuantityClient values starting at the client's offset into the snapshot. With the
        // table at 1..10 and a request for 4 coils from 3, boolServ[2..5] is copied. The request
        // checks must hold first, or arraycopy throws.
        boolean[] tmpBool = new boolean[QuantityClient];
        System.arraycopy(boolServ, StrtAddrClient - StrtAddrServ, tmpBool, 0, QuantityClient);
        // The bit packing into bytes is left to DataType.booleanToBytes1, and its output length
        // becomes the reply's byte count.
        return (DataType.booleanToBytes1(tmpBool));
    }

    private byte[] getTmpInt() {
        // Uses the same slicing as getTmpBool, applied to the register snapshot.
        int[] tmpInt = new int[QuantityClient];
        System.arraycopy(intsServ, StrtAddrClient - StrtAddrServ, tmpInt, 0, QuantityClient);
        return (DataType.intsToBA(tmpInt));
    }

    /**
     * Builds a 9-byte Modbus exception frame: the 6-byte MBAP header, then the unit id, the
     * function code with its high bit set, and the exception code. For example, req 3 and ecx 2
     * give ... 0x83, 0x02.
     */
    private byte[] getException(byte req, byte ecx) {
        byte[] response = new byte[9];
        byte[] exception_3_byte = new byte[3];
        exception_3_byte[0] = (byte) SlaveID;
        // Callers pass only a function code that already matched byteFuncServ, which readTable
        // sets to 1 through 4.
        switch (req) {
            case 1:
                exception_3_byte[1] = (byte) 0x81;
                break;
            case 2:
                exception_3_byte[1] = (byte) 0x82;
                break;
            case 3:
                exception_3_byte[1] = (byte) 0x83;
                break;
            case 4:
                exception_3_byte[1] = (byte) 0x84;
                break;
        }
        exception_3_byte[2] = ecx;
        // Copies the header after its transaction id was updated from the current request, so the
        // exception echoes that id.
        System.arraycopy(exception_6_bytes, 0, response, 0, exception_6_bytes.length);
        System.arraycopy(exception_3_byte, 0, response, exception_6_bytes.length, exception_3_byte.length);

        return (response);
    }

    View.OnClickListener OnOffF01F02 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Relabels every box, not just the clicked one, so each label follows its box's
            // checked state.
            for (int i = StrtAddrServ; i < QuantityServ + StrtAddrServ; i++) {
                CheckBox checkBox = findViewById(i);
                if (checkBox.isChecked()) {
                    checkBox.setText(getResources().getString(R.string.True));
                } else {
                    checkBox.setText(getResources().getString(R.string.False));
                }
            }
        }
    };

    View.OnClickListener startStop = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttonServerStart:
                    //Запустить cервер
                    start = true;
                    // A fresh Thread is created on each click, so isAlive is false and the start
                    // always happens.
                    socketServerThread = new Thread(new SocketServerThread()); // запускаем сервер в дополнительном потоке
                    if (!socketServerThread.isAlive()) {
                        socketServerThread.start();
                    }
                    textViewServerIP.setText(getIpAddress());
                    btnStop.setVisibility(View.VISIBLE);
                    btnStart.setVisibility(View.GONE);
                    btnStop.setTextColor(Color.parseColor("#1dff00"));
                    tableLayout.setVisibility(View.VISIBLE);
                    textViewServerInfo.setVisibility(View.GONE);
                    textViewServerInfo.setText(" ");
                    break;
                case R.id.buttonServerStop:
                    //Зкрываем сервер, сокет, поток соединения
                    closeAll();
                    btnStop.setVisibility(View.GONE);
                    btnStart.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    private void setupBottomNavigation() {
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        // Reads the bottom navigation defined in the layout. Items 1, 3 and 4 open other
        // activities, and item 2 switches this screen into log mode.
        BottomNavigationViewHelper.disableShiftMode(bottomNavigationView);

        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_item_1:
                                Intent intentMain = new Intent(ServerActivityTcp.this, MainActivityTcp.class);
                                startActivity(intentMain);
                                return true;

                            case R.id.action_item_2:
                                tableLayout.setVisibility(View.GONE);
                                textViewServerInfo.setVisibility(View.VISIBLE);
                                // From now on, requests skip Modbus parsing, are answered with the
                                // fixed 0x80 frame and are written to the log.
                                info = true;
                                return true;

                            case R.id.action_item_3:
                                Intent intentWrite = new Intent(ServerActivityTcp.this, WriteActivityTcp.class);
                                startActivity(intentWrite);
                                return true;

                            case R.id.action_item_4:
                                Intent intentSettings = new Intent(ServerActivityTcp.this, SettingsActivityTcp.class);
                                intentSettings.putExtra("name", "ServerActivityTcp");
                                startActivity(intentSettings);
                                return true;

                        }
                        return false;
                    }
                });

    }

    /**
     * Runs the accept, read, reply and close cycle until start is cleared or an IOException ends
     * it. It touches views only through post or runOnUiThread.
     */
    private class SocketServerThread extends Thread {

        /**
         * count numbers the log lines. Each logged exchange adds two, so the lines read 1-Rx,
         * 2-Tx, 3-Rx and so on.
         */
        String showResponse = "", showRequest = "";
        int count = 0, size;
        byte[] response, request;

        //работа с сервером
        @Override
        public void run() {
            try {
                while (true) { //Постоянно проверяем установлено ли подключение с клиентом
                    // The port is bound again on every pass because the previous server socket is
                    // closed right after accept.
                    server = new ServerSocket(Port); //Сервер
                    // After closeAll, the next pass sees start false and returns. The freshly
                    // bound socket stays in the field where closeAll can reach it.
                    if (!start) {
                        socketServerThread.interrupt();
                        return;
                    }
                    // Blocks until a client connects. If closeAll closes the server socket, accept
                    // throws SocketException, which the catch below handles.
                    socket = server.accept();
                    // Each pass serves one client; the next pass opens the port again.
                    server.close();
                    remoteDevInfo = socket.getInetAddress() + ": " + socket.getPort();
                    textViewRemoteIP.post(new Runnable() {
                        @Override
                        public void run() {
                            // InetAddress.toString writes "host/address". When no host name is
                            // known that begins with "/", which substring(1) drops.
                            textViewRemoteIP.setText(remoteDevInfo.substring(1));
                        }
                    });

                    InputStream inputStream = socket.getInputStream(); // Получаем запрос от клиента
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream()); // Отправляем ответ клиенту
                    byte[] inbuff = new byte[1024];
                    // Only one read per connection. size is whatever arrived in that read, up to
                    // 1024 bytes, or -1 if the peer closed.
                    size = inputStream.read(inbuff);

                    if (size != -1) {
                        request = new byte[size];
                        System.arraycopy(inbuff, 0, request, 0, request.length);

                        // Requests are logged only in log mode or in "My response" mode.
                        if (info || function.equals("My response")) {
                            count++;
                            showRequest = ("\n" + Integer.toString(count) + "-Rx: " + DataType.getHex(request) + "\n");
                        }

                        //проверка полученных данных от клиента(MODBUS TCP)
                        if (size == 12 & !function.equals("My response") & !info) {
                            // Bytes 8 and 9 give the start address and bytes 10 and 11 give the
                            // quantity. For example, 00 0A gives 10.
                            StrtAddrClient = ((request[8] << 8) | (request[9] & 0xFF)); //Адрес клиента
                            QuantityClient = ((request[10] << 8) | (request[11] & 0xFF)); //Количество клиента
                            // The reply carries the request's transaction id and the table's
                            // values as they are now.
                            exception_6_bytes[0] = request[0];
                            exception_6_bytes[1] = request[1];
                            // Takes the snapshot on this thread just before the reply is built, so
                            // the reply shows the cells as they are at this moment.
                            readTable();

                            // Checks run in this order: unit id, then function code, then address
                            // range, then quantity. The first failure picks the reply.
                            if (byteIdServ == request[6]) { //проверка номера устройства MODBUS TCP
                                //проверка кода функции
                                if (byteFuncServ == request[7]) {
                                    //проверка адреса клиента
                                    if (StrtAddrClient >= StrtAddrServ & StrtAddrClient <= StrtAddrServ + QuantityServ) {
                                        //проверка количества регистров клиента
                                        if (QuantityClient >= 0 & StrtAddrClient + QuantityClient <= StrtAddrServ + QuantityServ) {
                                            switch (function) {
                                                case "F01 Coil Status (0x)": //Функция 01 (0x)
                                                    // Header for a read-coils reply. The length field is
                                                    // the data byte count plus 3 for unit id, function
                                                    // and byte count, so 1 data byte gives 4.
                                                    byte[] byteTmpArrCoil = new byte[]{
                                                            request[0], request[1], //MBAP transaction Identifier
                                                            (byte) 0x00, (byte) 0x00, //MBAP protocol Identifier
                                                            (byte) 0x00, (byte) (getTmpBool().length + 3), //MBAP length field
                                                            (byte) SlaveID, //Server ID
                                                            (byte) 0x01, //Function code
                                                            (byte) getTmpBool().length //Byte count [n]
                                                    }; //Data bytes [1-n]
                                                    // getTmpBool is rebuilt on each call, and each call
                                                    // gives the same bytes because the snapshot does not
                                                    // change in between.
                                                    response = new byte[byteTmpArrCoil.length + getTmpBool().length];
                                                    System.arraycopy(byteTmpArrCoil, 0, response, 0, byteTmpArrCoil.length);
                                                    System.arraycopy(getTmpBool(), 0, response, byteTmpArrCoil.length, getTmpBool().length);
                                                    break;
                                                case "F02 Input Status (1x)": //Функция 02(1x)
                                                    byte[] byteTmpArrInput = new byte[]{
                                                            request[0], request[1],
                                                            (byte) 0x00, (byte) 0x00,
                                                            (byte) 0x00, (byte) (getTmpBool().length + 3),
                                                            (byte) SlaveID,
                                                            (byte) 0x02,
                                                            (byte) getTmpBool().length
                                                    };
                                                    response = new byte[byteTmpArrInput.length + getTmpBool().length];
                                                    System.arraycopy(byteTmpArrInput, 0, response, 0, byteTmpArrInput.length);
                                                    System.arraycopy(getTmpBool(), 0, response, byteTmpArrInput.length, getTmpBool().length);
                                                    break;
                                                case "F03 Holding Register (4x)": //Функция 03(4x)
                                                    // The length field takes both bytes here, because
                                                    // register data may run past 255 bytes. For example,
                                                    // 4 data bytes give a length of 7.
                                                    byte[] byteTmpArrHire4x = new byte[]{
                                                            request[0], request[1],
                                                            (byte) 0x00, (byte) 0x00,
                                                            (byte) ((getTmpInt().length + 3) >> 8), (byte) (getTmpInt().length + 3),
                                                            (byte) SlaveID,
                                                            (byte) 0x03,
                                                            (byte) getTmpInt().length
                                                    };
                                                    response = new byte[byteTmpArrHire4x.length + getTmpInt().length];
                                                    System.arraycopy(byteTmpArrHire4x, 0, response, 0, byteTmpArrHire4x.length);
                                                    System.arraycopy(getTmpInt(), 0, response, byteTmpArrHire4x.length, getTmpInt().length);
                                                    break;

                                                case "F04 Input Register (3x)": //Функция 04(3x)
                                                    byte[] byteTmpArrHire3x = new byte[]{
                                                            request[0], request[1],
                                                            (byte) 0x00, (byte) 0x00,
                                                            (byte) ((getTmpInt().length + 3) >> 8), (byte) (getTmpInt().length + 3),
                                                            (byte) SlaveID,
                                                            (byte) 0x04,
                                                            (byte) getTmpInt().length
                                                    };
                                                    response = new byte[byteTmpArrHire3x.length + getTmpInt().length];
                                                    System.arraycopy(byteTmpArrHire3x, 0, response, 0, byteTmpArrHire3x.length);
                                                    System.arraycopy(getTmpInt(), 0, response, byteTmpArrHire3x.length, getTmpInt().length);
                                                    break;
                                            }
                                        } else response = getException(request[7], (byte) 2);
                                    } else response = getException(request[7], (byte) 2);
                                }
                                else response = new byte[]{request[0], request[1], 0x00, 0x00, 0x00, 0x02, (byte) SlaveID, (byte) 0x80};
                            }
                            else {
                                // A wrong unit id with the served function gets exception code 7.
                                // A wrong unit id with any other function gets the bare 0x80 frame
                                // with length 2.
                                if (byteFuncServ == request[7]) response = getException(request[7], (byte) 7);
                                else response = new byte[]{request[0], request[1], 0x00, 0x00, 0x00, 0x02, (byte) SlaveID, (byte) 0x80};
                            }
                        } else if (function.equals("My response")) {
                            // In this mode every request of any size gets the hex typed in the
                            // field.
                            String mResponse = editTextMyResp.getText().toString();
                            if (mResponse.isEmpty()) {
                                // An empty field makes the server echo the request back unchanged.
                                response = request;
                            } else {
                                if (mResponse.indexOf(' ') >= 0) {
                                    mResponse = mResponse.replace(" ", "");
                                }
                                // Spaces are removed first, so "01 03 00" and "010300" give the
                                // same bytes. The parsing itself is left to DataType.hexToByte.
                                response = DataType.hexToByte(mResponse);
                            }
                        } else
                            response = new byte[]{0x00, 0x01, 0x00, 0x00, 0x00, 0x02, (byte) SlaveID, (byte) 0x80};
                    } //закрываем условие == -1
                    else {
                        // The client closed without a request, so there is nothing to answer.
                        socket.close();
                        // Goes straight to the next pass, which binds the port again for a new
                        // client.
                        continue;
                    }
                    // The connection is closed after one reply, so a client that sends several
                    // requests on one connection gets only the first one answered.
                    out.write(response);
                    out.flush();
                    socket.close();

                    if (info || function.equals("My response")) {
                        count++;
                        // The reply log takes the next count number and is appended to show
                        // together with the request line.
                        showResponse = (Integer.toString(count) + "-Tx: " + DataType.getHex(response) + "\n");
                        show += showRequest + showResponse;
                    }
                    // The log view shows all of show, not just this exchange.
                    textViewServerInfo.post(new Runnable() {
                        @Override
                        public void run() {
                            textViewServerInfo.setText(show);
                        }
                    });
                } //закрываем while(true)
            } catch (IOException e) {
                // Any IOException ends the loop: a failed bind, an accept ended by closeAll, or an
                // error while reading or writing.
                e.printStackTrace();
                // Closes the client's socket too, and stops the loop as the buttons below show.
                closeAll();
                ServerActivityTcp.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnStart.setVisibility(View.VISIBLE);
                        btnStop.setVisibility(View.GONE);
                        tableLayout.setVisibility(View.GONE);
                        textViewServerInfo.setVisibility(View.VISIBLE);
                        textViewServerInfo.setText(e.toString());
                    }
                });
                // The exact text of a refused bind gets a hint to try another port. This post runs
                // after the runOnUiThread above, so its text is the one left on screen.
                if (e.toString().equals("java.net.BindException: Permission denied")){
                    textViewServerInfo.post(new Runnable() {
                        @Override
                        public void run() {
                            textViewServerInfo.setText(String.format("%s.\nTry another port(4444).", e.toString()));
                        }
                    });
                }
                else {
                    textViewServerInfo.post(new Runnable() {
                        @Override
                        public void run() {
                            textViewServerInfo.setText(e.toString());
                        }
                    });
                }
            }
       }
    } //закрываем Thread

    /**
     * Called from the stop button, from the server thread's error handler and from onDestroy. Each
     * step is guarded for null, so it can run before any server has started.
     */
    private void closeAll() {
        if (socketServerThread != null) {
            socketServerThread.interrupt();
            // start is cleared only when a thread exists, and that is what ends the loop at its
            // next pass.
            start = false;
        }
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans every interface address and keeps the last site-local one. Site-local covers the
     * private IPv4 ranges 10/8, 172.16/12 and 192.168/16.
     */
    private String getIpAddress() {
        String ip = "no wifi connection";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress.isSiteLocalAddress()) {
                        // The raw port text is appended as shown to the user, even when it failed
                        // to parse and 502 was used.
                        ip = inetAddress.getHostAddress() + ": " + port;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
            // On failure the exception text is shown in place of an address.
            ip = e.toString();
        }
        return ip;
    }

    /**
     * Builds one row per address from StartAddr on. Each row has a number label and a checkbox
     * whose view id equals the address, the scheme readTable relies on.
     */
    private void tableF01F02(TableLayout TabLay, int StartAddr, int Quantity) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        TabLay.setStretchAllColumns(true);
        TabLay.setShrinkAllColumns(true);

        TabLay.bringToFront();
        for (int i = StartAddr; i < StartAddr + Quantity; i++) {
            TableRow tableRow = new TableRow(this);
            tableRow.setLayoutParams(params);

            TextView textViewNumber = new TextView(this);
            textViewNumber.setBackground(getDrawable(R.drawable.shape_cell_pos));
            // 40 is in sp and is converted to pixels so that cells scale with the user's font
            // setting.
            textViewNumber.setHeight(DataType.spToPx(40, this));
            textViewNumber.setTextColor(Color.parseColor("#000000"));
            textViewNumber.setText(String.format(getString(R.string.Count), i));
            textViewNumber.setGravity(Gravity.CENTER);
            textViewNumber.setPadding(2, 2, 2, 2);
            textViewNumber.setTextSize(TextSize);


            CheckBox checkBox = new CheckBox(this);
            // The address used as the view id must not clash with other ids in this layout.
            checkBox.setId(i);
            checkBox.setHeight(DataType.spToPx(40, this));
            checkBox.setWidth(DataType.spToPx(200, this));
            checkBox.setBackground(getDrawable(R.drawable.shape_cell));
            checkBox.setGravity(Gravity.CENTER);
            checkBox.setPadding(0, 2, 2, 2);
            checkBox.setTextSize(TextSize);
            checkBox.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

            tableRow.addView(textViewNumber);
            tableRow.addView(checkBox);
            TabLay.addView(tableRow);
        }
    }

    /**
     * Builds the same rows as tableF01F02 but with numeric fields, so register values can be typed
     * in.
     */
    private void tableF03F04(TableLayout TabLay, int StartAddr, int Quantity) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        TabLay.setStretchAllColumns(true);
        TabLay.setShrinkAllColumns(true);

        TabLay.bringToFront();
        for (int i = StartAddr; i < StartAddr + Quantity; i++) {
            TableRow tableRow = new TableRow(this);
            tableRow.setLayoutParams(params);

            TextView textViewNumber = new TextView(this);
            textViewNumber.setBackground(getDrawable(R.drawable.shape_cell_pos));
            textViewNumber.setHeight(DataType.spToPx(40, this));
            textViewNumber.setTextColor(Color.parseColor("#000000"));
            textViewNumber.setText(String.format(getString(R.string.Count), i));
            textViewNumber.setGravity(Gravity.CENTER);
            textViewNumber.setPadding(2, 2, 2, 2);
            textViewNumber.setTextSize(TextSize);
            EditText editText = new EditText(this);
            editText.setId(i);
            // Signed numbers are allowed, matching the Integer.valueOf parse in readTable.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setBackground(getDrawable(R.drawable.shape_cell));
            editText.setGravity(Gravity.CENTER);
            editText.setPadding(2, 2, 2, 2);
            editText.setTextSize(TextSize);
            editText.setHeight(DataType.spToPx(40, this));
            editText.setWidth(DataType.spToPx(200, this));

            tableRow.addView(textViewNumber);
            tableRow.addView(editText);

            TabLay.addView(tableRow);
        }
    }

    @Override
    public void onBackPressed() {
        // Opens the main screen after the default back handling runs.
        super.onBackPressed();
        Intent intent = new Intent(ServerActivityTcp.this, MainActivityTcp.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Releases the port and any client connection when the activity goes away.
        super.onDestroy();
        closeAll();
    }
}
