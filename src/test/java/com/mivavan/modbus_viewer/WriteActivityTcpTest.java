/*
 * Starts an in-process j2mod slave before each test, then opens the Write screen from the TCP
 * client's menu item 3 with stored function, start address 1 and quantity. Each test fills the
 * table, presses send, checks the request frame shown as hex, and polls the slave's process image
 * until the written values appear.
 */
package com.mivavan.modbus_viewer;

import static com.mivavan.modbus_viewer.AppTestHelper.closeAll;
import static com.mivavan.modbus_viewer.AppTestHelper.open;
import static com.mivavan.modbus_viewer.AppTestHelper.settings;
import static com.mivavan.modbus_viewer.AppTestHelper.start;
import static com.mivavan.modbus_viewer.AppTestHelper.startDevice;
import static com.mivavan.modbus_viewer.AppTestHelper.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Job 5: several coils (F15) or registers (F16) written from the Write screen's table. */
@RunWith(RobolectricTestRunner.class)
public class WriteActivityTcpTest {
    /**
     * Written by the slave's thread and read by the test thread, which is why results are polled
     * with waitUntil rather than read once.
     */
    private SimpleProcessImage image;

    @Before
    public void startSlave() throws Exception {
        // Unit 1 matches the 01 unit byte in the frames the screen sends.
        image = new SimpleProcessImage(1);
        // Twelve coils and registers, indices 0 to 11, cover addresses 1 to 10 written here.
        for (int i = 0; i < 12; i++) {
            image.addDigitalOut(new SimpleDigitalOut(false));
            image.addRegister(new SimpleRegister(0));
        }
        startDevice(image);
    }

    @After
    public void tearDown() {
        closeAll();
    }

    private Activity openWrite(String function, String quantity) throws Exception {
        settings("Function_write", function, "Start_Address_write", "1", "Quantity_write", quantity);
        Activity client = open(start().get(), R.id.buttonMainTcpClient).get();
        return open(client, R.id.action_item_3).get();
    }

    @Test
    public void sendWritesTheRegisters() throws Exception {
        Activity write = openWrite("F16 multiple registers (4x)", "3");
        ((EditText) write.findViewById(1)).setText("300");
        ((EditText) write.findViewById(2)).setText("-5");
        write.findViewById(R.id.buttonWriteSend).performClick();
        // 300 is 01 2C, -5 is FF FB and the empty third cell is 00 00; byte count 06 for three
        // registers, and length 0x0D is 13 bytes from unit to the last data byte.
        assertEquals("00 10 00 00 00 0D 01 10 00 01 00 03 06 01 2C FF FB 00 00 ",
                ((TextView) write.findViewById(R.id.textViewWriteHex)).getText().toString());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getValue reads 300 as unsigned, while toShort is needed to see -5 as signed.
                return image.getRegister(1).getValue() == 300 && image.getRegister(2).toShort() == -5;
            }
        });
    }

    @Test
    public void sendWritesTheCoilsLeastSignificantBitFirst() throws Exception {
        // Set beforehand so the test can show that an unticked box clears it.
        image.getDigitalOut(3).set(true);
        Activity write = openWrite("F15 multiple coils (0x)", "10");
        write.findViewById(1).performClick();
        write.findViewById(10).performClick();
        write.findViewById(R.id.buttonWriteSend).performClick();
        // Ten coils give quantity 0A and byte count 02; box 1 is bit 0 of the first byte (01) and
        // box 10 is bit 1 of the second (02), and length 9 covers unit through data.
        assertEquals("00 0F 00 00 00 09 01 0F 00 01 00 0A 02 01 02 ",
                ((TextView) write.findViewById(R.id.textViewWriteHex)).getText().toString());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDigitalOut(1).isSet() && image.getDigitalOut(10).isSet();
            }
        });
        // The unticked boxes are written too.
        for (int i : new int[]{2, 3, 9}) {
            // Image indices match the written addresses 1 to 10, so coil 3, set before the send,
            // must now read false.
            assertEquals(false, image.getDigitalOut(i).isSet());
        }
    }
}
