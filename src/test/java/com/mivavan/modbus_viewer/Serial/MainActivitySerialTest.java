/*
 * Runs the USB serial terminal under Robolectric with a shadowed USB manager and connection.
 * attach registers a fake bulk-endpoint adapter, connect clicks Connect and broadcasts a granted
 * permission, and RecordingConnection logs every control and bulk transfer as hex into the shared
 * transfers list. Tests compare that list and the screen's text with the expected bytes: CRC on or
 * off, line setup by vendor id, repeat threads, message slots and values from the settings screen.
 * transfers is cleared before each test, and every opened screen is destroyed after it.
 */
package com.mivavan.modbus_viewer.Serial;

import static com.mivavan.modbus_viewer.AppTestHelper.closeAll;
import static com.mivavan.modbus_viewer.AppTestHelper.open;
import static com.mivavan.modbus_viewer.AppTestHelper.preferences;
import static com.mivavan.modbus_viewer.AppTestHelper.settings;
import static com.mivavan.modbus_viewer.AppTestHelper.start;
import static com.mivavan.modbus_viewer.AppTestHelper.threadsRunning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.mivavan.modbus_viewer.DataType;
import com.mivavan.modbus_viewer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 9 and 10: the USB serial terminal and its settings, with Robolectric's USB shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivitySerialTest.RecordingConnection.class)
public class MainActivitySerialTest {
    static final List<String> transfers = new ArrayList<>();

