/*
 * Drives the TCP client screen under Robolectric against a j2mod slave on loopback. The slave
 * holds coils false, true, false; holding registers 7, 101 and 0xFFFE; and input registers 0x3F80
 * and 0. Each test writes settings, opens the client from the start screen and clicks Connect,
 * then waits for the poll to fill table cells whose view ids equal the register addresses. Writes
 * made through the popup are checked in the slave's process image directly. tearDown destroys
 * every opened screen and closes the slave, so no poll thread outlives its test.
 */
package com.mivavan.modbus_viewer;

import static com.mivavan.modbus_viewer.AppTestHelper.closeAll;
import static com.mivavan.modbus_viewer.AppTestHelper.latestPopup;
import static com.mivavan.modbus_viewer.AppTestHelper.open;
import static com.mivavan.modbus_viewer.AppTestHelper.settings;
import static com.mivavan.modbus_viewer.AppTestHelper.start;
import static com.mivavan.modbus_viewer.AppTestHelper.startDevice;
import static com.mivavan.modbus_viewer.AppTestHelper.threadsRunning;
import static com.mivavan.modbus_viewer.AppTestHelper.waitForText;
import static com.mivavan.modbus_viewer.AppTestHelper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Jobs 2, 3 and 4: the TCP client polls j2mod's slave, shows the hex log and decoder, writes. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTcpTest {
    private SimpleProcessImage image;

    @Before
    public void startSlave() throws Exception {
        // Unit id 1 matches the unit startDevice registers the image under.
        image = new SimpleProcessImage(1);
        image.addDigitalOut(new SimpleDigitalOut(false));
        image.addDigitalOut(new SimpleDigitalOut(true));
        image.addDigitalOut(new SimpleDigitalOut(false));
        // Holding registers sit at addresses 0, 1 and 2. 0xFFFE reads as 65534 unsigned and -2 as
        // a signed 16-bit value.
        image.addRegister(new SimpleRegister(7));
        image.addRegister(new SimpleRegister(101));
        image.addRegister(new SimpleRegister(0xFFFE));
        // Read together as Float32ABCD, 0x3F80 and 0x0000 form 0x3F800000, which is 1.0f.
        image.addInputRegister(new SimpleInputRegister(0x3F80));
        image.addInputRegister(new SimpleInputRegister(0x0000));
        // startDevice picks a free port and writes IP_Address, Port and a 100 ms Poll_Time into
        // the preferences.
        startDevice(image);
    }

    @After
    public void tearDown() {
        closeAll();
    }

    private Activity connect(String... keysAndValues) throws Exception {
        return connectScreen(keysAndValues).get();
    }

    private ActivityController<Activity> connectScreen(String... keysAndValues) throws Exception {
        settings(keysAndValues);
        // Settings are written before the client is built, so onCreate reads them.
        ActivityController<Activity> controller = open(start().get(), R.id.buttonMainTcpClient);
        controller.get().findViewById(R.id.buttonConnect).performClick();
        return controller;
    }

    private TextView cell(Activity client, int id) {
        return client.findViewById(id);
    }

    @Test
    public void connectPollsTheDeviceAndShowsValuesByDataType() throws Exception {
        Activity client = connect("Function", "F03 holding registers (4x)", "Start_Address", "1",
                "Quantity", "2", "Data_Type", "Int16AB");
        // Start 1 and quantity 2 read 101 and 0xFFFE, which Int16AB shows as 101 and -2. Waiting
        // on the last cell means both cells are filled.
        waitForText(cell(client, 2), "-2");
        assertEquals("101", cell(client, 1).getText().toString());
        waitForText(cell(client, R.id.textViewReadInfo), "Err=0: F03");
        client.findViewById(R.id.buttonDisconnect).performClick();
        assertEquals(View.VISIBLE, client.findViewById(R.id.buttonConnect).getVisibility());
    }

    @Test
    public void floatTypeTakesTwoRegistersPerValue() throws Exception {
        Activity client = connect("Function", "F04 input registers (3x)", "Start_Address", "0",
                "Quantity", "1", "Data_Type", "Float32ABCD");
        // Address 0 is the float's first row; its second row stays empty.
        waitForText(cell(client, 0), "1.0");
        assertEquals("", cell(client, 1).getText().toString());
    }

    @Test
    public void requestPastTheDeviceShowsTheModbusException() throws Exception {
        // Address 10 lies past the three holding registers, so the slave answers with a Modbus
        // exception instead of data.
        Activity client = connect("Function", "F03 holding registers (4x)", "Start_Address", "10",
                "Quantity", "1");
        waitForText(cell(client, R.id.txtReadHexInfo), "Illegal data address.");
        waitForText(cell(client, R.id.textViewReadInfo), "Err=");
        // The info line must carry a non-zero error code, not Err=0.
        assertFalse(cell(client, R.id.textViewReadInfo).getText().toString().contains("Err=0"));
    }

    @Test
    public void hexTabLogsFramesAndTheDecoderShowsThem() throws Exception {
        Activity client = connect("Function", "F03 holding registers (4x)", "Start_Address", "1",
                "Quantity", "2", "Data_Type", "UInt16AB");
        // Item 2 switches the client to its hex log tab.
        client.findViewById(R.id.action_item_2).performClick();
        TextView log = cell(client, R.id.txtReadHexInfo);
        // Tx: transaction 00 03, protocol 0, length 6, unit 1, F03, address 00 01, quantity 00 02.
        // Rx: length 7, byte count 4, then 00 65 (101) and FF FE.
        waitForText(log, "-Tx: 00 03 00 00 00 06 01 03 00 01 00 02");
        waitForText(log, "-Rx: 00 03 00 00 00 07 01 03 04 00 65 FF FE");

        // The log tap opens the decoder. Idling 1100 ms of looper time runs the delayed posts it
        // depends on.
        log.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // A second tap leaves the open decoder as it is.
        log.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Header rows are 2001.. and register rows 2007.. (start address 1).
        assertEquals("Transaction ID_ 3", cell(client, 2001).getText().toString());
        // Header rows count from 2001, so 2005 is the function and 2006 the byte count. Cell 1007
        // holds the raw bytes of the first register row.
        assertEquals("Function_ 3", cell(client, 2005).getText().toString());
        assertEquals("Byte count_ 4", cell(client, 2006).getText().toString());
        assertEquals("00 65 ", cell(client, 1007).getText().toString());
        // 0x0065 and 0xFFFE read unsigned give 101 and 65534.
        assertEquals("UIAB_ 101", cell(client, 2007).getText().toString());
        assertEquals("UIAB_ 65534", cell(client, 2008).getText().toString());

        // A register row's type is picked in a popup.
        cell(client, 2008).performClick();
        // Only the row that was tapped switches to Int16AB, so 0xFFFE becomes -2 while row 2007
        // keeps UIAB.
        latestPopup().getContentView().findViewById(R.id.radioButtonInt16AB).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("IAB_ -2", cell(client, 2008).getText().toString());
        assertEquals("UIAB_ 101", cell(client, 2007).getText().toString());
    }

    @Test
    public void popupWritesTheRegisterWithTheNextPoll() throws Exception {
        Activity client = connect("Function", "F03 holding registers (4x)", "Start_Address", "1",
                "Quantity", "2", "Data_Type", "Int16AB");
        // The first poll must finish before the popup can open on a filled cell.
        waitForText(cell(client, 1), "101");
        writeWithPopup(client, "-1234", -1234);
        waitForText(cell(client, 1), "-1234");
        // A lone minus sends 0, and a number past the int range is limited like any other.
        writeWithPopup(client, "-", 0);
        // The typed value is far past the int range, yet the register still ends at 32000.
        writeWithPopup(client, "99999999999", 32000);
    }

    /**
     * Opens the popup on address 1, checks its window flags, types and sends, then waits until the
     * slave's register 1, read as a signed short, equals expected.
     */
    private void writeWithPopup(Activity client, String typed, final int expected) throws Exception {
        cell(client, 1).performClick();
        View popup = latestPopup().getContentView();
        // The dimmed popup window keeps its own flags.
        int flags = ((WindowManager.LayoutParams) ((View) popup.getParent()).getLayoutParams()).flags;
        // The mask leaves every other window flag out of the comparison.
        assertEquals(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,
                flags & (WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH));
        ((EditText) popup.findViewById(R.id.editTextValPopUp)).setText(typed);
        popup.findViewById(R.id.buttonSendPopUp).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The check reads the slave's image, not the UI, so it does not wait for the next
                // poll.
                return image.getRegister(1).toShort() == expected;
            }
        });
    }

    @Test
    public void connectAgainKeepsOnePollThreadAndDisconnectStaysAfterAnotherScreen() throws Exception {
        ActivityController<Activity> controller = connectScreen("Function", "F03 holding registers (4x)",
                "Start_Address", "1", "Quantity", "1");
        Activity client = controller.get();
        waitForText(cell(client, 1), "101");
        client.findViewById(R.id.buttonDisconnect).performClick();
        // Connecting again after Disconnect must not leave the first poll thread running beside a
        // new one.
        client.findViewById(R.id.buttonConnect).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // threadsRunning counts live threads with a frame from MainActivityTcp's inner
                // classes, so exactly one poll loop is allowed.
                return threadsRunning(MainActivityTcp.class) == 1;
            }
        });
        // The write screen opens over the polling client and closes again.
        controller.pause().stop().restart().start().resume();
        // After the restart, the buttons must still show the connected state.
        assertEquals(View.VISIBLE, client.findViewById(R.id.buttonDisconnect).getVisibility());
        assertEquals(View.INVISIBLE, client.findViewById(R.id.buttonConnect).getVisibility());
    }

    @Test
    public void settingsThatAreNotNumbersFallBackToTheirDefaults() throws Exception {
        // Poll_Time, Connect_Time, Response_Time and Text_Size all fail to parse. Only the latest
        // toast is checked, and polling must still work on the defaults.
        Activity client = connect("Function", "F03 holding registers (4x)", "Start_Address", "1",
                "Quantity", "1", "Poll_Time", "fast", "Connect_Time", "", "Response_Time", "x", "Text_Size", "big");
        assertEquals("Invalid text size", ShadowToast.getTextOfLatestToast());
        waitForText(cell(client, 1), "101");
    }

    @Test
    public void popupWritesTheCoilWithTheNextPoll() throws Exception {
        Activity client = connect("Function", "F01 coil status (0x)", "Start_Address", "1",
                "Quantity", "2");
        // Coils at addresses 1 and 2 read true and false.
        waitForText(cell(client, 1), "true");
        assertEquals("false", cell(client, 2).getText().toString());
        cell(client, 2).performClick();
        // Nothing is typed: the test expects a plain Send on the false coil to set it in the
        // slave.
        latestPopup().getContentView().findViewById(R.id.buttonSendPopUp).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDigitalOut(2).isSet();
            }
        });
        // The cell shows true once the next poll reads the coil back.
        waitForText(cell(client, 2), "true");
    }
}
