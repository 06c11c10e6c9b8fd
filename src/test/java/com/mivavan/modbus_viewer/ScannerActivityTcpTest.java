/*
 * Runs the TCP scanner screen under Robolectric. It reaches the scanner from the start screen
 * through the client and bottom navigation item 5, sets a start address and a quantity of 10, and
 * presses Scan. A j2mod slave holding five registers shows what the scan finds and what leaving
 * the screen saves. A port with no listener and a silent socket show how the scan ends when it
 * gets no reply.
 */
package com.mivavan.modbus_viewer;

import static com.mivavan.modbus_viewer.AppTestHelper.closeAll;
import static com.mivavan.modbus_viewer.AppTestHelper.freePort;
import static com.mivavan.modbus_viewer.AppTestHelper.open;
import static com.mivavan.modbus_viewer.AppTestHelper.preferences;
import static com.mivavan.modbus_viewer.AppTestHelper.settings;
import static com.mivavan.modbus_viewer.AppTestHelper.start;
import static com.mivavan.modbus_viewer.AppTestHelper.startDevice;
import static com.mivavan.modbus_viewer.AppTestHelper.waitForText;
import static com.mivavan.modbus_viewer.AppTestHelper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

/** Job 7: the scanner finds the device's function, range and 16-bit types. */
@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTcpTest {

    @After
    public void tearDown() {
        closeAll();
    }

    /** A device with holding registers at addresses 0 to 4 only; the scan runs from 1 to 10. */
    private ActivityController<Activity> scan(String startAddress) throws Exception {
        SimpleProcessImage image = new SimpleProcessImage(1);
        image.addRegister(new SimpleRegister(0));
        // Address 1 holds 0xFF38: -200 as Int16AB, 65336 as UInt16AB, and 0x38FF = 14591 with its
        // bytes swapped (Int16BA).
        image.addRegister(new SimpleRegister(0xFF38));
        // Addresses 2, 3 and 4 hold 0, 1 and 2.
        for (int i = 0; i < 3; i++) {
            image.addRegister(new SimpleRegister(i));
        }
        startDevice(image);
        return scanOnly(startAddress);
    }

    private ActivityController<Activity> scanOnly(String startAddress) throws Exception {
        Activity client = open(start().get(), R.id.buttonMainTcpClient).get();
        // Item 5 of the client's bottom navigation starts the scanner.
        ActivityController<Activity> controller = open(client, R.id.action_item_5);
        Activity scanner = controller.get();
        ((EditText) scanner.findViewById(R.id.editTextScanStrtAddr)).setText(startAddress);
        ((EditText) scanner.findViewById(R.id.editTextScanQuant)).setText("10");
        scanner.findViewById(R.id.buttonScan).performClick();
        return controller;
    }

    @Test
    public void scanFindsFunctionRangeAndTypes() throws Exception {
        Activity scanner = scan("1").get();
        TextView info = scanner.findViewById(R.id.textViewScanInfo);
        // From start address 1, addresses 1 to 4 answer and address 5 does not, which gives
        // quantity 4.
        waitForText(info, "quantity: 4");
        assertTrue(info.getText().toString().startsWith("function available: F03\nstart address: 1\n"));
        CheckBox int16AB = scanner.findViewById(R.id.checkBoxScanInt16AB);
        waitForText(int16AB, "Int16AB: -200");
        assertEquals(View.VISIBLE, int16AB.getVisibility());
        assertEquals("UInt16AB: 65336", ((TextView) scanner.findViewById(R.id.checkBoxScanUInt16AB)).getText().toString());
        assertEquals("Int16BA: 14591", ((TextView) scanner.findViewById(R.id.checkBoxScanInt16BA)).getText().toString());
        // The float type's checkbox is expected to be hidden for this device.
        assertEquals(View.GONE, scanner.findViewById(R.id.checkBoxScanFloat32ABCD).getVisibility());
        assertTrue(scanner.findViewById(R.id.buttonScan).isEnabled());
    }

    @Test
    public void leavingSavesTheFoundSettingsWhenAskedTo() throws Exception {
        // With this flag on, the scanner is expected to store what it found when the screen is
        // left.
        preferences().edit().putBoolean("Scanner_new_settings", true).commit();
        // These values differ from what the scan finds, so the asserts prove they were
        // overwritten.
        settings("Function", "F01 coil status (0x)", "Data_Type", "UInt16AB");
        ActivityController<Activity> controller = scan("1");
        Activity scanner = controller.get();
        waitForText((TextView) scanner.findViewById(R.id.checkBoxScanInt16AB), "Int16AB");
        scanner.findViewById(R.id.checkBoxScanInt16AB).performClick();
        // Pausing is the leave step that writes the settings.
        controller.pause();

        assertEquals("F03 holding registers (4x)", preferences().getString("Function", ""));
        assertEquals("1", preferences().getString("Start_Address", ""));
        assertEquals("4", preferences().getString("Quantity", ""));
        assertEquals("Int16AB", preferences().getString("Data_Type", ""));
        // A client screen opened now polls that range.
        Activity client = open(start().get(), R.id.buttonMainTcpClient).get();
        client.findViewById(R.id.buttonConnect).performClick();
        // The new client polls addresses 1 to 4 as Int16AB, showing -200 at 1 and 2 at 4.
        waitForText((TextView) client.findViewById(1), "-200");
        waitForText((TextView) client.findViewById(4), "2");
    }

    @Test
    public void scanReportsWhenNothingAnswers() throws Exception {
        // Addresses 100 to 109 all lie past the device's five registers.
        Activity scanner = scan("100").get();
        waitForText((TextView) scanner.findViewById(R.id.textViewScanInfo), "can't find available address");
        assertTrue(scanner.findViewById(R.id.buttonScan).isEnabled());
        assertEquals(View.GONE, scanner.findViewById(R.id.progressBarScan).getVisibility());
    }

    @Test
    public void scanEndsWhenAProbeGetsNoAnswer() throws Exception {
        // The port accepts connections but never replies.
        try (ServerSocket silent = new ServerSocket(0)) {
            settings("IP_Address", "127.0.0.1", "Port", Integer.toString(silent.getLocalPort()));
            Activity scanner = scanOnly("1").get();
            // No message is asserted; the scan must give up by itself and enable Scan again.
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return scanner.findViewById(R.id.buttonScan).isEnabled();
                }
            });
            assertEquals(View.GONE, scanner.findViewById(R.id.progressBarScan).getVisibility());
        }
    }

    @Test
    public void scanReportsWhenNoDeviceListens() throws Exception {
        // freePort closes its socket before returning, so nothing listens there and the connect is
        // refused.
        settings("IP_Address", "127.0.0.1", "Port", Integer.toString(freePort()));
        Activity scanner = scanOnly("1").get();
        waitForText((TextView) scanner.findViewById(R.id.textViewScanInfo), "ConnectException");
        assertTrue(scanner.findViewById(R.id.buttonScan).isEnabled());
    }
}
