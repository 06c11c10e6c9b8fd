/*
 * A USB terminal screen. onCreate binds the views, reads the text size and log settings, and loads
 * three saved messages (slots A, B, C). Connect picks a device and asks for permission; the
 * permission receiver stores the device and calls endpoints(), which finds a bulk interface and
 * opens the connection held in the shared fields device, usbInterface, usbDeviceConnection and
 * permission. Send parses the hex, shows its CRC and passes the bytes to write(), which sets up
 * the line and does a bulk transfer, while the repeat thread clicks Send on a timer. Detach and
 * onDestroy both tear down through closeConnection().
 */
package com.mivavan.modbus_viewer.Serial;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.mivavan.modbus_viewer.MainActivity;
import com.mivavan.modbus_viewer.R;

import java.util.HashMap;

import static com.mivavan.modbus_viewer.DataType.getHex;
import static com.mivavan.modbus_viewer.DataType.hexToByte;
import static com.mivavan.modbus_viewer.Serial.SettingsActivitySerial.KEY_PREF_LOGS;
import static com.mivavan.modbus_viewer.Serial.SettingsActivitySerial.KEY_PREF_TEXT_SIZE;
import static com.mivavan.modbus_viewer.Serial.ToastMaker.showToast;

/**
 * Raw hex terminal over USB. It sends the typed bytes, optionally followed by the Modbus CRC,
 * through a CH34x line setup for the CH34x chips' maker (vendor id 0x1A86), else a PL2303 one.
 * It can also resend them on a timer.
 */