    /** The adapter's side: records each control request and each bulk write, in hex. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingConnection extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // Format: request type, request and value in hex, then the buffer trimmed to length,
            // or "-" when there is none.
            transfers.add(String.format("control %02X %02X %04X %s", requestType, request, value,
                    buffer == null ? "-" : DataType.getHex(Arrays.copyOf(buffer, length))));
            // The parent shadow still supplies the return value.
            return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            transfers.add("bulk " + DataType.getHex(Arrays.copyOf(buffer, length)));
            // Returning the full length tells the caller every byte was written.
            return length;
        }
    }

    @Before
    public void clear() {
        transfers.clear();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    /**
     * Builds one device: a vendor-specific interface (class 255) with bulk IN 0x81 and OUT 0x02,
     * product id 0x2303, and the given vendor id. The true passed to addOrUpdateUsbDevice marks it
     * as already permitted.
     */
    private static UsbDevice attach(int vendorId) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface intf = new UsbInterface(0, 0, "serial", 255, 0, 0);
        intf.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration cfg = new UsbConfiguration(1, "cfg", 0x80, 50);
        cfg.setInterfaces(new UsbInterface[]{intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x2303, 0, 0, 0,
                "mfr", "prod", "1.0", new UsbConfiguration[]{cfg}, "SER", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    private static Activity openSerial() throws Exception {
        return open(start().get(), R.id.buttonMainSerial).get();
    }

    /** Connect, then the system's answer to the permission request. */
    private static void connect(Activity serial, UsbDevice device) {
        serial.findViewById(R.id.buttonConnectSerial).performClick();
        // The action string must equal the one the screen's receiver listens for, or the grant is
        // never seen.
        Intent permission = new Intent("com.mivavan.USB_PERMISSION");
        permission.putExtra(UsbManager.EXTRA_DEVICE, device);
        permission.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        serial.sendBroadcast(permission);
        // Idling the main looper delivers the broadcast before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void send(Activity serial, String message) {
        ((EditText) serial.findViewById(R.id.editTextMsgSerial)).setText(message);
        serial.findViewById(R.id.buttonSendSerial).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void sendWritesTheMessageWithOrWithoutItsCrc() throws Exception {
        Activity serial = openSerial();
        connect(serial, attach(0x067B));
        assertTrue(text(serial, R.id.textViewLogsSerial).contains("> device was found"));
        assertEquals(View.VISIBLE, serial.findViewById(R.id.imageViewSerialConnected).getVisibility());

        // Ticking the box appends the CRC. For 01 03 00 00 00 01 the Modbus CRC is 84 0A, sent
        // after the message bytes.
        serial.findViewById(R.id.checkBoxSerialAddCrc).performClick();
        send(serial, "010300000001");
        assertEquals("84 0A ", text(serial, R.id.textViewSerialCrc));
        assertEquals("bulk 01 03 00 00 00 01 84 0A ", transfers.get(transfers.size() - 1));

        // The second click unticks the box, so the same message goes out bare.
        serial.findViewById(R.id.checkBoxSerialAddCrc).performClick();
        send(serial, "010300000001");
        assertEquals("bulk 01 03 00 00 00 01 ", transfers.get(transfers.size() - 1));
        assertTrue(text(serial, R.id.textViewLogsSerial).contains("> to device:\n01 03 00 00 00 01 \n"));
    }

    @Test
    public void tickingRepeatAgainKeepsOneRepeatLoop() throws Exception {
        Activity serial = openSerial();
        ((EditText) serial.findViewById(R.id.editTextMsgSerial)).setText("01");
        ((EditText) serial.findViewById(R.id.editTextSerialTimeRepeat)).setText("100");
        View repeat = serial.findViewById(R.id.checkBoxSerialRepeat);
        // On, off, on: the test expects a single repeat loop in the end, whatever the first tick
        // started.
        repeat.performClick();
        repeat.performClick();
        repeat.performClick();
        // 300 ms leaves time for several 100 ms repeats before the threads are counted.
        Thread.sleep(300);
        assertEquals(1, threadsRunning(MainActivitySerial.class));
    }

    @Test
    public void emptyMessageAndMissingDeviceAreReported() throws Exception {
        Activity serial = openSerial();
        send(serial, "");
        assertEquals("enter message", ShadowToast.getTextOfLatestToast());
        // No device was attached, so Connect can only log that none was found.
        serial.findViewById(R.id.buttonConnectSerial).performClick();
        assertEquals("> can't find device", text(serial, R.id.textViewLogsSerial));
    }

    @Test
    public void lineSetupFollowsTheSettingsAndTheChip() throws Exception {
        // 19200 baud, even parity, 2 stop bits and 7 data bits.
        settings("rate", "19200", "parity", "even", "stop_bits", "2", "data_bits", "7");
        Activity serial = openSerial();
        UsbDevice prolific = attach(0x067B);
        connect(serial, prolific);
        send(serial, "01");
        // For vendor id 0x067B the expected sequence is a CDC set-control-line-state (0x22), then
        // a set-line-coding (0x20). Its buffer holds 19200 little-endian (00 4B 00 00), stop code
        // 2 (two bits), parity 2 (even) and 7 data bits, before the bulk write.
        assertEquals(Arrays.asList("control 21 22 0000 -", "control 21 20 0000 00 4B 00 00 02 02 07 ", "bulk 01 "),
                transfers);

        UsbManager usbManager = (UsbManager) serial.getSystemService(Context.USB_SERVICE);
        // Removing the first device means the next screen finds only the second one.
        shadowOf(usbManager).removeUsbDevice(prolific);
        transfers.clear();
        Activity ch34x = openSerial();
        connect(ch34x, attach(0x1A86));
        send(ch34x, "01");
        // Vendor id 0x1A86 gets vendor-type (0x40) control requests instead, again followed by the
        // bulk write.
        assertEquals(Arrays.asList("control 40 00 0000 -", "control 40 00 0002 -", "control 40 03 B282 -",
                "control 40 04 0008 -", "bulk 01 "), transfers);
    }

    @Test
    public void slotsSaveAndLoadMessages() throws Exception {
        settings("hex_B", "0B");
        Activity serial = openSerial();
        ((EditText) serial.findViewById(R.id.editTextMsgSerial)).setText("0A");
        // Slot A is selected at the start, so saving stores the text under hex_A.
        serial.findViewById(R.id.buttonSerialSaveABC).performClick();
        assertEquals("0A", preferences().getString("hex_A", ""));

        serial.findViewById(R.id.radioButtonSerialB).performClick();
        assertEquals("0B", text(serial, R.id.editTextMsgSerial));
        serial.findViewById(R.id.radioButtonSerialA).performClick();
        assertEquals("0A", text(serial, R.id.editTextMsgSerial));
    }

    @Test
    public void settingsScreenShowsThePreferencesAndARateReachesTheNextSend() throws Exception {
        Activity serial = openSerial();
        AppCompatActivity settingsScreen = (AppCompatActivity) open(serial, R.id.buttonSettSerial).get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settingsScreen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The settings screen holds six preferences, and each summary starts with its default
        // value.
        assertEquals(6, fragment.getPreferenceScreen().getPreferenceCount());
        assertEquals("24", fragment.findPreference("text_size").getSummary().toString());
        assertEquals("9600", fragment.findPreference("rate").getSummary().toString());
        assertEquals("none", fragment.findPreference("parity").getSummary().toString());

        ((ListPreference) fragment.findPreference("rate")).setValue("38400");
        assertEquals("38400", fragment.findPreference("rate").getSummary().toString());
        // Home must lead back by starting MainActivitySerial, not by finishing.
        settingsScreen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent back = shadowOf(settingsScreen).getNextStartedActivity();
        assertEquals(MainActivitySerial.class.getName(), back.getComponent().getClassName());

        Activity again = Robolectric.buildActivity(MainActivitySerial.class, back).setup().get();
        connect(again, attach(0x067B));
        send(again, "01");
        // Entry 1 is the set-line-coding request: 38400 little-endian (00 96 00 00), one stop bit,
        // no parity and 8 data bits.
        assertEquals("control 21 20 0000 00 96 00 00 00 00 08 ", transfers.get(1));
    }
}