public class MainActivitySerial extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds the last interface endpoints() found with both a bulk IN and a bulk OUT endpoint; it
     * is null until then, and write() does nothing while it is null.
     */
    private UsbInterface usbInterface;
    private UsbManager mUsbManager;
    private UsbDevice device;
    /**
     * Opened by endpoints() only when permission is held; closed and cleared by closeConnection().
     */
    private UsbDeviceConnection usbDeviceConnection;
    private EditText hex;
    private TextView lgView;
    private ScrollView sv;
    /**
     * Built each time Connect finds a device; onDestroy takes its being non-null as the sign that
     * both receivers were registered.
     */
    private PendingIntent mPermissionIntent;
    /**
     * The permission PendingIntent broadcasts this action, and mUsbReceiverPermission filters on
     * it.
     */
    private static final String ACTION_USB_PERMISSION = "com.mivavan.USB_PERMISSION";
    private SharedPreferences sharedPref;
    /**
     * When set, extra device, interface and endpoint details go to the log.
     */
    private boolean logs;
    private EditText timeRepeat;
    private TextView textViewCrc;
    /**
     * Set together with usbInterface in endpoints(); write() sends through endpointOut.
     */
    private UsbEndpoint endpointIn = null, endpointOut = null;
    private ImageView connected;
    private Button btnSend;
    private CheckBox checkBoxAddCrc;
    private CheckBox checkBoxTimeRepeat;
    /**
     * Result of hasPermission at the last endpoints() call; while it is false, write() asks for
     * permission again instead of sending.
     */
    private boolean permission;
    /**
     * One instance is reused for every send, and its two bytes hold the result of the latest
     * getCRC call.
     */
    private CRC crc;
    /**
     * The repeat loop last started, kept so that ticking the box again while it is alive starts no
     * second one.
     */
    private Thread repeatThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_serial);

        // Home starts MainActivity as a new screen rather than finishing this one.
        ImageView imageViewHome = findViewById(R.id.imageViewMainSerialHome);
        imageViewHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivitySerial.this, MainActivity.class);
                startActivity(intent);
            }
        });

        ImageView imageViewExit = findViewById(R.id.imageViewMainSerialExit);
        imageViewExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The text size (default "24") and the log flag are read once, when the screen is created.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String textSize = sharedPref.getString(KEY_PREF_TEXT_SIZE, "24");
        logs = sharedPref.getBoolean(KEY_PREF_LOGS, false);

        Button buttonSett = findViewById(R.id.buttonSettSerial);
        lgView = findViewById(R.id.textViewLogsSerial);
        Button buttonConnect = findViewById(R.id.buttonConnectSerial);
        btnSend = findViewById(R.id.buttonSendSerial);
        hex = findViewById(R.id.editTextMsgSerial);
        sv = findViewById(R.id.scrollViewSerial);
        connected = findViewById(R.id.imageViewSerialConnected);
        checkBoxAddCrc = findViewById(R.id.checkBoxSerialAddCrc);
        checkBoxTimeRepeat = findViewById(R.id.checkBoxSerialRepeat);
        timeRepeat = findViewById(R.id.editTextSerialTimeRepeat);
        textViewCrc = findViewById(R.id.textViewSerialCrc);
        RadioGroup radioGroupABC = findViewById(R.id.radioGroupSerialABC);
        Button buttonSerialSaveABC = findViewById(R.id.buttonSerialSaveABC);

        // The connected icon stays hidden until a permission broadcast grants access to a device.
        connected.setVisibility(View.GONE);

        // The text size is stored as a string; a non-numeric value falls back to the default.
        try {
            Integer.valueOf(textSize);
        } catch (NumberFormatException e) {
            showToast(getApplicationContext(), "Invalid text size");
            textSize = "24";
        }
        // TextView.setTextSize with a plain number uses scaled pixels, so "24" gives 24sp on all
        // four views.
        hex.setTextSize(Integer.valueOf(textSize));
        lgView.setTextSize(Integer.valueOf(textSize));
        timeRepeat.setTextSize(Integer.valueOf(textSize));
        textViewCrc.setTextSize(Integer.valueOf(textSize));

        // Both boxes share one listener, which acts only on the repeat box; the CRC box is just
        // read when Send is pressed.
        checkBoxAddCrc.setOnClickListener(checkBox);
        checkBoxTimeRepeat.setOnClickListener(checkBox);

        radioGroupABC.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Picking a slot replaces the message with the text saved under hex_A, hex_B or
                // hex_C, or with an empty string if that slot was never saved.
                switch (checkedId) {
                    case R.id.radioButtonSerialA:
                        hex.setText(sharedPref.getString("hex_A", ""));
                        break;
                    case R.id.radioButtonSerialB:
                        hex.setText(sharedPref.getString("hex_B", ""));
                        break;
                    case R.id.radioButtonSerialC:
                        hex.setText(sharedPref.getString("hex_C", ""));
                        break;
                }
            }
        });

        RadioButton radioButtonA = findViewById(R.id.radioButtonSerialA);
        RadioButton radioButtonB = findViewById(R.id.radioButtonSerialB);
        RadioButton radioButtonC = findViewById(R.id.radioButtonSerialC);
        buttonSerialSaveABC.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onClick(View view) {
                // Stores the current message under the checked slot; with no slot checked, commit
                // writes nothing new. commit is synchronous, so the value is stored before the
                // click returns.
                SharedPreferences.Editor editor = sharedPref.edit();

                if (radioButtonA.isChecked()) {
                    editor.putString("hex_A", hex.getText().toString());
                } else if (radioButtonB.isChecked()) {
                    editor.putString("hex_B", hex.getText().toString());
                } else if (radioButtonC.isChecked()) {
                    editor.putString("hex_C", hex.getText().toString());
                }

                editor.commit();
            }
        });

        // Only hex digits can be typed, so messages hold no spaces or separators.
        hex.setKeyListener(DigitsKeyListener.getInstance("ABCDEFabcdef0123456789"));
        // The screen opens with slot A's saved message.
        hex.setText(sharedPref.getString("hex_A", ""));
        // setRawInputType changes the keyboard type without replacing the hex key listener set
        // above.
        hex.setRawInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

        buttonConnect.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        buttonSett.setOnClickListener(this);

        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        crc = new CRC();
    }

    View.OnClickListener checkBox = new View.OnClickListener() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Runs on both ticking and unticking the repeat box; a loop is started only when
                // the box ends up ticked.
                case R.id.checkBoxSerialRepeat:
                    // The interval is in milliseconds. It is 2000 when the field is empty or not a
                    // valid int, including a number too large such as "99999999999". Values below
                    // 100 are raised: "50" is rewritten as "100" and then read back as 100. An
                    // empty field is refilled with the default text, but the interval stays 2000.
                    int timeTmp = 2000;

                    try {
                        if (!timeRepeat.getText().toString().isEmpty()) {
                            if (Integer.valueOf(timeRepeat.getText().toString()) < 100) {
                                timeRepeat.setText("100");
                            }
                            timeTmp = Integer.valueOf(timeRepeat.getText().toString());
                        } else {
                            timeRepeat.setText(R.string.time_repeat_default);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        showToast(getApplicationContext(), "Invalid number");
                        timeRepeat.setText(R.string.time_repeat_default);
                    }
                    // A final copy, so the anonymous Runnable can capture the interval.
                    final int time = timeTmp;

                    // Each click builds a new thread, but it is started only by the check below.
                    Thread messagesThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Each pass waits the interval, posts a Send click, then decides
                            // whether to go on.
                            while (!Thread.currentThread().isInterrupted()) {
                                try {
                                    // An interrupt during the sleep is caught here, which clears
                                    // the interrupt flag, so the pass still runs the checks below.
                                    Thread.sleep(time);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // performClick must run on the UI thread because it touches views.
                                // A box unticked during the wait sends nothing more.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (checkBoxTimeRepeat.isChecked()) {
                                            btnSend.performClick();
                                        }
                                    }
                                });
                                // The loop goes on while the box is ticked and the message field
                                // is not empty. Otherwise it sets its own interrupt flag, so the
                                // while test ends it after this pass, and it unticks the box.
                                if (checkBoxTimeRepeat.isChecked() && !hex.getText().toString().isEmpty()) {
                                    continue;
                                }
                                Thread.currentThread().interrupt();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkBoxTimeRepeat.setChecked(false);
                                    }
                                });
                            }
                        }
                    });

                    // A loop still running from before the box was unticked goes on, so no second
                    // one is started.
                    if (checkBoxTimeRepeat.isChecked() && (repeatThread == null || !repeatThread.isAlive())) {
                        repeatThread = messagesThread;
                        repeatThread.start();
                    }
                    break;
            }
        }
    };

    @SuppressLint({"SetTextI18n", "ApplySharedPref"})
    @Override
    public void onClick(View view) {
        // One handler serves Settings, Send and Connect, told apart by view id.
        switch (view.getId()) {
            case R.id.buttonSettSerial:
                Intent intent = new Intent(MainActivitySerial.this, SettingsActivitySerial.class);
                startActivity(intent);
                break;
            case R.id.buttonSendSerial:
                String message = hex.getText().toString();

                if (message.isEmpty()) {
                    showToast(this, "enter message");
                } else {
                    try {
                        // Any exception from parsing or from write() lands in the catch below and
                        // shows a toast.
                        byte[] dataTmp = hexToByte(message);
                        // The CRC is computed and shown on every send, even with no device or with
                        // the CRC box unticked.
                        crc.getCRC(dataTmp, dataTmp.length);

                        // Shown low byte first, the order in which it is appended to the frame.
                        textViewCrc.setText(getHex(new byte[]{crc.getB1(), crc.getB2()}));

                        // With no device the message is only parsed and its CRC shown; nothing is
                        // written.
                        if (device != null) {
                            if (!checkBoxAddCrc.isChecked()) {//если не добавляем CRC
                                write(dataTmp);
                            } else {
                                // The frame is the data followed by the CRC low byte, then the
                                // high byte; three data bytes give a five-byte frame with the CRC
                                // at indexes 3 and 4.
                                byte c[] = new byte[dataTmp.length + 2];
                                System.arraycopy(dataTmp, 0, c, 0, dataTmp.length);

                                System.arraycopy(new byte[]{crc.getB1(), crc.getB2()}, 0, c, dataTmp.length, 2);

                                write(c);
                            }
                        }
                        // Scrolls the log to its end so the newest lines are visible.
                        sv.fullScroll(View.FOCUS_DOWN);
                    } catch (Exception e) {
                        showToast(this, "Something went wrong");
                    }
                }
                break;

            case R.id.buttonConnectSerial:
                // Clears the log before a new connection attempt.
                lgView.setText("");

                UsbDevice deviceTmp = null;

                // The loop keeps the last device the map yields. HashMap order is not defined, so
                // with several devices attached, which one is used is not fixed.
                HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
                for (UsbDevice d : deviceList.values())
                    deviceTmp = d;

                if (deviceTmp != null) {
                    // The permission answer comes back as a broadcast carrying
                    // ACTION_USB_PERMISSION.
                    mPermissionIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
                    IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);

                    // The receiver is registered before the request is made, so the answer is
                    // caught.
                    registerReceiver(mUsbReceiverPermission, intentFilter);
                    mUsbManager.requestPermission(deviceTmp, mPermissionIntent);

                    // Detach events are listened for from the first Connect on.
                    registerReceiver(mUsbReceiverDetached, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
                } else {
                    lgView.setText("> can't find device");
                }
                break;
        }
    }

    @SuppressLint("SetTextI18n")
    private BroadcastReceiver mUsbReceiverPermission = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks on the receiver object while the shared device field is set and used.
                synchronized (this) {
                    // The device field is set from the broadcast whether or not permission was
                    // granted.
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // A missing grant extra counts as denied.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            if (logs) {
                                lgView.append("> permission was accepted \n" +
                                        "deviceName: " + device.getDeviceName() + "\n" +
                                        "vendorId: " + device.getVendorId() + "\n" +
                                        "productId: " + device.getProductId() + "\n" +
                                        "interfaceCount: " + device.getInterfaceCount() + "\n");
                            }
                            lgView.append("> device was found\n");

                            connected.setVisibility(View.VISIBLE);

                            // The interface search and connection open run only after a grant that
                            // carries a device.
                            endpoints();
                        }
                    } else {
                        lgView.append("> can't get permission\n" + device);
                    }
                }
            }
        }
    };

    private BroadcastReceiver mUsbReceiverDetached = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // This local device shadows the field and is not compared with it, so any detached
                // device with the extra closes the current connection.
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    closeConnection();
                    lgView.append("> device is detached\n");

                    connected.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Scans every interface and skips those with fewer than two endpoints. Inside each one, the
     * last bulk OUT and last bulk IN endpoints are kept, and an interface holding both replaces
     * any found before, so the last such interface wins. It then checks permission and either
     * opens and claims the interface or asks for permission again.
     */
    private void endpoints() {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint epIn = null, epOut = null;

            int epCount = usbInterface.getEndpointCount();
            if (epCount < 2)
                continue;

            for (int j = 0; j < epCount; j++) {
                if (usbInterface.getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (usbInterface.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_OUT) {
                        epOut = usbInterface.getEndpoint(j);
                    } else if (usbInterface.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
                        epIn = usbInterface.getEndpoint(j);
                    }
                }
            }

            if (epIn != null && epOut != null) {
                this.usbInterface = usbInterface;
                endpointIn = epIn;
                endpointOut = epOut;
            }
        }

        // With no qualifying interface the connection is left unopened and the log says so.
        if (this.usbInterface == null) {
            lgView.append("> can't find interface\n");
        } else {
            if (logs) {
                lgView.append("\n\n/usbInterface found: \n" + usbInterface.toString() + "\n\n" +
                        "endpoint OUT: " + endpointOut.toString() + "\n\n" +
                        "endpoint IN: " + endpointIn.toString() + "\n");
            }

            permission = mUsbManager.hasPermission(device);
            if (permission) {
                // claimInterface with force true has Android detach any kernel driver from the
                // interface first.
                usbDeviceConnection = mUsbManager.openDevice(device);
                usbDeviceConnection.claimInterface(usbInterface, true);
            } else {
                mUsbManager.requestPermission(device, mPermissionIntent);
                lgView.append("> can't get permission\n");
                if (logs) {
                    lgView.append(permission + "");
                }
            }
        }
    }

    /**
     * Sends only when an interface was found, permission is held and a connection is open. A
     * missing interface or connection sends nothing and logs nothing; missing permission asks for
     * it again.
     */
    private void write(byte[] message) {
        if (usbInterface != null) {
            if (permission) {
                if (usbDeviceConnection != null) {
                    // The line is set up again before every write; PL2303 reads its settings from
                    // preferences, so changes in Settings apply on the next send. A failure is
                    // logged, but the bulk write is still attempted.
                    boolean encodeFailed = device.getVendorId() == 0x1A86
                            ? new CH34x(this).initControlTransfer(usbDeviceConnection)
                            : new PL2303(this).initControlTransfer(usbDeviceConnection);
                    if (encodeFailed) {
                        lgView.append("> can't initialize transaction configuration\ncontrolTransfer < 0\n");
                        checkBoxTimeRepeat.setChecked(false);
                    }

                    // Bulk write on the OUT endpoint with a 500 ms timeout; a negative result
                    // means failure, otherwise it is the byte count.
                    int resultDataTransfer = usbDeviceConnection.bulkTransfer(endpointOut, message, message.length, 500);

                    // Any failure unticks the repeat box, which stops the repeat loop at its next
                    // check.
                    if (resultDataTransfer < 0) {
                        lgView.append("can't write data to device\n");
                        checkBoxTimeRepeat.setChecked(false);
                    } else {
                        // The log shows exactly the bytes sent, CRC included when it was appended.
                        lgView.append("> to device:\n" + getHex(message) + "\n");
                    }
                }
            } else {
                mUsbManager.requestPermission(device, mPermissionIntent);
                lgView.append("> can't get permission\n");
            }
        }
    }

    /**
     * Unticking the repeat box first stops the repeat loop, and clicks it has already posted do
     * nothing. The connection is released only when both interface and connection exist; device
     * and endpoints are cleared in every case, and the log line is written even when nothing was
     * open.
     */
    private void closeConnection() {
        checkBoxTimeRepeat.setChecked(false);
        if (usbInterface != null && usbDeviceConnection != null) {
            usbDeviceConnection.releaseInterface(usbInterface);
            usbDeviceConnection.close();
            usbInterface = null;
            usbDeviceConnection = null;
        }
        device = null;
        endpointIn = null;
        endpointOut = null;
        lgView.append("> connection is closed\n");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Connect registered both receivers; they and the connection end with the screen.
        if (mPermissionIntent != null) {
            unregisterReceiver(mUsbReceiverPermission);
            unregisterReceiver(mUsbReceiverDetached);
        }
        closeConnection();
    }

    @Override
    public void onBackPressed() {
        // super finishes this screen, and MainActivity is then started as a new one.
        super.onBackPressed();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
}
